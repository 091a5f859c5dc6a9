/*
 * Feeds a list widget with input completion suggestions. Each row shows a title, a URL and an icon
 * chosen from the suggestion's type and the night mode setting. getView inflates a row only when
 * no recycled view is offered, and keeps the row's child views in a ViewHolder stored as the
 * view's tag, so later binds skip the lookups. The list is kept as given and not copied, so the
 * count and rows follow whatever the caller puts in it.
 */
package tools.browser.webbrowser.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tools.browser.webbrowser.R;
import tools.browser.webbrowser.models.InputComplete;
import tools.browser.webbrowser.utils.Utils;

public class InputCompleteAdapter extends BaseAdapter {

    private Context mContext;
    private List<InputComplete> inputCompleteList;

    /**
     * Takes a raw List, so its elements are only checked as InputComplete when getView reads them.
     */
    public InputCompleteAdapter(Context context, List inputCompleteList) {
        this.mContext = context;
        this.inputCompleteList = inputCompleteList;
    }

    @Override
    public int getCount() {
        return inputCompleteList.size();
    }

    @Override
    public Object getItem(int position) {
        return inputCompleteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are cached in the tag; otherwise the cached holder is reused.
        if(convertView == null){
           convertView = LayoutInflater.from(mContext).inflate(R.layout.input_complete_item,
                   parent, false);
            viewHolder = new ViewHolder();
            viewHolder.txtTitle = convertView.findViewById(R.id.complete_item_title);
            viewHolder.txtUrl = convertView.findViewById(R.id.complete_item_url);
            viewHolder.icon = convertView.findViewById(R.id.complete_item_icon);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        InputComplete inputComplete = inputCompleteList.get(position);
        viewHolder.txtTitle.setText(inputComplete.getTitle());
        viewHolder.txtUrl.setText(inputComplete.getUrl());

        // Type 1 gets the star icon and any other type the history icon, each in a night or day
        // variant chosen by Utils.isNightMode.
        if(inputComplete.getType() == 1){
            if(Utils.isNightMode(mContext)){
                viewHolder.icon.setBackgroundResource(R.drawable.ic_star_night);
            }else{
                viewHolder.icon.setBackgroundResource(R.drawable.ic_star);
            }
        }else{
            if(Utils.isNightMode(mContext)){
                viewHolder.icon.setBackgroundResource(R.drawable.ic_bt_history_night);
            }else{
                viewHolder.icon.setBackgroundResource(R.drawable.ic_bt_history);
            }
        }
        return convertView;
    }

    private class ViewHolder{
       TextView txtTitle;
       TextView txtUrl;
       ImageView icon;
    }

}
