/*
 * Supplies the rows of a list-style bottom menu, one icon and one title per BottomMenu entry.
 * Inflated rows are reused through a holder stored in each view's tag.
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
import tools.browser.webbrowser.models.BottomMenu;
import tools.browser.webbrowser.utils.Utils;

public class BottomDialogAdapter extends BaseAdapter {

    private List<BottomMenu> menus;
    private Context mCtx;

    public BottomDialogAdapter(List<BottomMenu> menus, Context ctx){
        this.menus = menus;
        this.mCtx = ctx;
    }

    @Override
    public int getCount() {
        return menus.size();
    }

    @Override
    public Object getItem(int position) {
        return menus.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay attached to an entry when the list
        // changes.
        return position;
    }

    /**
     * Replaces the whole menu list and asks the attached list view to redraw.
     */
    public void setMenus(List<BottomMenu> menus) {
        this.menus = menus;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views are looked up once; a recycled row brings its
        // holder back through the tag.
        if (convertView == null){
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.bottom_menu_item,parent,false);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.bt_menu_txt);
            holder.icon = convertView.findViewById(R.id.bt_menu_icon);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        BottomMenu menu = menus.get(position);


        holder.title.setText(menu.getTitle());
        holder.icon.setImageResource(menu.getIcon());
        // Only night mode sets a text colour here; otherwise the colour from the layout is left in
        // place.
        if (Utils.isNightMode(mCtx)){
            holder.title.setTextColor(mCtx.getResources().getColor(R.color.white));
        }
        return convertView;
    }

    private class ViewHolder{
        ImageView icon;
        TextView title;
    }
}
