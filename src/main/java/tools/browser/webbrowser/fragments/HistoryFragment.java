/*
 * Shows visited pages in a RecyclerView, with a title row before each day's pages, opens a tapped
 * page through the host BookmarkHistoryFragment, and deletes pages after a confirm dialog.
 * historyList holds both real rows and title rows made here, and the adapter is built on it;
 * initList fills it, and delete edits it in place before closeChoose refreshes the adapter. A long
 * press enters selection mode, where delete removes only checked rows; otherwise delete clears all
 * history. The mode is kept twice, in the adapter's editing flag and in deleteAll, so every change
 * sets both together.
 */
package tools.browser.webbrowser.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import tools.browser.webbrowser.R;
import tools.browser.webbrowser.adapters.HistoryAdapter;
import tools.browser.webbrowser.controllers.HistoryController;
import tools.browser.webbrowser.models.CheckItemMessage;
import tools.browser.webbrowser.models.History;

/**
 * The history tab: visited pages, newest first, under a title row for each day.
 */
public class HistoryFragment extends Fragment {
    private List<History> historyList = new ArrayList<>();
    private HistoryAdapter historyAdapter;
    private TextView txtDelete;
    private RelativeLayout noItemLayout;
    /**
     * Set in onAttach and null after onDetach; it is the context for the layout manager, the
     * adapter and the confirm dialog.
     */
    private Context mCtx;

    /**
     * When true, the delete button clears all history; selection mode deletes only checked rows.
     */
    private boolean deleteAll = true;

    /**
     * The list is always history, so the type is not kept.
     */
    public static HistoryFragment newInstance(String type) {
        return new HistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bookmark layout is reused, so the ids are bookmark names and the empty text is
        // switched to the history message below.
        return inflater.inflate(R.layout.fragment_bookmark, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView historyRView = view.findViewById(R.id.bookmark_list);
        historyRView.setLayoutManager(new LinearLayoutManager(mCtx));
        TextView emptyTxt = view.findViewById(R.id.empty_txt);
        emptyTxt.setText(R.string.no_history);
        txtDelete = view.findViewById(R.id.delete_bookmark);
        noItemLayout = view.findViewById(R.id.no_item_layout);

        // Filled before the adapter is built, so the first draw already has every row.
        initList();
        historyAdapter = new HistoryAdapter(historyList, mCtx);
        historyAdapter.setEditable(false);
        historyRView.setAdapter(historyAdapter);
        historyAdapter.setOnItemClickListener((v, viewName, position) -> {
            History history = historyList.get(position);
            // Title rows and taps in selection mode do nothing. The host is looked up by the
            // "history_bookmark" tag on each tap, and if it is not found the tap is dropped.
            if (!historyAdapter.isEditing() && !history.isItemTitle()) {
                BookmarkHistoryFragment host = (BookmarkHistoryFragment) getActivity().getSupportFragmentManager().findFragmentByTag("history_bookmark");
                if (host != null)
                    host.clickBookmark(history.getUrl());
            }
        });
        historyAdapter.setOnItemLongClickListener(position -> {
            // A long press while already in selection mode does nothing.
            if (!historyAdapter.isEditing()) {
                EventBus.getDefault().post(new CheckItemMessage(0));
                historyAdapter.setEditing(true);
                historyAdapter.notifyDataSetChanged();
                BookmarkHistoryFragment host = (BookmarkHistoryFragment) getActivity().getSupportFragmentManager().findFragmentByTag("history_bookmark");
                if (host != null)
                    host.changeStatus(true);
                txtDelete.setText(R.string.delete);
                // From now on the delete button removes only the checked rows.
                deleteAll = false;
            }
        });
        showEmpty(historyList.isEmpty());
        // Nothing is deleted until the user confirms with the dialog's positive button.
        txtDelete.setOnClickListener(v -> new AlertDialog.Builder(mCtx)
                .setTitle(getString(R.string.delete_confirm_title))
                .setMessage(getString(R.string.delete_confirm_msg))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> delete())
                .show());
    }

    private void delete() {
        if (deleteAll) {
            // Removes every History row from the database and empties the list, title rows
            // included.
            LitePal.deleteAll(History.class);
            historyList.clear();
        } else {
            // Walks backwards so that remove(i) only shifts rows already visited. For example,
            // removing index 2 of five rows moves the rows at 3 and 4 down, but both have been
            // checked already.
            for (int i = historyList.size() - 1; i >= 0; i--) {
                History history = historyList.get(i);
                if (history.isChecked()) {
                    LitePal.delete(History.class, history.getId());
                    historyList.remove(i);
                }
            }
            // Drop day titles left without any row below them.
            for (int i = historyList.size() - 1; i >= 0; i--) {
                History history = historyList.get(i);
                // Survivors lose their check, so the next selection starts with nothing checked.
                history.setChecked(false);
                // Because the walk is backwards, the row at i + 1 is already final. For example,
                // [T1, a, T2] after b was deleted drops T2 as the last row, and [T1, T2, b] drops
                // T1, since a title follows it.
                if (history.isItemTitle() && (i == historyList.size() - 1 || historyList.get(i + 1).isItemTitle()))
                    historyList.remove(i);
            }
        }
        closeChoose();
        // The list only shrinks here, so there is no case that hides the empty layout again.
        if (historyList.isEmpty())
            showEmpty(true);
    }

    private void showEmpty(boolean empty) {
        noItemLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        txtDelete.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills historyList from the database, with a title row holding the day before each day's
     * first row.
     */
    private void initList() {
        // Uses the device's default time zone, so the day boundaries follow the device clock.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String day = "";
        // A title is added whenever the day string differs from the previous row's, so same-day
        // rows must come out adjacent. For example, rows dated 05, 05, 04 become T05, row, row,
        // T04, row.
        for (History item : new HistoryController().queryAll()) {
            String itemDay = dateFormat.format(item.getCreatedAt());
            if (!itemDay.equals(day)) {
                History title = new History();
                title.setTitle(itemDay);
                // The title row takes its date from the first row of its day.
                title.setCreatedAt(item.getCreatedAt());
                title.setItemTitle(true);
                historyList.add(title);
                day = itemDay;
            }
            historyList.add(item);
        }
    }

    /**
     * Leaves selection mode and restores delete-all.
     */
    public void closeChoose() {
        // Public, so the host can also end selection mode; the adapter flag and deleteAll are
        // reset together.
        historyAdapter.setEditing(false);
        historyAdapter.notifyDataSetChanged();
        txtDelete.setText(R.string.delete_all);
        deleteAll = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCtx = null;
    }
}
