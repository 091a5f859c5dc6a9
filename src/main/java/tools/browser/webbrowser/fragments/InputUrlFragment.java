/*
 * Lets the user type an address or search terms, shows past typed entries while the box is empty
 * and suggestions while it has text. Anything entered is sent to the hosting activity as a Bundle
 * with "from" set to "input_url_fragment" and "action" set to "go_url" or "close_input_url".
 * onAttach must run before onViewCreated because the view setup needs the context, listener and
 * preferences it stores. The completion and history lists are each shared in place with their
 * adapters. Each time the fragment is shown again, the history list is reloaded from the database.
 */
package tools.browser.webbrowser.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.yokeyword.fragmentation.SupportFragment;

import org.litepal.LitePal;

import tools.browser.webbrowser.MainActivity;
import tools.browser.webbrowser.R;
import tools.browser.webbrowser.adapters.InputCompleteAdapter;
import tools.browser.webbrowser.adapters.InputHistoryAdapter;
import tools.browser.webbrowser.adapters.SearchEnginesAdapter;
import tools.browser.webbrowser.interfaces.OnFragmentInteractionListener;
import tools.browser.webbrowser.models.Bookmark;
import tools.browser.webbrowser.models.History;
import tools.browser.webbrowser.models.InputComplete;
import tools.browser.webbrowser.models.InputHistory;
import tools.browser.webbrowser.models.SearchEngineItem;
import tools.browser.webbrowser.utils.DensityUtils;
import tools.browser.webbrowser.utils.UrlUtils;

public class InputUrlFragment extends SupportFragment {
    /**
     * Bundle keys used by newInstance and read back in onCreate.
     */
    private static final String ARG_URL = "url";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Text to navigate to; the edit box, a history row or a suggestion writes it just before goUrl
     * reads it.
     */
    private String mUrl;
    private String mParam2;
    /**
     * Set in onAttach and cleared in onDetach, so goUrl and closeInputFragment only work while the
     * fragment is attached.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * The attaching activity; onViewCreated and goUrl cast it to MainActivity.
     */
    private Context mCtx;

    private LinearLayout mCancel, mSearch;
    private ImageView mClear, mLine;
    private LinearLayout mRightContainer;
    private EditText mEdtUrl;
    private ListView mCompleteListView;
    private ImageView imgClearHistory;
    private ListView lvHistory;
    private RelativeLayout clearLayout;

    private LinearLayout topBarLayout;
    /**
     * The same instance is handed to InputCompleteAdapter, so switchComplete clears and refills it
     * rather than replacing it.
     */
    private List<InputComplete> completeList;
    /**
     * Newest-first InputHistory rows; the adapter holds this exact list, so onHiddenChanged and
     * the delete popup change it in place and then notify.
     */
    private List<InputHistory> historyList;
    private InputCompleteAdapter mInputCompleteAdapter;
    private InputHistoryAdapter mInputHistoryAdapter;
    /**
     * Both popups are kept so a second tap while one is already showing does nothing.
     */
    private PopupWindow mSearchPopupWindow;
    private PopupWindow mDelPopupWindow;
    private ImageView imgSearchIcon;
    /**
     * Opened in onAttach from the file named by pref_file_name.
     */
    private SharedPreferences sp;

    public InputUrlFragment() {
        // Required empty public constructor
    }

    /**
     * Packs both arguments into a Bundle so they survive the fragment being recreated.
     */
    public static InputUrlFragment newInstance(String url, String param2) {
        InputUrlFragment fragment = new InputUrlFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUrl = getArguments().getString(ARG_URL);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_input_url, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCancel = view.findViewById(R.id.ll_back);
        mSearch = view.findViewById(R.id.ll_search);
        mEdtUrl = view.findViewById(R.id.edt_url);
        mClear = view.findViewById(R.id.img_clear);
        mLine = view.findViewById(R.id.img_line);
        mRightContainer = view.findViewById(R.id.ly_url_r_container);
        clearLayout = view.findViewById(R.id.input_url_clear_layout);

        mCompleteListView = view.findViewById(R.id.complete_list);
        lvHistory = view.findViewById(R.id.input_url_history);
        imgSearchIcon = view.findViewById(R.id.input_search_icon);

        completeList = new ArrayList<>();
        // The list is created before the adapter so both share it; mCtx already comes from
        // onAttach.
        mInputCompleteAdapter = new InputCompleteAdapter(mCtx, completeList);
        mCompleteListView.setAdapter(mInputCompleteAdapter);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeInputFragment();
            }
        });

        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEdtUrl.setText("");
            }
        });

        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUrl = mEdtUrl.getText().toString();
                goUrl();
            }
        });
        mEdtUrl.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN of Enter navigates, so one key press triggers one navigation;
                // returning false lets the event continue to other handlers.
                if ((event!=null)&&(keyCode==KeyEvent.KEYCODE_ENTER)&&(event.getAction()== KeyEvent.ACTION_DOWN)){
                    mUrl = mEdtUrl.getText().toString();
                    goUrl();
                }
                return false;
            }
        });
        mEdtUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty box shows only the cancel button; any text swaps it for the search
                // button and shows the clear icon and divider.
                if (TextUtils.isEmpty(editable.toString())) {
                    mClear.setVisibility(View.GONE);
                    mLine.setVisibility(View.GONE);

                    mCancel.setVisibility(View.VISIBLE);
                    mSearch.setVisibility(View.GONE);

                } else {
                    mClear.setVisibility(View.VISIBLE);
                    mLine.setVisibility(View.VISIBLE);
                    mSearch.setVisibility(View.VISIBLE);
                    mCancel.setVisibility(View.GONE);
                }
                // Runs on every edit, so the list below always matches the current text.
                switchComplete(mEdtUrl.getText().toString());
            }
        });

        // setUrl writes the current browser page into the box, and the next setText then replaces
        // it with the argument URL, so the argument value is what remains shown.
        setUrl(((MainActivity) mCtx).getCurrentBrowserFragment().getUrl());
        mEdtUrl.setText(mUrl);

        if (!TextUtils.isEmpty(mUrl) ) {
            mEdtUrl.selectAll();
        }
        mEdtUrl.setFocusable(true);
        mEdtUrl.setFocusableInTouchMode(true);
        mEdtUrl.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mEdtUrl, 0);

        // Sorted by the createdat column, newest first; the loop below only writes each row to the
        // log.
        historyList = LitePal.order("createdat desc").find(InputHistory.class);
        for(InputHistory h : historyList) {
            Log.i("input url", h.getCreatedAt() + "||" + h.getTitle());
        }

        mInputHistoryAdapter = new InputHistoryAdapter(mCtx, historyList);
        lvHistory.setAdapter(mInputHistoryAdapter);
        // The "clear history" bar only appears when there is at least one entry.
        if (historyList.size() > 0) {
            clearLayout.setVisibility(View.VISIBLE);
        }

        lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputHistory h = historyList.get(position);
                mUrl = h.getUrl();
                goUrl();
            }
        });
        lvHistory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int[] location = new int[2];
                view.getLocationInWindow(location);
                int x = location[0];
                int y = location[1];

                // Worked case: with a 1920 px screen, 110 dp = 330 px and 50 dp = 150 px, an item
                // at y = 1600 gives 1600 + 380 > 1920, so yPos = 1600 − 330 − 150 = 1120.
                int height = getResources().getDisplayMetrics().heightPixels;
                int offset = DensityUtils.dip2px(mCtx, 110) + 50;
                int offsetY = DensityUtils.dip2px(mCtx, 50);
                int yPos = 0;
                // Show the popup above the item when it would run off the bottom of the screen
                if (y + offset > height) {
                    yPos = y - DensityUtils.dip2px(mCtx, 110) - offsetY;
                } else {
                    yPos = y;
                }
                // showDelPopupWindow adds another 50 dp to yPos, so the popup lands 50 dp under
                // the item's top, or 110 dp above it when flipped.
                showDelPopupWindow(position, x, yPos);
                // Returning true consumes the long press so no click fires after it.
                return true;
            }
        });

        mCompleteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputComplete item = completeList.get(position);
                mUrl = item.getUrl();
                goUrl();
            }
        });

        topBarLayout = view.findViewById(R.id.input_top_bar_layout);

        imgClearHistory = view.findViewById(R.id.input_url_clear_history);
        imgClearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every stored row, then empties the shared list and notifies so the
                // ListView goes blank without reloading.
                LitePal.deleteAll(InputHistory.class);
                if (historyList != null) {
                    historyList.clear();
                }
                mInputHistoryAdapter.notifyDataSetChanged();
                clearLayout.setVisibility(View.GONE);
            }
        });

        // The stored engine name is lowercased to find a drawable of the same name, e.g.
        // "DuckDuckGo" resolves to R.drawable.duckduckgo.
        String engine = sp.getString(getString(R.string.pref_key_search_engine), "google");
        int id = mCtx.getResources().getIdentifier(engine.toLowerCase(), "drawable", mCtx.getPackageName());
        imgSearchIcon.setImageResource(id);
        imgSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchEnginesPopupWindow(DensityUtils.dip2px(mCtx, 15), DensityUtils.dip2px(mCtx, 70));
            }
        });
    }

    /**
     * With text, hides history and fills suggestions: up to four bookmark URLs, then up to four
     * browsing-history URLs, at most eight in all. With empty text, the history view comes back.
     */
    private void switchComplete(String text) {
        if (!TextUtils.isEmpty(text)) {
            clearLayout.setVisibility(View.GONE);
            lvHistory.setVisibility(View.GONE);
            mCompleteListView.setVisibility(View.VISIBLE);

            if (completeList != null) {
                completeList.clear();
            }
            // Shared across both queries, so a history URL that was already added as a bookmark is
            // skipped.
            Set<String> set = new HashSet<>();
            int count = 0;
            // The text is wrapped in % for a substring match; any % or _ the user types also acts
            // as a LIKE wildcard.
            List<Bookmark> bookmarkList = LitePal.where("url like ?", "%" + text + "%").find(Bookmark.class);
            for (Bookmark bk : bookmarkList) {
                if (set.add(bk.getUrl()) && count < 4) {
                    // The third argument is 1 for bookmark suggestions and 2 for history ones.
                    completeList.add(new InputComplete(bk.getUrl(), bk.getTitle(), 1));
                    count++;
                }
                // Stops reading once four are taken, even if more rows matched.
                if (count >= 4)
                    break;
            }
            // Only the counter resets; the URL set carries over into the history pass.
            count = 0;
            List<History> histList = LitePal.where("url like ?", "%" + text + "%").find(History.class);
            for (History hist : histList) {
                if (set.add(hist.getUrl()) && count < 4) {
                    completeList.add(new InputComplete(hist.getUrl(), hist.getTitle(), 2));
                    count++;
                }
                if (count >= 4)
                    break;
            }
            mInputCompleteAdapter.notifyDataSetChanged();

        } else {
            // Restores the clear bar only if history exists, mirroring the check in onViewCreated.
            if (historyList != null && historyList.size() > 0) {
                clearLayout.setVisibility(View.VISIBLE);
            }
            lvHistory.setVisibility(View.VISIBLE);
            mCompleteListView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the keyboard, then sends a go_url Bundle whose "url" is either the cleaned address or
     * a search query built from mUrl.
     */
    private void goUrl() {
        InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((MainActivity)mCtx).getWindow().getDecorView().getWindowToken(),0) ;
        Bundle bundle = new Bundle();
        bundle.putString("from", "input_url_fragment");
        bundle.putString("action", "go_url");
        if (UrlUtils.isUrl(mUrl)) {
            // UrlUtils decides whether the text is an address; checkUrl's result is what gets
            // loaded.
            bundle.putString("url", UrlUtils.checkUrl(mUrl));
        } else {
            String searchEngine = sp.getString("search_engine", "google");
            Log.i("search", searchEngine + "||" + UrlUtils.getSearchUrl(searchEngine));
            // Non-address text is URI-encoded and appended to the engine's search prefix, e.g.
            // "cat pics" becomes "cat%20pics".
            bundle.putString("url", UrlUtils.getSearchUrl(searchEngine) + Uri.encode(mUrl));
        }
        mListener.onFragmentInteraction(bundle);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context fails here with a
        // RuntimeException before the view is built.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            mCtx = context;
            sp = context.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping both references means closeInputFragment or goUrl called after detach would
        // fail on null.
        mListener = null;
        mCtx = null;
    }

    @Override
    public boolean onBackPressedSupport() {
        closeInputFragment();
        // Returning true consumes back so the activity itself does not handle it; the close
        // request goes through the listener instead.
        return true;
    }

    /**
     * Hides the keyboard, then asks the host to close this fragment through a close_input_url
     * Bundle.
     */
    public void closeInputFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("from", "input_url_fragment");
        bundle.putString("action", "close_input_url");
        InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The null check only guards the keyboard call; the listener is still notified either way.
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEdtUrl.getWindowToken(), 0);
        }
        mListener.onFragmentInteraction(bundle);
    }

    public void setUrl(String url) {
        // null and "about:blank" both show an empty box.
        if (url == null) {
            mEdtUrl.setText("");
        } else {
            if (url.equals("about:blank")) {
                mEdtUrl.setText("");
            } else {
                mEdtUrl.setText(url);
            }
        }
        // The test is on the argument, not the box, so "about:blank" still selects and opens the
        // keyboard on empty text; selecting all lets typing replace the old address.
        if (!TextUtils.isEmpty(url)) {
            mEdtUrl.selectAll();

            InputMethodManager inputManager = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(mEdtUrl, 0);
        }

    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Clearing on hide fires the text watcher, so the history view is back the next time the
        // fragment is shown.
        if (hidden) {
            mEdtUrl.setText("");
        } else {
            mEdtUrl.setFocusable(true);
            mEdtUrl.setFocusableInTouchMode(true);
            mEdtUrl.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(mEdtUrl, 0);

            Log.i("history", "show hidden");
            // Reloaded every time the fragment is shown, so entries added while it was hidden
            // appear newest-first.
            List<InputHistory> latest = LitePal.order("createdat desc").find(InputHistory.class);
            // Refill the list the adapter already holds
            if (historyList != null) {
                historyList.clear();
                historyList.addAll(latest);
            } else {
                historyList = latest;
            }

            mInputHistoryAdapter.notifyDataSetChanged();
            // The bar is only turned on here, never off, matching onViewCreated.
            if (historyList.size() > 0) {
                clearLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows a fixed list of six engines at the given pixel offset from the top-left; picking one
     * updates the icon and saves the engine name.
     */
    private void showSearchEnginesPopupWindow(int xOff, int yOff) {
        if (this.mSearchPopupWindow != null && this.mSearchPopupWindow.isShowing())
            return;

        View contentView = ((LayoutInflater) this.mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.search_engines_popup_window, null, false);
        View parentView = LayoutInflater.from(mCtx).inflate(R.layout.fragment_browser, null);

        this.mSearchPopupWindow = new PopupWindow(contentView, DensityUtils.dip2px(mCtx, 150), ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background plus outside-touchable and focusable lets a tap outside or the back key
        // dismiss the popup.
        this.mSearchPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        this.mSearchPopupWindow.setOutsideTouchable(true);
        this.mSearchPopupWindow.setFocusable(true);
        this.mSearchPopupWindow.showAtLocation(parentView, Gravity.START | Gravity.TOP, xOff, yOff);
        ListView listView = contentView.findViewById(R.id.search_engine_list);

        List<SearchEngineItem> searchEngines = new ArrayList<>();
        searchEngines.add(new SearchEngineItem("Google", R.drawable.google));
        searchEngines.add(new SearchEngineItem("Bing", R.drawable.bing));
        searchEngines.add(new SearchEngineItem("Yahoo", R.drawable.yahoo));
        searchEngines.add(new SearchEngineItem("DuckDuckGo", R.drawable.duckduckgo));
        searchEngines.add(new SearchEngineItem("Baidu", R.drawable.baidu));
        searchEngines.add(new SearchEngineItem("Yandex", R.drawable.yandex));
        listView.setAdapter(new SearchEnginesAdapter(mCtx, searchEngines));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchEngineItem item = searchEngines.get(position);
                imgSearchIcon.setImageResource(item.getIcon());
                SharedPreferences sp = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Saves the display title, e.g. "Yahoo", under pref_key_search_engine; the
                // lowercase lookup in onViewCreated turns it back into the icon name.
                editor.putString(getString(R.string.pref_key_search_engine), item.getTitle());
                editor.apply();
                mSearchPopupWindow.dismiss();
            }
        });

    }

    /**
     * pos is the long-pressed history row; Delete removes it from the database by id and from the
     * shared list, and Copy Link puts its URL on the clipboard.
     */
    private void showDelPopupWindow(int pos, int x, int y) {
        if (this.mDelPopupWindow != null && this.mDelPopupWindow.isShowing())
            return;

        View contentView = ((LayoutInflater) this.mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.delete_popup_window, null, false);
        View parentView = LayoutInflater.from(mCtx).inflate(R.layout.fragment_input_url, null);
        // Fixed at 120 × 100 dp, so the 110 dp used in the long-press flip check roughly covers
        // its height plus a margin.
        this.mDelPopupWindow = new PopupWindow(contentView, DensityUtils.dip2px(mCtx, 120), DensityUtils.dip2px(mCtx, 100));
        this.mDelPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        this.mDelPopupWindow.setOutsideTouchable(true);
        this.mDelPopupWindow.setFocusable(true);

        int offsetY = DensityUtils.dip2px(mCtx, 50);
        // CENTER | TOP centres horizontally, so x shifts the popup from the middle rather than
        // from the left edge.
        this.mDelPopupWindow.showAtLocation(parentView, Gravity.CENTER | Gravity.TOP , x, y + offsetY);
        TextView popupDelete = contentView.findViewById(R.id.popup_delete);
        TextView popupCopyLink = contentView.findViewById(R.id.popup_copy_link);
        popupDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The database row goes first by the entry's id, then the same position leaves the
                // list the adapter shows.
                LitePal.delete(InputHistory.class, historyList.get(pos).getId());
                historyList.remove(pos);
                mInputHistoryAdapter.notifyDataSetChanged();
                mDelPopupWindow.dismiss();
            }
        });
        popupCopyLink.setOnClickListener(view -> {
            InputHistory hist = historyList.get(pos);
            ClipboardManager clipboardManager = (ClipboardManager) mCtx
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            // The URL string is used both as the clip label and as the parsed Uri.
            ClipData clipData = ClipData.newRawUri(hist.getUrl(), Uri.parse(hist.getUrl()));
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(mCtx, getString(R.string.copy_link_success), Toast.LENGTH_SHORT).show();
            this.mDelPopupWindow.dismiss();
        });
    }



}
