/*
 * Asks the user to confirm a download. newInstance packs the name, size, URL and MIME type into
 * the arguments, so they survive the dialog being recreated, and onViewCreated reads them back to
 * fill the texts and wire the buttons. Confirming asks for storage write permission through
 * AndPermission and, once it is granted, hands the file to the current browser tab of
 * MainActivity.
 */
package tools.browser.webbrowser.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.yanzhenjie.permission.AndPermission;

import tools.browser.webbrowser.MainActivity;
import tools.browser.webbrowser.R;
import tools.browser.webbrowser.utils.Utils;

/**
 * Asks before a page's download starts, showing the file's name and size.
 */
public class DownloadConfirmDialog extends DialogFragment {
    private static final String ARG_NAME = "name";
    private static final String ARG_SIZE = "size";
    private static final String ARG_URL = "url";
    private static final String ARG_MIME = "mime";

    public static DownloadConfirmDialog newInstance(String fileName, long size, String url, String mimeType) {
        DownloadConfirmDialog fragment = new DownloadConfirmDialog();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, fileName);
        args.putLong(ARG_SIZE, size);
        args.putString(ARG_URL, url);
        args.putString(ARG_MIME, mimeType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame, so the look comes from the layout and MiddleDialogStyle.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MiddleDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_download_confirm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        String name = args.getString(ARG_NAME);
        // Any size of 0 or less shows the unknown-size text below instead of a printed size.
        long size = args.getLong(ARG_SIZE);
        ((TextView) view.findViewById(R.id.dl_confirm_name)).setText(name);
        // A size of 0 means the server did not tell it.
        ((TextView) view.findViewById(R.id.dl_confirm_size)).setText(size > 0 ? Utils.getPrintSize(size) : getString(R.string.dl_unknown_size));
        view.findViewById(R.id.dl_confirm_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.dl_confirm_download).setOnClickListener(v -> {
            // Taken before dismiss runs, because the grant callback can come after the dialog is
            // gone, when requireContext and requireActivity would throw.
            Context context = requireContext();
            MainActivity activity = (MainActivity) requireActivity();
            // There is no denied handler, so a refusal ends with no download and no message.
            AndPermission.with(context).runtime().permission("android.permission.WRITE_EXTERNAL_STORAGE").onGranted(permissions -> {
                activity.getCurrentBrowserFragment().downloadFile(name, args.getString(ARG_URL), args.getString(ARG_MIME), size);
                Toast.makeText(context, context.getString(R.string.dl_start), Toast.LENGTH_SHORT).show();
            }).start();
            // Runs as soon as the request starts, without waiting for the grant.
            dismiss();
        });
    }
}
