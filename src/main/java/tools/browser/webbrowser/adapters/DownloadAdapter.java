/*
 * Lists downloads in a RecyclerView and drives them. Each row shows the name, total and saved
 * sizes, a type icon chosen from the MIME type, and one action button whose label follows the
 * stored status. Pressing the button re-reads the record from LitePal by task id and then pauses
 * the FileDownloader task, restarts it into the Downloads folder with the activity's listener, or
 * opens the finished file. In edit mode a checkbox replaces the button, and each toggle posts
 * UPGRADE_CHOOSED to the Handler given at construction.
 */
package tools.browser.webbrowser.adapters;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.filedownloader.FileDownloader;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.List;

import org.litepal.LitePal;

import tools.browser.webbrowser.MainActivity;
import tools.browser.webbrowser.R;
import tools.browser.webbrowser.models.DownloadFile;
import tools.browser.webbrowser.utils.OpenFileUtils;
import tools.browser.webbrowser.utils.Utils;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * The what code of the message sent to the handler whenever a row's checked state changes. The
     * message carries nothing else, so the receiver has to read the checked flags itself.
     */
    public static final int UPGRADE_CHOOSED = 1;

    /**
     * Shared with the caller: the checkbox listener writes checked flags and the button handler
     * writes status into these same objects.
     */
    private List<DownloadFile> fileList;
    private Context mCtx;
    private OnItemClickListener listener;
    private OnItemLongClickListener longClickListener;
    /**
     * Read only during binding, so rows show a new value once they are rebound.
     */
    private boolean editing;
    /**
     * Receives the UPGRADE_CHOOSED messages and must be non-null before any checkbox is toggled.
     */
    private Handler mHandler;

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public DownloadAdapter(List<DownloadFile> files,Context ctx,Handler handler){
        mCtx = ctx;
        mHandler = handler;
        this.fileList = files;
    }

    /**
     * Looks up every row view once; all rows use the same layout, so one holder type serves them
     * all.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{
        private ImageView fileTypeImg;
        private TextView fileName;
        private TextView fileSize;
        private TextView savedSize;
        private Button operateBtn;
        private CheckBox checkBox;
        private TextView slash;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            fileTypeImg = itemView.findViewById(R.id.file_type_img);
            fileName = itemView.findViewById(R.id.file_name);
            fileSize = itemView.findViewById(R.id.file_size);
            savedSize = itemView.findViewById(R.id.saved_size);
            operateBtn = itemView.findViewById(R.id.dl_operate_btn);
            checkBox = itemView.findViewById(R.id.dl_item_checkbox);
            slash = itemView.findViewById(R.id.slash);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_item,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadAdapter.ViewHolder holder, final int position) {

        DownloadFile file = fileList.get(position);
        Log.i("download","dl");
        holder.fileName.setText(file.getFileName());
        // Total and saved sizes are each formatted for display by Utils.getPrintSize.
        holder.fileSize.setText(Utils.getPrintSize(file.getFileSize()));
        holder.savedSize.setText(Utils.getPrintSize(file.getSavedSize()));
        // A recycled row still carries the listener of the file it showed before.
        holder.checkBox.setOnCheckedChangeListener(null);
        // Edit mode swaps the action button for the checkbox. The checkbox is set from the model
        // only in edit mode.
        if (editing) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.operateBtn.setVisibility(View.GONE);
            holder.checkBox.setChecked(file.isChecked());
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.operateBtn.setVisibility(View.VISIBLE);
        }
        // Night mode gives the button a different background and turns all texts white; day mode
        // sets only the slash colour.
        if (Utils.isNightMode(mCtx)){
            holder.operateBtn.setBackgroundResource(R.drawable.shape_corner);
            holder.fileName.setTextColor(mCtx.getResources().getColor(R.color.white));
            holder.fileSize.setTextColor(mCtx.getResources().getColor(R.color.white));
            holder.savedSize.setTextColor(mCtx.getResources().getColor(R.color.white));
            holder.slash.setTextColor(mCtx.getResources().getColor(R.color.white));
        } else {
            holder.slash.setTextColor(mCtx.getResources().getColor(R.color.black));
        }

        // The category string from OpenFileUtils picks the icon, and any category not listed gets
        // the unknown-file icon.
        String fileType = OpenFileUtils.getFileType(file.getMimeType());
        switch (fileType) {
            case "audio":
                holder.fileTypeImg.setImageResource(R.drawable.ic_dl_music);
                break;
            case "video":
                holder.fileTypeImg.setImageResource(R.drawable.ic_dl_video);
                break;
            case "image":
                holder.fileTypeImg.setImageResource(R.drawable.ic_dl_image);
                break;
            case "doc":
                holder.fileTypeImg.setImageResource(R.drawable.ic_dl_doc);
                break;
            case "apk":
                holder.fileTypeImg.setImageResource(R.drawable.ic_dl_apk);
                break;
            case "mht":
                holder.fileTypeImg.setImageResource(R.drawable.ic_dl_webpage);
                break;
            default:
                holder.fileTypeImg.setImageResource(R.drawable.dl_unknown);
                break;
        }

        String operateTxt = mCtx.getString(R.string.dl_downloading);

        // stored status: 0 pending, 1 downloading, 2 completed, 3 paused, 4 failed
        switch (file.getStatus()){
            case 0:
                operateTxt = mCtx.getString(R.string.dl_pending);
                break;
            case 1:
                operateTxt = mCtx.getString(R.string.dl_downloading);
                break;
            case 2:
                operateTxt = mCtx.getString(R.string.dl_open);
                break;
            case 3:
                operateTxt = mCtx.getString(R.string.dl_paused);
                break;
            case 4:
                operateTxt = mCtx.getString(R.string.dl_failed);
                break;
            // Any status outside 0 to 4 is labelled like a completed download.
            default:
                operateTxt = mCtx.getString(R.string.dl_open);
                break;
        }

        holder.operateBtn.setText(operateTxt);
        // The handler acts on the database record found by task id rather than on the object
        // captured at bind time, so a status saved elsewhere since binding is respected. If no
        // record matches, the tap does nothing.
        holder.operateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter has to be built with a MainActivity as its context; the cast
                // supplies the download listener and openDownloadPage.
                MainActivity activity = (MainActivity) mCtx;
                DownloadFile dbFile = null;
                List<DownloadFile> list = LitePal.where("taskid=?",file.getTaskId()+"").find(DownloadFile.class);
                if (!list.isEmpty()){
                    dbFile = list.get(0);
                }
                if (dbFile == null) return;
                // Only statuses 1, 3 and 2 lead to an action; a tap on a pending or failed row
                // falls through and changes nothing.
                switch (dbFile.getStatus()) {
                    case 1:
                        // Status is written to both the bound object and the database before the
                        // task is paused, so the next bind labels the button as paused.
                        file.setStatus(3);
                        dbFile.setStatus(3);
                        dbFile.save();
                        FileDownloader.getImpl().pause(file.getTaskId());
                        Log.i("dl","pause = " + dbFile.getStatus()+"|"+file.getStatus());
                        break;
                    case 3:
                        file.setStatus(1);
                        dbFile.setStatus(1);
                        dbFile.save();
                        // Resuming builds a new FileDownloader task for the stored URL, saving it
                        // to the public Downloads folder under the stored file name and reporting
                        // through the activity's download listener.
                        FileDownloader.getImpl().create(dbFile.getUrl())
                                .setPath(Environment.getExternalStorageDirectory() + File.separator
                                        + Environment.DIRECTORY_DOWNLOADS + File.separator + dbFile.getFileName())
                                .setListener(activity.getDownloadListener()).start();
                        Log.i("dl","restart = " + dbFile.getStatus()+"|"+file.getStatus());
                        break;
                    case 2:
                        // A completed file opens by its type: an apk goes to the system installer
                        // through AndPermission, an mht page goes to the activity as a file URL
                        // together with its source URL, and anything else opens by MIME type.
                        if ("apk".equals(dbFile.getFileType())) {
                            AndPermission.with(mCtx)
                                    .install()
                                    .file(new File(Environment.getExternalStorageDirectory() + File.separator +
                                            Environment.DIRECTORY_DOWNLOADS + File.separator + file.getFileName()))
                                    .start();

                        } else if ("mht".equals(dbFile.getFileType())) {
                            ((MainActivity) mCtx).openDownloadPage("file:///" + Environment.getExternalStorageDirectory() +
                                    File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + dbFile.getFileName(),dbFile.getUrl());
                        } else {
                            String path = Environment.getExternalStorageDirectory() + File.separator +
                                    Environment.DIRECTORY_DOWNLOADS + File.separator + file.getFileName();
                            OpenFileUtils.openAndroidFile(mCtx, path, file.getMimeType());
                        }
                        break;
                }
                // Redraws every row so the button text reflects the status just written into the
                // bound object.
                notifyDataSetChanged();
            }
        });

        // A tap on the row goes to the adapter-level onClick, which reads the position from the tag.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null){
                    longClickListener.onClick(position);
                }
                // Consuming the long press keeps the tap handler from firing as well.
                return true;
            }
        });

        // Attached after the checked state is applied, so binding itself posts nothing. Each real
        // toggle writes the flag into the bound file and posts an UPGRADE_CHOOSED message.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                file.setChecked(isChecked);
                Message message = new Message();
                message.what = UPGRADE_CHOOSED;
                mHandler.sendMessage(message);
            }
        });
    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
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
     * Handles row taps, taking the position from the tag set during binding. A view with the
     * bookmark_edit id is reported as EDIT and any other id as ITEM; nothing happens without a
     * listener.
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
}
