/*
 * Shows a two-column grid with one card per tab in the activity's BrowserFragment list. The cards
 * are kept in the same order as that list, so a card's position is also its tab index. Taps and
 * buttons go to the host as bundles carrying a tab_position, which is -1 for actions not about one
 * tab. A drag moves cards in the adapter and mirrors each move in the activity's list, then finds
 * the current tab again by the fragment that was current when the drag began.
 */
package tools.browser.webbrowser.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.listener.OnItemDragListener;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import tools.browser.webbrowser.MainActivity;
import tools.browser.webbrowser.R;
import tools.browser.webbrowser.adapters.TabAdapter;
import tools.browser.webbrowser.interfaces.OnFragmentInteractionListener;
import tools.browser.webbrowser.models.Tab;

/**
 * One card per open tab with its title and thumbnail. A tap shows that tab; a drag reorders the
 * tabs.
 */
public class TabManageFragment extends SupportFragment {
    private OnFragmentInteractionListener mListener;
    private MainActivity mActivity;
    private RecyclerView tabList;
    private TabAdapter tabAdapter;
    /**
     * Held from drag start to drag end so the current tab can still be found after the indexes
     * shift.
     */
    private BrowserFragment draggedCurrent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_manage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabList = view.findViewById(R.id.tab_manage_list);
        tabList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // -1 marks an action that is not about any one tab.
        view.findViewById(R.id.tab_manage_add).setOnClickListener(v -> sendAction("add_browser_fragment", -1));
        view.findViewById(R.id.tab_manage_clear).setOnClickListener(v -> sendAction("clear_browser_fragment", -1));
        view.findViewById(R.id.tab_manage_back).setOnClickListener(v -> sendAction("close_tab_manage_fragment", -1));
        // One adapter for the screen's life: each adapter adds its own drag handler and span rule
        // to the list.
        tabAdapter = new TabAdapter(new ArrayList<>());
        // The card position is the tab index, since the cards are built in list order.
        tabAdapter.setOnItemClickListener((adapter, v, position) -> sendAction("change_show_browser_fragment", position));
        tabAdapter.getDraggableModule().setDragEnabled(true);
        tabAdapter.getDraggableModule().setOnItemDragListener(new OnItemDragListener() {
            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
                draggedCurrent = mActivity.getCurrentBrowserFragment();
            }

            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
                // The adapter has moved its card; the tab moves the same way in the activity.
                List<BrowserFragment> list = mActivity.getBrowserFragmentList();
                // Mirrors one move. For example, moving from 0 to 2 in [A, B, C] removes A to give
                // [B, C], then inserts it at 2 to give [B, C, A].
                list.add(to, list.remove(from));
            }

            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
                // With B current at index 1, dragging A from 0 to 2 gives [B, C, A], so indexOf
                // finds B at 0 and 0 becomes the current index.
                int current = mActivity.getBrowserFragmentList().indexOf(draggedCurrent);
                mActivity.setCurBrowserIndex(current);
                tabAdapter.setActiveIndex(current);
                // A full refresh, so the current marker is drawn on its new card.
                tabAdapter.notifyDataSetChanged();
            }
        });
        tabList.setAdapter(tabAdapter);
        initCards();
    }

    /**
     * Hands the adapter the activity's tabs, marking the current one.
     */
    private void initCards() {
        // Fresh Tab objects hold the title and thumbnail as they are at this call.
        List<Tab> tabs = new ArrayList<>();
        for (BrowserFragment b : mActivity.getBrowserFragmentList()) {
            Tab tab = new Tab();
            tab.setTitle(b.getPageTitle());
            tab.setThumbnail(b.getThumbnail());
            tabs.add(tab);
        }
        // Set before setList, so the refresh that setList starts draws the marker on the current
        // card.
        tabAdapter.setActiveIndex(mActivity.getCurBrowserIndex());
        tabAdapter.setList(tabs);
    }

    private void sendAction(String action, int position) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "tab_manage_fragment");
        bundle.putString("action", action);
        // Always present, so the host can read it for every action.
        bundle.putInt("tab_position", position);
        mListener.onFragmentInteraction(bundle);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The tabs may have changed while this screen was hidden.
        if (!hidden)
            initCards();
    }

    @Override
    public boolean onBackPressedSupport() {
        sendAction("close_tab_manage_fragment", -1);
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            // The cast throws if the host implements the listener but is not MainActivity.
            mActivity = (MainActivity) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Both are cleared so the fragment keeps no reference to the activity after detach.
        mActivity = null;
    }
}
