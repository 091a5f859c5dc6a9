/*
 * Settings screen that binds three switches to boolean keys in the app's preference file and sends
 * actions to the host activity as bundles marked "from" "settings_fragment". onAttach checks the
 * listener and opens sp, and the fragment lifecycle runs it before onViewCreated, which reads sp
 * through bindSwitch. The back button, the system back and the clear-data entry each only send an
 * action; the host decides what happens.
 */
package tools.browser.webbrowser.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import me.yokeyword.fragmentation.SupportFragment;

import tools.browser.webbrowser.R;
import tools.browser.webbrowser.interfaces.OnFragmentInteractionListener;

/**
 * Switches for restoring tabs, ad blocking and pictures, and the entry to clear browsing data.
 */
public class SettingsFragment extends SupportFragment {
    private OnFragmentInteractionListener mListener;
    /**
     * Opened in onAttach from the file named by a string resource; each key also comes from a
     * string resource.
     */
    private SharedPreferences sp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.common_topbar_back).setOnClickListener(v -> sendAction("close_settings_fragment"));
        bindSwitch(view.findViewById(R.id.settings_restore_tabs), R.string.pref_key_restore_tabs, false, null);
        // Ad blocking is on unless it was switched off, as the browser reads it.
        bindSwitch(view.findViewById(R.id.settings_ad_block), R.string.pref_key_ad_block, true, null);
        // Only this switch sends an action, "upgrade_browser_setting", after its value is stored;
        // the other two switches are only stored.
        bindSwitch(view.findViewById(R.id.settings_no_picture), R.string.pref_key_no_picture, false, "upgrade_browser_setting");
        view.findViewById(R.id.settings_clear_data).setOnClickListener(v -> sendAction("show_clear_data_fragment"));
    }

    /**
     * Shows the stored value and stores every change; a non-null action is sent after the change.
     */
    private void bindSwitch(SwitchCompat switchView, int keyRes, boolean defValue, String action) {
        String key = getString(keyRes);
        // The stored value is shown before the listener is set, so showing it neither writes it
        // back nor sends an action.
        switchView.setChecked(sp.getBoolean(key, defValue));
        switchView.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            // apply() writes to disk in the background, while the new value is readable at once
            // through this SharedPreferences.
            sp.edit().putBoolean(key, isChecked).apply();
            if (action != null)
                sendAction(action);
        });
    }

    private void sendAction(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "settings_fragment");
        bundle.putString("action", action);
        mListener.onFragmentInteraction(bundle);
    }

    @Override
    public boolean onBackPressedSupport() {
        // Same action as the top bar back button; returning true stops the default pop.
        sendAction("close_settings_fragment");
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener fails here, before sp is opened.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            sp = context.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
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
