/*
 * Dialog that adds a home page shortcut or edits the given one. The shortcut comes in the
 * arguments as a Serializable, and a null one means add mode, which also chooses the title.
 * confirm checks that both fields are filled, turns the URL text into a URL or a search URL, hands
 * the result to MainActivity's addShortcut or updateShortcut, and then dismisses.
 */
package tools.browser.webbrowser.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import tools.browser.webbrowser.MainActivity;
import tools.browser.webbrowser.R;
import tools.browser.webbrowser.models.Shortcut;
import tools.browser.webbrowser.utils.UrlUtils;

/**
 * Dialog that adds a home page shortcut, or edits the one it is given.
 */
public class ShortcutFragment extends DialogFragment {
    private static final String ARG_SHORTCUT = "shortcut";

    /**
     * Null in add mode. In edit mode its fields are overwritten by confirm before it goes to
     * updateShortcut.
     */
    private Shortcut shortcut;
    private TextInputEditText edtName, edtUrl;
    private TextInputLayout nameLayout, urlLayout;

    public static ShortcutFragment newInstance(Shortcut shortcut) {
        ShortcutFragment fragment = new ShortcutFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SHORTCUT, shortcut);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Missing arguments leave shortcut null, so the dialog opens in add mode.
            shortcut = (Shortcut) getArguments().getSerializable(ARG_SHORTCUT);
        }
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MiddleDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bookmark editor's layout is reused, so its ids carry bookmark and site names.
        return inflater.inflate(R.layout.fragment_edit_bookmark, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView txtTitle = view.findViewById(R.id.edit_bookmark_title);
        txtTitle.setText(shortcut == null ? R.string.add_shortcut : R.string.edit_shortcut);
        edtName = view.findViewById(R.id.edt_site_name);
        edtUrl = view.findViewById(R.id.edt_site_url);
        nameLayout = view.findViewById(R.id.edt_name_layout);
        urlLayout = view.findViewById(R.id.edt_url_layout);
        if (shortcut != null) {
            // Edit mode starts from the stored title and URL.
            edtName.setText(shortcut.getTitle());
            edtUrl.setText(shortcut.getUrl());
        }
        view.findViewById(R.id.close_dialog).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.confirm).setOnClickListener(v -> confirm());
    }

    private void confirm() {
        String name = edtName.getText().toString();
        String url = edtUrl.getText().toString();
        // Each field gets its own error, so both can show at once; disabling the error on a filled
        // field also removes the space kept for the error text.
        nameLayout.setError(TextUtils.isEmpty(name) ? getString(R.string.name_required) : null);
        nameLayout.setErrorEnabled(TextUtils.isEmpty(name));
        urlLayout.setError(TextUtils.isEmpty(url) ? getString(R.string.url_required) : null);
        urlLayout.setErrorEnabled(TextUtils.isEmpty(url));
        // With either field empty the dialog stays open with its errors shown.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(url))
            return;
        // The URL rule of the bookmark editor: a URL is normalised, other text becomes a search.
        if (UrlUtils.isUrl(url)) {
            url = UrlUtils.checkUrl(url);
        } else {
            // The engine name comes from the browser preferences, "google" when unset. For
            // example, "cat pics" becomes the engine's search prefix followed by "cat%20pics",
            // since Uri.encode turns a space into %20.
            String searchEngine = requireContext().getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE)
                    .getString(getString(R.string.pref_key_search_engine), "google");
            url = UrlUtils.getSearchUrl(searchEngine) + Uri.encode(url);
        }
        MainActivity activity = (MainActivity) requireActivity();
        // The mode chosen in onCreate decides between creating a new shortcut and updating the
        // given one.
        if (shortcut == null) {
            Shortcut added = new Shortcut();
            added.setTitle(name);
            added.setUrl(url);
            activity.addShortcut(added);
        } else {
            shortcut.setTitle(name);
            shortcut.setUrl(url);
            activity.updateShortcut(shortcut);
        }
        // Reached only after the shortcut has been handed to the activity.
        dismiss();
    }
}
