/*
 * Backs a grid of site shortcuts in which each cell shows a name and an icon, plus a removal badge
 * in delete mode. setShowDelete switches that mode. getView applies it together with the night
 * mode text colour read from shared preferences. A tap on a badge is handed to the registered
 * onItemDeleteListener with the cell's position. The last entry in the list is treated as the add
 * cell and never gets a badge. The delete listener must be registered before delete mode is shown,
 * because the badge click calls it directly.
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
import tools.browser.webbrowser.models.Shortcut;
import tools.browser.webbrowser.utils.Utils;

public class ShortcutAdapter extends BaseAdapter {

    private Context mContext;
    private List<Shortcut> shortcuts;
    private SharedPreferences sp;
    /**
     * Starts false; a change only affects cells as they are next bound.
     */
    private Boolean showDelete;
    private onItemDeleteListener mOnItemDeleteListener;

    /**
     * Receives the position of the shortcut whose delete badge was tapped.
     */
    public interface onItemDeleteListener {
        void onDeleteClick(int i);
    }

    public ShortcutAdapter(Context mContext, List<Shortcut> shortcuts){
        this.mContext = mContext;
        this.shortcuts = shortcuts;
        showDelete = false;
        this.sp = mContext.getSharedPreferences(
                mContext.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        return shortcuts.size();
    }

    @Override
    public Object getItem(int position) {
        return shortcuts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.sites_grid_item,
                    parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imgDelete = convertView.findViewById(R.id.delete_site);
            viewHolder.imgSiteIcon = convertView.findViewById(R.id.site_icon);
            viewHolder.txtSiteName = convertView.findViewById(R.id.site_name);

            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Visibility is set in both branches because a recycled cell keeps whatever state it had
        // before. The last entry (add) gets no badge.
        if(showDelete && position < shortcuts.size() - 1){
            viewHolder.imgDelete.setVisibility(View.VISIBLE);

        }else{
            viewHolder.imgDelete.setVisibility(View.GONE);
        }

        // Night mode comes from the shared preference flag, which defaults to false when unset:
        // white text at night, black by day.
        if(sp.getBoolean(mContext.getString(R.string.pref_key_night_mode), false)){
            viewHolder.txtSiteName.setTextColor(mContext.getResources().getColor(R.color.white));
        }else{
            viewHolder.txtSiteName.setTextColor(mContext.getResources().getColor(R.color.black));
        }

        // A new listener is set on every bind, so a recycled badge reports its current position
        // rather than the one it had before.
        viewHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemDeleteListener.onDeleteClick(position);
            }
        });

        viewHolder.txtSiteName.setText(shortcuts.get(position).getTitle());

        // Icon bytes are decoded into a bitmap on every bind. A null icon shows the placeholder.
        if(shortcuts.get(position).getIcon() != null){
            viewHolder.imgSiteIcon.setImageBitmap(Utils.Bytes2Bitmap(shortcuts.get(position).getIcon()));
        }else{
            viewHolder.imgSiteIcon.setImageResource(R.drawable.earth);
        }

        return convertView;
    }

    /**
     * Only takes effect on cells as they are bound again, so a change must be followed by a
     * refresh of the grid.
     */
    public void setShowDelete(Boolean showDelete){
        this.showDelete = showDelete;
    }

    public Boolean getShowDelete(){
        return showDelete;
    }

    private class ViewHolder{
        TextView txtSiteName;
        ImageView imgSiteIcon;
        ImageView imgDelete;
    }

    public void setOnItemDeleteClickListener(onItemDeleteListener mOnItemDeleteClickListener) {
        this.mOnItemDeleteListener = mOnItemDeleteClickListener;
    }
}
