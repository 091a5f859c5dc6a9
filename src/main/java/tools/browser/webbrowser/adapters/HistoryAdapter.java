/*
 * Shows a RecyclerView list of History entries in which some entries are section headings and the
 * rest are clickable rows. getItemViewType tells headings from rows, onCreateViewHolder inflates a
 * matching holder, and onBindViewHolder fills it and wires clicks, long clicks and checkbox
 * changes to the registered listeners. Two flags shape the rows: editing shows the checkboxes, and
 * editable adds an edit icon. That icon is only looked up if editable is already true when a
 * ContentHolder is built, so setEditable must come before the rows are created. Each checkbox
 * change is written back into the shared data list, and the new checked total is posted on the
 * default EventBus.
 */
package tools.browser.webbrowser.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import tools.browser.webbrowser.R;
import tools.browser.webbrowser.models.CheckItemMessage;
import tools.browser.webbrowser.models.History;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Whether content rows carry the edit icon; it is read both when holders are built and on
     * every bind.
     */
    private boolean editable = false;
    /**
     * Whether checkboxes are shown; a change only reaches visible rows once they are bound again.
     */
    private boolean editing;

    public boolean isEditing() {
        return editing;
    }

    public enum ViewName {
        EDIT, ITEM
    }

    public interface OnItemClickListener {
        void onClick(View v, ViewName viewName, int position);
    }



    public interface OnItemLongClickListener {
        void onClick(int position);
    }

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder to pick the
     * layout.
     */
    private static final int ITEM_TITLE = 0;
    private static final int ITEM_CONTENT = 1;

    private Context mCtx;
    private List<History> data;
    private OnItemClickListener listener;
    private OnItemLongClickListener longClickListener;

    public HistoryAdapter(List<History> data, Context mCtx) {this.data = data;
        this.mCtx = mCtx;
    }

    public void setEditable(boolean editable){
        this.editable = editable;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /**
     * Headings and rows use different layouts, so the type comes from each entry's isItemTitle
     * flag.
     */
    @Override
    public int getItemViewType(int position) {
        if(data.get(position).isItemTitle()){
            return ITEM_TITLE;
        }else {
            return ITEM_CONTENT;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener){
        this.longClickListener = longClickListener;
    }

    /**
     * Receives clicks on the edit icon, which each ContentHolder registers with this adapter. The
     * position is read from the Integer tag set on the icon in onBindViewHolder, so the icon must
     * be bound before it is clicked.
     */
    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        if(listener != null){
            // Any view other than the edit icon is reported as an ITEM click.
            if(v.getId() != R.id.bookmark_edit){
                listener.onClick(v, ViewName.ITEM, position);
            }else{
                Log.i("edit bookmark", ""+position);
                listener.onClick(v, ViewName.EDIT, position);
            }
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        View v;
        if(viewType == ITEM_TITLE){
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bookmark_section_title, parent, false);
            holder = new TitleHolder(v);
        }else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bookmark_item, parent, false);
            holder = new ContentHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final History item = data.get(position);
        // Heading entries only get their text here; the checkbox and edit setup in the else branch
        // is only for content rows.
        if(item.isItemTitle()){
            holder.sectionTitle.setText(item.getTitle());
        }else{
            if(holder.title == null){
                // Without a title view the content item cannot be bound
                Log.d("history","holder title is null");
                return;
            }
            holder.icon.setBackgroundResource(R.drawable.earth);
            holder.title.setText(item.getTitle());
            // A recycled row still carries the listener of the position it showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            // In edit mode the checkbox shows the entry's stored state; outside it, the checkbox
            // and, if present, the edit icon are hidden.
            if(editing){
                if(editable){
                    holder.edit.setVisibility(View.VISIBLE);
                }
                holder.checkBox.setVisibility(View.VISIBLE);
                if(!item.isItemTitle()){
                    holder.checkBox.setChecked(item.isChecked());
                }
            }else{
                if(editable){
                    holder.edit.setVisibility(View.GONE);
                }
                holder.checkBox.setVisibility(View.GONE);
            }

            if(editable){
                holder.edit.setTag(position); // Set tag for listener
            }
            holder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // 在这里实现 向上一层传数据
                    data.get(position).setChecked(isChecked);
                    int count = 0;

                    for(int i = 0; i < data.size(); i++){
                        if(data.get(i).isChecked()){
                            count++;
                        }
                    }
                    EventBus.getDefault().post(new CheckItemMessage(count));
                }
            });
        }
        // Whole-row clicks are set for headings and content rows alike and report the position
        // captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    if(v.getId() != R.id.bookmark_edit){
                        listener.onClick(v, ViewName.ITEM, position);
                    }else{
                        listener.onClick(v, ViewName.EDIT, position);
                    }
                }
            }
        });

        // The long click is consumed by returning true even when no long-click listener is set, so
        // a long press does not also fire the row click.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
           @Override public boolean onLongClick(View v) {
                if(longClickListener != null){
                    longClickListener.onClick(position);
                }
                return true;
           }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Base holder carrying every view that either row kind may use; each subclass fills only its
     * own views and leaves the rest null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView sectionTitle; // Title item
        TextView title;
        ImageView edit;
        ImageView icon;
        CheckBox checkBox;


        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the content row views; edit is only found and wired to this adapter's onClick if
     * editable is set when the holder is created.
     */
    public class ContentHolder extends ViewHolder{
        public ContentHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.bookmark_title);
            icon = itemView.findViewById(R.id.history_site_icon);
            checkBox = itemView.findViewById(R.id.checkbox);
            // In some case, there is no edit icon
            if(editable){
                edit = itemView.findViewById(R.id.bookmark_edit);
                edit.setOnClickListener(HistoryAdapter.this);
            }
        }
    }

    public class TitleHolder extends ViewHolder{
        public TitleHolder(View itemView) {
            super(itemView);
            sectionTitle = itemView.findViewById(R.id.section_title);
        }
    }
}
