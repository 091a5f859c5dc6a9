/*
 * Shows CheckItem entries as rows with a title and a checkbox, reusing inflated rows through a
 * holder kept in the view tag. The adapter only reflects each item's checked state and does not
 * listen for checkbox changes.
 */
package tools.browser.webbrowser.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import tools.browser.webbrowser.R;
import tools.browser.webbrowser.models.CheckItem;

public class CheckListAdapter extends BaseAdapter {

    /**
     * Held by reference, so changes the caller makes to this list appear once the list view
     * refreshes.
     */
    private ArrayList<CheckItem> checkList;
    private Context mContext;

    public CheckListAdapter(Context context,ArrayList<CheckItem> checkItems){
        this.mContext = context;
        this.checkList = checkItems;
    }

    @Override
    public int getCount() {
        return checkList.size();
    }

    @Override
    public Object getItem(int position) {
        return checkList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated and its views are looked up once; a recycled row returns its
        // holder from the tag.
        if (convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.checklist_item,parent,false);
            holder = new ViewHolder();
            holder.txtTitle = convertView.findViewById(R.id.check_item_title);
            holder.checkbox = convertView.findViewById(R.id.check_item_checkbox);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        CheckItem checkItem = checkList.get(position);
        holder.txtTitle.setText(checkItem.getTitle());
        // Every bind sets the checkbox, so a recycled row never keeps the previous item's state.
        holder.checkbox.setChecked(checkItem.isChecked());

        return convertView;
    }

    private class ViewHolder{
        TextView txtTitle;
        CheckBox checkbox;
    }
}
