/*
 * Dialog that edits an existing bookmark's name and URL. newInstance packs the title and the
 * Bookmark into arguments, onCreate reads them back, and onViewCreated fills the fields. On
 * confirm, both fields must be non-empty. Text that UrlUtils recognises as a URL is normalised by
 * checkUrl, and any other text becomes a search URL for the engine saved in preferences. When a
 * bookmark was passed, it is updated and saved, and the fragment tagged "history_bookmark" is
 * taken out of selection mode.
 */
package tools.browser.webbrowser.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import tools.browser.webbrowser.R;
import tools.browser.webbrowser.models.Bookmark;
import tools.browser.webbrowser.utils.UrlUtils;

public class EditBookmark extends DialogFragment implements View.OnClickListener {
    private static final String ARG_TITLE = "dialog_title";
    private static final String ARG_SITE = "data";
    private String mTitle;
    private Bookmark bookmark;
    private Context mCtx;
    private TextInputEditText edtName, edtUrl;
    private TextView confirm, close;
    private TextView txtTitle;
    private TextInputLayout nameLayout, urlLayout;

    public EditBookmark() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title    Dialog title.
     * @param site     Bookmark to edit.
     * @return A new instance of fragment EditBookmark.
     */
    public static EditBookmark newInstance(String title, Bookmark site) {
        EditBookmark fragment = new EditBookmark();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        // Stored as Serializable, so onCreate gets a deserialised Bookmark rather than the
        // caller's object.
        args.putSerializable(ARG_SITE, site);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            bookmark = (Bookmark) getArguments().getSerializable(ARG_SITE);
        }
        // No frame around the dialog, with MiddleDialogStyle as the theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MiddleDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_bookmark, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtTitle = view.findViewById(R.id.edit_bookmark_title);
        txtTitle.setText(mTitle);
        close = view.findViewById(R.id.close_dialog);
        confirm = view.findViewById(R.id.confirm);
        edtName = view.findViewById(R.id.edt_site_name);
        edtUrl = view.findViewById(R.id.edt_site_url);
        nameLayout = view.findViewById(R.id.edt_name_layout);
        urlLayout = view.findViewById(R.id.edt_url_layout);
        // Without a bookmark argument the fields start empty.
        if (bookmark != null) {
            edtName.setText(bookmark.getTitle());
            edtUrl.setText(bookmark.getUrl());
        }
        close.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_dialog:
                dismiss();
                break;
            case R.id.confirm:
                // Each field is checked on its own so both error messages can show at once.
                if (TextUtils.isEmpty(edtName.getText().toString())) {
                    nameLayout.setError(getString(R.string.name_required));
                    nameLayout.setErrorEnabled(true);
                } else {
                    nameLayout.setErrorEnabled(false);
                }
                if (TextUtils.isEmpty(edtUrl.getText().toString())) {
                    urlLayout.setError(getString(R.string.url_required));
                    urlLayout.setErrorEnabled(true);
                } else {
                    urlLayout.setErrorEnabled(false);
                }
                // Checked again here because the dialog must stay open, without saving, when
                // either field is empty.
                if (TextUtils.isEmpty(edtName.getText().toString()) || TextUtils.isEmpty(edtUrl.getText().toString())) {
                    Toast.makeText(mCtx, "Name and Url is required", Toast.LENGTH_SHORT).show();
                } else {
                    String url = edtUrl.getText().toString();
                    if (UrlUtils.isUrl(url)) {
                        url = UrlUtils.checkUrl(url);
                    } else {
                        // The engine key is read from the app's private preference file and
                        // defaults to "google" when unset.
                        SharedPreferences defaultPrefs = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
                        String searchEngine = defaultPrefs.getString(getString(R.string.pref_key_search_engine), "google");
                        // Uri.encode escapes the typed text, so "cats and dogs" is appended as
                        // "cats%20and%20dogs".
                        url = UrlUtils.getSearchUrl(searchEngine) + Uri.encode(url);
                    }
                    if (bookmark != null) {
                        bookmark.setTitle(edtName.getText().toString());
                        bookmark.setUrl(url);
                        bookmark.save();
                        // Looks up the history and bookmark screen by its tag so it can leave
                        // selection mode after the edit.
                        BookmarkHistoryFragment fragment = (BookmarkHistoryFragment) getActivity().getSupportFragmentManager().findFragmentByTag("history_bookmark");
                        if (fragment != null) {
                            fragment.closeChoose();
                        }
                    }
                    // Reached only when both fields are filled, and it runs whether or not a
                    // bookmark was passed.
                    dismiss();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the toast and the preference lookup in onClick, and cleared again in onDetach.
        mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCtx = null;
    }
}
