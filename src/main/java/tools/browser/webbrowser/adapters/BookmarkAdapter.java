/*
 * Feeds a RecyclerView with a flat list of bookmarks in which some entries are date section
 * headers and the rest are bookmark rows. getItemViewType picks a layout per entry,
 * onCreateViewHolder inflates a TitleHolder or ContentHolder, and onBindViewHolder fills it. The
 * caller sets the editing and editable flags, which decide whether the checkbox and edit button
 * show. Taps go to an OnItemClickListener tagged EDIT or ITEM, long presses go to an
 * OnItemLongClickListener, and each checkbox change recounts the checked entries and posts the
 * count on the default EventBus.
 */
package tools.browser.webbrowser.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import tools.browser.webbrowser.R;
import tools.browser.webbrowser.models.Bookmark;
import tools.browser.webbrowser.models.CheckItemMessage;

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.ViewHolder>implements View.OnClickListener {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder: a header
     * entry maps to 0 and a bookmark entry maps to 1.
     */
    private static final int ITEM_TITLE = 0;
    private static final int ITEM_CONTENT = 1;

    /**
     * Held by reference from the constructor. Positions passed to listeners index into this list,
     * and the checkbox listener writes checked flags straight back into its entries.
     */
    private List<Bookmark> data;
    private Context mCtx;
    private OnItemClickListener listener;
    private OnItemLongClickListener longClickListener;
    /**
     * Controls whether rows get an edit button at all. A ContentHolder reads it when it is built,
     * so it has to be set before rows are created; editing can still change afterwards.
     */
    private boolean editable=false;
    /**
     * Edit mode, read only in onBindViewHolder, so a new value shows on a row only once that row
     * is rebound.
     */
    private boolean editing;


    public boolean isEditing() {
        return editing;
    }

    public BookmarkAdapter(List<Bookmark> data, Context context){
        this.data = data;
        this.mCtx = context;
    }

    public void setEditable(boolean editable){
        this.editable = editable;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    @Override
    public int getItemViewType(int position) {
        Bookmark bookmark = data.get(position);
        if (bookmark.isItemTitle())
            return ITEM_TITLE;
        else
            return ITEM_CONTENT;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener){
        this.longClickListener = listener;
    }

    public enum ViewName{
        EDIT,ITEM
    }

    public interface OnItemClickListener{
        void onClick(View view, ViewName viewName, int position);
    }

    public interface OnItemLongClickListener{
        void onClick(int position);
    }

    /**
     * Handles taps on the edit button, whose tag holds the position stored during binding. The
     * edit id is reported as EDIT and any other id as ITEM; nothing happens without a listener.
     */
    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        if (listener != null){
            switch (v.getId()){
                case R.id.bookmark_edit:
                    Log.i("edit bookmark",""+position);
                    listener.onClick(v,ViewName.EDIT,position);
                    break;
                default:
                    listener.onClick(v,ViewName.ITEM,position);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder;
        if (viewType == ITEM_TITLE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_section_title, parent, false);
            holder = new TitleHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item, parent, false);
            holder = new ContentHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        final Bookmark bookmark = data.get(position);
        // Header entries show only their creation date, formatted as year-month-day in the default
        // locale.
        if (bookmark.isItemTitle()) {
            @SuppressLint("SimpleDateFormat") DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            holder.sectionTitle.setText(sdf.format(bookmark.getCreatedAt()));
        } else {
            holder.icon.setBackgroundResource(R.drawable.earth);
            holder.title.setText(bookmark.getTitle());
            // A recycled row still carries the listener of the position it showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            // In edit mode the checkbox is set from the model; outside edit mode the box is only
            // hidden and its checked state is left as it was.
            if (editing) {
                if (editable) holder.edit.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.VISIBLE);
                if (!bookmark.isItemTitle()) holder.checkBox.setChecked(bookmark.isChecked());
            } else {
                if (editable) holder.edit.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
            }
            // The position in the tag is what the adapter-level onClick reports for an edit tap.
            if (editable)holder.edit.setTag(position);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes the new state into the entry at the bound position, then scans every
                    // entry, so subscribers get a full total rather than a change. For example,
                    // checking a third box while two are already checked posts 3.
                    data.get(position).setChecked(isChecked);
                    int count = 0;
                    for (int i=0;i<data.size();i++){
                        if (data.get(i).isChecked()) count++;
                    }
                    EventBus.getDefault().post(new CheckItemMessage(count));
                }
            });
        }
        // Row taps use this per-row listener, which captures the bound position directly instead
        // of reading it from a tag.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    switch (v.getId()){
                        case R.id.bookmark_edit:
                            listener.onClick(v,ViewName.EDIT,position);
                            break;
                        default:
                            listener.onClick(v,ViewName.ITEM,position);
                    }
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null){
                    longClickListener.onClick(position);
                }
                // Returning true consumes the long press, so the ordinary click does not also
                // fire.
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Common holder for both row kinds. Only the fields that the subclass looks up are set; a
     * TitleHolder, for example, fills only sectionTitle.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title;
        TextView sectionTitle;
        CheckBox checkBox;
        ImageView edit;

        public ViewHolder(View view) {
            super(view);
        }
    }

    public class ContentHolder extends ViewHolder {
        public ContentHolder(View view) {
            super(view);
            title = view.findViewById(R.id.bookmark_title);
            icon = view.findViewById(R.id.history_site_icon);
            checkBox = view.findViewById(R.id.checkbox);
            // The edit view is looked up and wired only when editable is true at creation,
            // otherwise it stays null. Every use of it in onBindViewHolder is therefore also
            // guarded by editable.
            if (editable) {
                edit = view.findViewById(R.id.bookmark_edit);
                edit.setOnClickListener(BookmarkAdapter.this);
            }
        }
    }

    public class TitleHolder extends ViewHolder {
        public TitleHolder(View view) {
            super(view);
            sectionTitle = view.findViewById(R.id.section_title);
        }
    }
}
