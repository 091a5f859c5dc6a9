/*
 * Shows either the saved bookmarks or, when its type argument is "history", the same Bookmark rows
 * grouped under one date title per day, in a RecyclerView. A long press puts the adapter into
 * selection mode and turns the bottom button from delete all into delete; confirming the dialog
 * removes either every Bookmark row or just the checked ones, then returns to normal mode. Taps on
 * items are passed to the BookmarkHistoryFragment found by tag "history_bookmark", and the data is
 * reloaded each time the fragment is shown again.
 */
package tools.browser.webbrowser.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

import tools.browser.webbrowser.R;
import tools.browser.webbrowser.adapters.BookmarkAdapter;
import tools.browser.webbrowser.models.Bookmark;
import tools.browser.webbrowser.models.CheckItemMessage;

public class BookmarkFragment extends Fragment {
    private static final String ARG_TYPE = "type";

    private List<Bookmark> bookmarkList;
    private BookmarkAdapter bookmarkAdapter;
    private RecyclerView bookmarkRView;
    private String type;

    /**
     * True while not in selection mode; decides whether the confirm dialog wipes the whole table
     * or only the checked rows.
     */
    private boolean deleteAll = true;
    private TextView txtDelete;
    /**
     * Set in onAttach and cleared in onDetach; used for the layout manager, the adapter and the
     * dialog.
     */
    private Context mCtx;
    private RelativeLayout noItemLayout;

    private boolean viewCreated = false;

    public BookmarkFragment() {
    }

    /**
     * The type must be supplied for a list to load: initList returns without querying when it is
     * null.
     */
    public static BookmarkFragment newInstance(String type) {
        BookmarkFragment fragment = new BookmarkFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getString(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i("bookmark", "create view");
        return inflater.inflate(R.layout.fragment_bookmark, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        bookmarkRView = view.findViewById(R.id.bookmark_list);
        // The layout manager and an empty list must exist before initData, which fills the list
        // and attaches the adapter to this RecyclerView.
        bookmarkRView.setLayoutManager(new LinearLayoutManager(mCtx));
        bookmarkList = new ArrayList<>();
        initData();
        TextView emptyTxt = view.findViewById(R.id.empty_txt);
        emptyTxt.setText(R.string.no_bookmark);

        txtDelete = view.findViewById(R.id.delete_bookmark);

        noItemLayout = view.findViewById(R.id.no_item_layout);
        // Empty data shows the placeholder and hides the delete button; otherwise the reverse.
        if (bookmarkList.size() == 0) {
            noItemLayout.setVisibility(View.VISIBLE);
            txtDelete.setVisibility(View.GONE);

        } else {
            noItemLayout.setVisibility(View.GONE);
            txtDelete.setVisibility(View.VISIBLE);
        }

        txtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mCtx)
                        .setTitle(getString(R.string.delete_confirm_title))
                        .setMessage(getString(R.string.delete_confirm_msg))
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (deleteAll) {
                                    // Removes every Bookmark row from the database, not only those
                                    // on screen.
                                    LitePal.deleteAll(Bookmark.class);

                                    bookmarkList.clear();
                                } else {

                                    // Walks backwards so removing an element does not shift the
                                    // ones still to be visited.
                                    for (int i = bookmarkList.size() - 1; i >= 0; i--) {
                                        Bookmark bookmark = bookmarkList.get(i);
                                        if (bookmark.isChecked()) {
                                            // Each checked row is deleted from the database by id
                                            // and then from the displayed list.
                                            LitePal.delete(Bookmark.class, bookmark.getId());
                                            bookmarkList.remove(bookmark);
                                        }
                                    }
                                    // Drop date titles left without any item below them
                                    for (int i = bookmarkList.size() - 1; i >= 0; i--) {
                                        Bookmark bookmark = bookmarkList.get(i);
                                        bookmark.setChecked(false);
                                        // A title is dropped when it is last or followed by
                                        // another title; the size is read fresh each step, so with
                                        // [T1, T2] index 1 goes first, then T1 becomes last and
                                        // goes too. Every kept item also has its check mark
                                        // cleared.
                                        if (i == bookmarkList.size() - 1) {
                                            if (bookmark.isItemTitle())
                                                bookmarkList.remove(bookmark);
                                        } else {
                                            if (bookmark.isItemTitle()) {
                                                Bookmark nextBookmark = bookmarkList.get(i + 1);
                                                if (nextBookmark.isItemTitle()) {
                                                    bookmarkList.remove(bookmark);
                                                }
                                            }
                                        }

                                    }
                                }


                                // Leaves selection mode, so the button deletes all again.
                                closeChoose();
                                // Only the empty case changes the views here; a non-empty list
                                // keeps the delete button visible.
                                if (bookmarkList.size() == 0) {
                                    noItemLayout.setVisibility(View.VISIBLE);
                                    txtDelete.setVisibility(View.GONE);
                                }
                            }
                        }).show();
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("bookmark", "on start");
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.i("bookmark", "on resume");
    }


    @Override
    public void onStop() {
        super.onStop();
        Log.i("bookmark", "on stop");
    }


    public void closeChoose() {
        // Leaves selection mode and redraws every row to reflect it.
        bookmarkAdapter.setEditing(false);
        bookmarkAdapter.notifyDataSetChanged();
        txtDelete.setText(R.string.delete_all);
        deleteAll = true;
    }

    public void refreshData() {
        bookmarkList.clear();
        bookmarkList = new ArrayList<Bookmark>();
        // A new adapter over the new list; the old one still holds the cleared list.
        initData();
        bookmarkAdapter.notifyDataSetChanged();
    }

    public void initList() {
        // Without a type nothing is read and bookmarkList keeps its current contents.
        if (type == null)
            return;
        // Both modes read the Bookmark table newest first; only the history mode inserts title
        // items.
        List<Bookmark> bookList = LitePal.order("createdat desc").find(Bookmark.class);
        if (type.equals("history")) {
            String title = "";
            Bookmark titleItem;
            // Because rows arrive sorted by time descending, items of one day are adjacent, so
            // each day gets one title; two items from one day and one from the day before give
            // [title, item, item, title, item].
            for (Bookmark item : bookList) {

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // Insert a date title before the first item of each day
                if (!dateFormat.format(item.getCreatedAt()).equals(title)) {
                    // The title is an unsaved Bookmark carrying only the day's time and the
                    // itemTitle flag.
                    titleItem = new Bookmark();
                    titleItem.setCreatedAt(item.getCreatedAt());
                    titleItem.setItemTitle(true);
                    bookmarkList.add(titleItem);
                    title = dateFormat.format(titleItem.getCreatedAt());
                }
                bookmarkList.add(item);
            }

        } else {
            Log.i("bookmark", "bookmark s=" + bookList.size());
            // The list object is replaced by the query result, so any reference to the previous
            // list no longer sees later changes.
            bookmarkList = bookList;
        }

    }

    public void initData() {
        initList();
        if (bookmarkList == null)
            return;
        // Each call builds a fresh adapter around the current bookmarkList and installs it, so the
        // listeners below read that same list.
        bookmarkAdapter = new BookmarkAdapter(bookmarkList, mCtx);
        // History entries cannot be edited; bookmark entries can.
        if (type.equals("history")) {
            bookmarkAdapter.setEditable(false);
        } else {
            bookmarkAdapter.setEditable(true);
        }
        bookmarkRView.setAdapter(bookmarkAdapter);
        bookmarkAdapter.setOnItemClickListener(new BookmarkAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view, BookmarkAdapter.ViewName viewName, int position) {

                // position indexes bookmarkList, which includes title items in history mode.
                Bookmark bookmark = bookmarkList.get(position);
                // Outside selection mode a tap on a real item hands its url to the parent fragment
                // found by tag, if present.
                if (!bookmarkAdapter.isEditing() && !bookmark.isItemTitle()) {
                    BookmarkHistoryFragment bookmarkHistoryFragment = (BookmarkHistoryFragment) getActivity().getSupportFragmentManager().findFragmentByTag("history_bookmark");
                    if (bookmarkHistoryFragment != null) {
                        Log.i("bookmark", "" + bookmarkHistoryFragment.getClass());
                        bookmarkHistoryFragment.clickBookmark(bookmark.getUrl());
                    }
                }
                // Tapping the edit view opens the edit dialog for this bookmark whether or not
                // selection mode is on.
                if (viewName.equals(BookmarkAdapter.ViewName.EDIT)) {
                    EditBookmark editBookmark = EditBookmark.newInstance(getString(R.string.edit_bookmark_title), bookmark);
                    editBookmark.show(getFragmentManager(), "edit_bookmark_fragment");
                }
            }
        });

        bookmarkAdapter.setOnItemLongClickListener(new BookmarkAdapter.OnItemLongClickListener() {
            @Override
            public void onClick(int position) {

                // The first long press starts selection mode: it posts CheckItemMessage(0) on the
                // default EventBus, redraws every row in editing state, tells the parent fragment
                // via changeStatus(true) and switches the button to delete checked items. Later
                // long presses do nothing until closeChoose.
                if (!bookmarkAdapter.isEditing()) {
                    EventBus.getDefault().post(new CheckItemMessage(0));
                    bookmarkAdapter.setEditing(true);
                    bookmarkAdapter.notifyDataSetChanged();
                    BookmarkHistoryFragment historyFragment = (BookmarkHistoryFragment) getActivity().getSupportFragmentManager().findFragmentByTag("history_bookmark");
                    if (historyFragment != null)
                        historyFragment.changeStatus(true);
                    txtDelete.setText(R.string.delete);
                    deleteAll = false;
                }
            }
        });
    }


    /**
     * Redraws rows after items in bookmarkList change elsewhere, without reloading from the
     * database.
     */
    public void update() {
        bookmarkAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i("bookmark", "hidden changed");
        // Reload whenever the fragment becomes visible again, into a new list (history appends).
        if (!hidden)
            refreshData();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i("bookmark", "hidden changed2 visible=" + isVisibleToUser);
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
