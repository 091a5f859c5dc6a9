/*
 * Shows a two-page tabbed screen, history first and bookmarks second, inside a ViewPager, with a
 * back button. The host activity must implement OnFragmentInteractionListener, and every request
 * to it is a Bundle with "from" and "action" keys. The editing flag is set through changeStatus
 * and cleared by closeChoose. While it is set, the back button and the system back press leave
 * selection mode; otherwise they ask the host to close the screen. Between onStart and onStop the
 * fragment is registered on the default EventBus, and each CheckItemMessage rewrites the toolbar
 * title with the selected count.
 */
package tools.browser.webbrowser.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tools.browser.webbrowser.R;
import tools.browser.webbrowser.interfaces.OnFragmentInteractionListener;
import tools.browser.webbrowser.models.CheckItemMessage;
import tools.browser.webbrowser.utils.Utils;

public class BookmarkHistoryFragment extends SupportFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Set in onAttach and cleared in onDetach, so requests can only be sent while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener mListener;

    private BookmarkPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * tabIndicators and tabFragments are parallel lists: index i gives both the tab title and its
     * page, and getCount uses only the title list, so both lists must keep the same length and
     * order.
     */
    private List<String> tabIndicators;
    private List<Fragment> tabFragments;
    private HistoryFragment historyFragment;
    private BookmarkFragment bookmarkFragment;
    private Context mCtx;
    private LinearLayout topBarLayout;
    private RelativeLayout rlBack;
    private ImageView imgBack;
    private TextView toolbarTitle;
    /**
     * When true, both back paths call closeChoose instead of sending close_bookmark.
     */
    private boolean editing=false;

    public BookmarkHistoryFragment() {
    }

    public static BookmarkHistoryFragment newInstance() {
        BookmarkHistoryFragment fragment = new BookmarkHistoryFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCtx = context;
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException, so mListener is never null while attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCtx = null;
        mListener = null;
        bookmarkFragment = null;
        historyFragment = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.i("bookmark", "bookmarkhistory paused");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("bookmark", "bookmarkhistory destroy");
        // Empties the page list built in initContent; the page fields are dropped here and again
        // in onDetach.
        tabFragments.clear();
        historyFragment = null;
        bookmarkFragment = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("bookmark", "bookmarkhistory resume");

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i("bookmark", "setUserVisibleHint" + this.toString() + ";" + "   isVisibleToUser:" + isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i("bookmark", "hidden=" + hidden);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so title updates arrive only while the fragment is
        // started.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_bookmark_history, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabLayout = view.findViewById(R.id.bookmark_tab);
        viewPager = view.findViewById(R.id.bookmark_viewpager);
        toolbarTitle=view.findViewById(R.id.common_toolbar_title);
        imgBack=view.findViewById(R.id.common_img_back);
        // initContent must run before initTab, because setupWithViewPager builds the tabs from the
        // adapter's page titles. Both calls read mCtx, which onAttach set earlier in the
        // lifecycle.
        initContent();
        initTab();

        rlBack=view.findViewById(R.id.common_topbar_back);
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain close request carries no "url" key, unlike the one from clickBookmark.
                if(editing){
                    closeChoose();
                }else{
                    Bundle bundle = new Bundle();
                    bundle.putString("from", "bookmark_history_fragment");
                    bundle.putString("action", "close_bookmark");
                    mListener.onFragmentInteraction(bundle);
                }
            }
        });

        // Sets the starting arrow for the current theme; changeStatus swaps it later.
        imgBack.setImageResource(Utils.isNightMode(mCtx) ? R.drawable.ic_left_arrow_white : R.drawable.ic_left_arrow);
    }

    /**
     * Stores the flag and swaps the back icon. Entering edit mode shows a close icon (ic_close at
     * night, ic_close_black by day); leaving it restores the white or dark left arrow.
     */
    public void changeStatus(boolean isEditing){
        editing=isEditing;
        if(isEditing){
            if(Utils.isNightMode(mCtx)){
                imgBack.setImageResource(R.drawable.ic_close);
            }else{
                imgBack.setImageResource(R.drawable.ic_close_black);
            }
        }else{
            if(Utils.isNightMode(mCtx)){
                imgBack.setImageResource(R.drawable.ic_left_arrow_white);
            }else{
                imgBack.setImageResource(R.drawable.ic_left_arrow);
            }
        }
    }
    /**
     * Sends the same close_bookmark action as the back button but adds "url", so the host can tell
     * "close and open this address" apart from a plain close by whether that key is present.
     */
    public void clickBookmark(String url){
        Bundle bundle = new Bundle();
        bundle.putString("from", "bookmark_history_fragment");
        bundle.putString("action", "close_bookmark");
        bundle.putString("url",url);
        mListener.onFragmentInteraction(bundle);
    }
    private void initTab() {
        // Tab text is grey when unselected and white (night) or black (day) when selected; the
        // indicator is white in both modes.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        if (Utils.isNightMode(mCtx)) {
            tabLayout.setTabTextColors(ContextCompat.getColor(mCtx, R.color.tab_unactive), ContextCompat.getColor(mCtx, R.color.white));
        } else {
            tabLayout.setTabTextColors(ContextCompat.getColor(mCtx, R.color.tab_unactive), ContextCompat.getColor(mCtx, R.color.black));
        }
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(mCtx, R.color.white));
        ViewCompat.setElevation(tabLayout, 10);
        tabLayout.setupWithViewPager(viewPager);
    }


    private void initContent() {
        Log.i("bookmark", "init content");
        tabIndicators = new ArrayList<>();
        tabIndicators.add(mCtx.getString(R.string.history));
        tabIndicators.add(mCtx.getString(R.string.bookmark));

        tabFragments = new ArrayList<>();
        // Insertion order fixes the tab order: position 0 is history and position 1 is bookmarks,
        // matching tabIndicators.
        historyFragment = HistoryFragment.newInstance("history");
        tabFragments.add(historyFragment);
        bookmarkFragment = BookmarkFragment.newInstance("bookmark");
        tabFragments.add(bookmarkFragment);

        // The pages belong to this fragment, so they go with it when the screen closes.
        pagerAdapter = new BookmarkPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
    }

   /**
    * Tells both pages to leave selection, then clears editing and restores the arrow icon. Both
    * page fields must still be set, and they are set only between initContent and onDetach or
    * onDestroy.
    */
   public void closeChoose(){
        historyFragment.closeChoose();
        bookmarkFragment.closeChoose();
        changeStatus(false);
   }
    @Override
    public boolean onBackPressedSupport() {
        if(editing){
            closeChoose();
        }else{
        Bundle bundle = new Bundle();
        bundle.putString("from", "bookmark_history_fragment");
        bundle.putString("action", "close_bookmark");
        mListener.onFragmentInteraction(bundle);
        }
        // Returns true in both branches, so this fragment always consumes the back press.
        return true;
    }

    public class BookmarkPagerAdapter extends FragmentStatePagerAdapter {

        public BookmarkPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Returns the instances already built in initContent rather than creating new ones, so
            // the fields and the pager pages are the same objects.
            return tabFragments.get(position);
        }

        @Override
        public int getCount() {
            return tabIndicators.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return tabIndicators.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the ViewPager that every page has changed on each
            // notifyDataSetChanged, so all pages are rebuilt rather than kept.
            return POSITION_NONE;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CheckItemMessage message) {
        // The title view exists only after onViewCreated. For example, a number of 3 formats
        // selected_num with 3, and 0 or a negative number shows selected_none.
        if(toolbarTitle!=null){
            if(message.getNumber()>0){
                toolbarTitle.setText(getString(R.string.selected_num,message.getNumber()));
            }else{
                toolbarTitle.setText(getString(R.string.selected_none));
            }
        }
    }
}
