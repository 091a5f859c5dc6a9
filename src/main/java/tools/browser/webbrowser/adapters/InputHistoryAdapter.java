/*
 * Supplies rows for a list of past inputs, each row showing the entry's title beside a fixed earth
 * icon. Rows are inflated once and their views cached in a ViewHolder kept as the view's tag, so
 * recycled views are bound again without new lookups. The list is read on each call and not
 * copied, so changes to it show after the widget is told to refresh.
 */
package tools.browser.webbrowser.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tools.browser.webbrowser.R;
import tools.browser.webbrowser.models.InputHistory;

public class InputHistoryAdapter extends BaseAdapter{

    private Context mContext;
    private List<InputHistory> historyList;
    private SharedPreferences sp;

    public InputHistoryAdapter(Context context, List<InputHistory> inputHistories){
        this.mContext = context;
        this.historyList = inputHistories;
        // Opens the app's private preferences file named by the pref_file_name string.
        this.sp = context.getSharedPreferences(
                context.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        return historyList.size();
    }

    @Override
    public Object getItem(int position) {
        return historyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // Inflate and cache the child lookups only when there is no recycled row.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.input_url_history_item,
                    parent, false);
            viewHolder = new ViewHolder();
            viewHolder.txtTitle = convertView.findViewById(R.id.history_title);
            viewHolder.icon = convertView.findViewById(R.id.input_history_icon);

            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        InputHistory inputHistory = historyList.get(position);
        viewHolder.txtTitle.setText(inputHistory.getTitle());

        // Every entry gets the same icon; nothing in the entry changes it.
        viewHolder.icon.setBackgroundResource(R.drawable.ic_earth_simple);

        return convertView;
    }

    private class ViewHolder{
        TextView txtTitle;
        ImageView icon;
    }
}
