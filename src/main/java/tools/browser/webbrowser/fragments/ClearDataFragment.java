/*
 * Presents three clear-data options as a checkable list and deletes the checked kinds of data when
 * the clear button is tapped. onViewCreated builds checkItems in a fixed order, a tap on a row
 * flips that item's flag, and clear() reads the items back by position, so the list and clear()
 * must agree on indexes. Closing, by the top bar back button or the system back, reaches the host
 * activity as a bundle through OnFragmentInteractionListener, which onAttach requires the activity
 * to implement.
 */
package tools.browser.webbrowser.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import me.yokeyword.fragmentation.SupportFragment;

import org.litepal.LitePal;

import tools.browser.webbrowser.R;
import tools.browser.webbrowser.adapters.CheckListAdapter;
import tools.browser.webbrowser.interfaces.OnFragmentInteractionListener;
import tools.browser.webbrowser.models.CheckItem;
import tools.browser.webbrowser.models.History;
import tools.browser.webbrowser.models.InputHistory;

/**
 * A checked list of what can be cleared: browsing history, typed history, and cookies and cache.
 */
public class ClearDataFragment extends SupportFragment {
    private OnFragmentInteractionListener mListener;
    /**
     * Shared by the row click handler and clear(); it stays null until onViewCreated runs, so
     * neither can be used before the view exists.
     */
    private ArrayList<CheckItem> checkItems;

    public static ClearDataFragment newInstance() {
        return new ClearDataFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clear_data, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.common_topbar_back).setOnClickListener(v -> close());

        // The order is the contract with clear(): 0 history, 1 typed history, 2 cookies and cache.
        checkItems = new ArrayList<>();
        // The two history items start checked and cookies and cache start unchecked, so a plain
        // tap on the clear button removes both histories only.
        checkItems.add(new CheckItem(getString(R.string.clear_history), true));
        checkItems.add(new CheckItem(getString(R.string.clear_input_history), true));
        checkItems.add(new CheckItem(getString(R.string.clear_cookies_cache), false));
        CheckListAdapter adapter = new CheckListAdapter(getContext(), checkItems);
        ListView listView = view.findViewById(R.id.clear_data_list);
        listView.setAdapter(adapter);
        // The adapter does not wire its checkbox back, so a tap on the row toggles the item.
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            CheckItem item = checkItems.get(position);
            // Only the model item changes here; notifyDataSetChanged redraws the rows so each
            // checkbox shows its item's new state.
            item.setChecked(!item.isChecked());
            adapter.notifyDataSetChanged();
        });
        view.findViewById(R.id.clear_data_btn).setOnClickListener(v -> clear());
    }

    private void clear() {
        // Each kind is checked on its own. With nothing checked nothing is deleted, but the
        // success toast below still shows.
        if (checkItems.get(0).isChecked())
            LitePal.deleteAll(History.class);
        if (checkItems.get(1).isChecked())
            LitePal.deleteAll(InputHistory.class);
        if (checkItems.get(2).isChecked()) {
            // The null callback means no result of the removal is reported back.
            CookieManager.getInstance().removeAllCookies(null);
            // The cache is shared by every WebView of the app.
            new WebView(getContext()).clearCache(true);
        }
        Toast.makeText(getContext(), getString(R.string.clear_data_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * The host tells this screen's bundles apart by the "from" and "action" values. mListener is
     * set in onAttach and is null after onDetach.
     */
    private void close() {
        Bundle bundle = new Bundle();
        bundle.putString("from", "clear_data_fragment");
        bundle.putString("action", "close_clear_data_fragment");
        mListener.onFragmentInteraction(bundle);
    }

    @Override
    public boolean onBackPressedSupport() {
        // Returning true marks the back press as handled, so the host closes the screen through
        // the bundle instead of the default pop.
        close();
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener fails here, at attach time, rather than later at the first
        // close.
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
        mListener = null;
    }
}
