/*
 * Lists the available search engines, each row showing an engine title and its icon. getView
 * reuses recycled rows through a ViewHolder kept in the view's tag, then fills the row from the
 * SearchEngineItem at that position.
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
import tools.browser.webbrowser.models.SearchEngineItem;

public class SearchEnginesAdapter extends BaseAdapter {

    private Context mContext;
    private List<SearchEngineItem> searchEngineList;

    public SearchEnginesAdapter(Context mContext, List<SearchEngineItem> engines){
        this.mContext = mContext;
        this. searchEngineList = engines;
    }

    @Override
    public int getCount() {
        return searchEngineList.size();
    }

    @Override
    public Object getItem(int position) {
        return searchEngineList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflate and look up the child views only for a fresh row; a recycled one brings its
        // holder in the tag.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.search_engine_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.txtTitle = convertView.findViewById(R.id.search_engine_title);
            viewHolder.imgIcon = convertView.findViewById(R.id.search_engine_icon);

            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        SearchEngineItem engineItem = searchEngineList.get(position);
        viewHolder.txtTitle.setText(engineItem.getTitle());
        // getIcon is passed to setImageResource, so it must hold a drawable resource id rather
        // than image data.
        viewHolder.imgIcon.setImageResource(engineItem.getIcon());
        return convertView;
    }

    private class ViewHolder{
        TextView txtTitle;
        ImageView imgIcon;
    }
}
