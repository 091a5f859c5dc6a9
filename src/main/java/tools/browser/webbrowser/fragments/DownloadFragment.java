/*
 * Shows the download list, loaded from the DownloadFile table newest first, and keeps it current
 * from DownloadMessage events posted on EventBus. The user can delete every record or only a
 * checked subset. A long press on an item turns on selection mode, which the fields editing and
 * deleteAll track. closeChoose and changeStatus(false) are called together to leave that mode,
 * clearing checkmarks and restoring the title. fileList is handed to the adapter and each change
 * to it is followed by notifyDataSetChanged, directly or through closeChoose. The clear dialog
 * decides whether matching files in the public Downloads directory are deleted as well.
 */
package tools.browser.webbrowser.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

import tools.browser.webbrowser.R;
import tools.browser.webbrowser.adapters.DownloadAdapter;
import tools.browser.webbrowser.interfaces.OnFragmentInteractionListener;
import tools.browser.webbrowser.models.DownloadFile;
import tools.browser.webbrowser.models.DownloadMessage;

/**
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws; close()
 * sends its requests through that listener.
 */
public class DownloadFragment extends SupportFragment {
    private Context mCtx;
    private OnFragmentInteractionListener mListener;
    private RecyclerView rvDlList;
    private ImageView imgBack;
    private List<DownloadFile> fileList;
    private DownloadAdapter downloadAdapter;
    private RelativeLayout noItemLayout;
    private RelativeLayout rlClose, rlBack;
    /**
     * True while selection mode is on; onBackPressedSupport reads it to decide between leaving
     * that mode and closing the fragment.
     */
    private boolean editing = false;
    /**
     * True means the clear dialog wipes every record; a long press sets it false so only checked
     * items are deleted, and closeChoose sets it back to true.
     */
    private boolean deleteAll = true;
    /**
     * Mirrors the single checkbox in the clear dialog and is reset to false each time the dialog
     * opens, so an earlier choice never carries over.
     */
    private boolean deleteFile = false;
    private LinearLayout topBarLayout;
    private String dlAdId = "YOUR_AD_UNIT_ID";
    private TextView toolbarTitle, txtClear;
    /**
     * The adapter sends UPGRADE_CHOOSED when a checkbox changes. The handler then recounts the
     * checked items and shows that count in the toolbar title.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == DownloadAdapter.UPGRADE_CHOOSED) {
                int select = 0;
                for (DownloadFile file : fileList) {
                    if (file.isChecked()) {
                        select++;
                    }
                }
                setChoosedNum(select);
            }
        }
    };

    public DownloadFragment() {
        super();
    }

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_download, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rlClose = view.findViewById(R.id.common_close_choose);
        rlClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // closeChoose only resets the adapter and the flags, and changeStatus(false)
                // restores the toolbar and unchecks items, so both calls are needed.
                closeChoose();
                changeStatus(false);
            }
        });
        imgBack = view.findViewById(R.id.common_img_back);
        txtClear = view.findViewById(R.id.dl_clear);
        toolbarTitle = view.findViewById(R.id.common_toolbar_title);
        toolbarTitle.setText(R.string.dl_title);
        rlBack = view.findViewById(R.id.common_topbar_back);
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("test", "click close");
                close();
            }
        });
        noItemLayout = view.findViewById(R.id.no_item_layout);
        noItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty-state layout pauses every task known to the downloader.
                FileDownloader.getImpl().pauseAll();
            }
        });
        rvDlList = view.findViewById(R.id.dl_list);
        // mCtx is set in onAttach, which runs before onViewCreated, so it is not null here.
        rvDlList.setLayoutManager(new LinearLayoutManager(mCtx));
        // Sorted by the downloaddate column, newest first.
        fileList = LitePal.order("downloaddate desc").find(DownloadFile.class);
        // The adapter gets the handler so it can report selection changes back to this
        // fragment. It is made for an empty list too, since downloads may arrive later.
        downloadAdapter = new DownloadAdapter(fileList, mCtx, mHandler);
        rvDlList.setAdapter(downloadAdapter);
        downloadAdapter.setOnItemLongClickListener(new DownloadAdapter.OnItemLongClickListener() {
            @Override
            public void onClick(int position) {
                // Starts selection mode: the title reads "none selected" until the handler
                // recounts checked items, and deleteAll false limits the clear dialog to checked
                // items.
                downloadAdapter.setEditing(true);
                changeStatus(true);
                setChoosedNum(0);
                downloadAdapter.notifyDataSetChanged();
                deleteAll = false;
            }
        });
        // With no records the clear button is hidden, since there is nothing to delete.
        if (fileList.isEmpty()) {
            txtClear.setVisibility(View.GONE);
            rvDlList.setVisibility(View.GONE);
            noItemLayout.setVisibility(View.VISIBLE);
        } else {
            noItemLayout.setVisibility(View.GONE);
            rvDlList.setVisibility(View.VISIBLE);
        }
        txtClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One-element array matching the single dialog option, which starts unticked.
                final boolean[] isChecked = {false};
                deleteFile = false;
                new AlertDialog.Builder(mCtx)
                        .setTitle(getString(R.string.delete_confirm_msg))
                        .setMultiChoiceItems(new String[]{getString(R.string.delete_file_same_time)}, isChecked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                                deleteFile = b;
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (deleteAll) {
                                    // Clear-all path: the downloader's task data is dropped first,
                                    // then the files if requested, then every database row, then
                                    // the in-memory list.
                                    FileDownloader.getImpl().clearAllTaskData();
                                    if (deleteFile) {
                                        for (DownloadFile file : fileList) {
                                            // The path is external storage plus the Downloads
                                            // directory plus the stored name, so a record named
                                            // a.zip maps to <external storage>/Download/a.zip.
                                            File f = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + file.getFileName());
                                            if (f.exists() && f.isFile()) {
                                                f.delete();
                                            }
                                        }
                                    }
                                    LitePal.deleteAll(DownloadFile.class);
                                    fileList.clear();
                                } else {
                                    int select = 0;
                                    // Walks backwards so removing a checked item does not shift
                                    // the items still to be visited.
                                    for (int i = fileList.size() - 1; i >= 0; i--) {
                                        DownloadFile file = fileList.get(i);
                                        if (file.isChecked()) {
                                            select++;
                                            String path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + file.getFileName();
                                            // The file on disk goes only when the dialog option
                                            // was ticked; clear with a path deletes it too.
                                            if (deleteFile) {
                                                FileDownloader.getImpl().clear(file.getTaskId(), path);
                                                File f = new File(path);
                                                if (f.exists() && f.isFile()) {
                                                    f.delete();
                                                }
                                            }
                                            // The database row is matched by task id, so it is
                                            // removed even when the file is kept.
                                            LitePal.deleteAll(DownloadFile.class, "taskid=?", String.valueOf(file.getTaskId()));
                                            fileList.remove(file);
                                        }
                                    }
                                    // mCtx is null once the fragment is detached, so the toasts
                                    // are skipped then.
                                    if (mCtx != null) {
                                        // A count of zero means nothing was checked and nothing
                                        // was deleted.
                                        if (select == 0) {
                                            Toast.makeText(mCtx, getString(R.string.dl_at_least_one), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(mCtx, getString(R.string.dl_delete_success), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                                // Both paths can empty the list; when that happens the empty-state
                                // layout is shown.
                                if (fileList.isEmpty()) {
                                    txtClear.setVisibility(View.GONE);
                                    noItemLayout.setVisibility(View.VISIBLE);
                                }
                                // Both modes end by leaving selection mode and unchecking any
                                // remaining items.
                                closeChoose();
                                changeStatus(false);
                            }
                        })
                        .show();
            }
        });
        topBarLayout = view.findViewById(R.id.common_top_bar_layout);
    }

    /**
     * Runs on the main thread because it changes views. An event whose task id matches a listed
     * item updates that item's saved size and status; any other event appends its file and hides
     * the empty state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadMessage message) {
        DownloadFile file = message.file;
        boolean isExisted = false;
        for (int i = 0; i < fileList.size(); i++) {
            DownloadFile f = fileList.get(i);
            if (file.getTaskId() == f.getTaskId()) {
                isExisted = true;
                f.setSavedSize(file.getSavedSize());
                f.setStatus(file.getStatus());
                downloadAdapter.notifyDataSetChanged();
                break;
            }
        }
        if (!isExisted) {
            // New entries are appended at the end, even though the initial load is newest first.
            fileList.add(message.file);
            downloadAdapter.notifyDataSetChanged();
            txtClear.setVisibility(View.VISIBLE);
            rvDlList.setVisibility(View.VISIBLE);
            noItemLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the title and checkmarks unchanged; callers pair it with changeStatus(false). The
     * null check covers calls made before onViewCreated creates the adapter.
     */
    public void closeChoose() {
        if (downloadAdapter != null) {
            downloadAdapter.setEditing(false);
            downloadAdapter.notifyDataSetChanged();
        }
        deleteAll = true;
        editing = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            mCtx = context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Cleared so that nothing holds the activity after detach; later users of mCtx must check
        // for null.
        mCtx = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume but unregistered only in onDestroy, so events still arrive while
        // paused. The check is needed because EventBus throws if the same subscriber is registered
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Asks the host to close this screen by sending a bundle whose from and action keys identify
     * the request.
     */
    private void close() {
        Bundle bundle = new Bundle();
        bundle.putString("from", "download_fragment");
        bundle.putString("action", "close_download_fragment");
        mListener.onFragmentInteraction(bundle);
    }

    /**
     * true shows the close-choose button in place of back; false also resets the title and
     * unchecks every item in fileList.
     */
    public void changeStatus(boolean isDeleteStatus) {
        editing = isDeleteStatus;
        if (isDeleteStatus) {
            rlClose.setVisibility(View.VISIBLE);
            rlBack.setVisibility(View.GONE);
        } else {
            rlClose.setVisibility(View.GONE);
            rlBack.setVisibility(View.VISIBLE);
            toolbarTitle.setText(R.string.dl_title);
            for (DownloadFile file : fileList) {
                file.setChecked(false);
            }
        }
    }

    /**
     * A positive count shows the formatted selected_num string, for example "3" for three checked
     * items; zero shows the selected_none text.
     */
    public void setChoosedNum(int num) {
        if (num > 0) {
            toolbarTitle.setText(getString(R.string.selected_num, num));
        } else {
            toolbarTitle.setText(getString(R.string.selected_none));
        }
    }

    /**
     * Always returns true, so the back press is consumed here: it leaves selection mode if that is
     * on, otherwise it asks the host to close.
     */
    @Override
    public boolean onBackPressedSupport() {
        if (editing) {
            closeChoose();
            changeStatus(false);
        } else {
            close();
        }
        return true;
    }
}
