package tools.browser.webbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import tools.browser.webbrowser.fragments.BrowserFragment;

/**
 * Starts the app as the launcher does (its Application, then MainActivity) and plays the host's
 * part: it runs the main looper and delivers the WebView's page events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrowserTestBase {
    /** The SDK's requests go to this machine, where nothing listens, unless a test serves them. */
    protected static final String NO_SERVER = "http://127.0.0.1:1";

    static {
        System.setProperty("bratelio.server", NO_SERVER);
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected BrowserFragment tab() {
        return activity.getCurrentBrowserFragment();
    }

    /** A view of the current tab. */
    protected <T extends View> T tabView(int id) {
        return tab().getView().findViewById(id);
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected WebView webView() {
        return tab().getAgentWeb().getWebCreator().getWebView();
    }

    /** The host's part of a page load: started, title received, finished. */
    protected void pageLoaded(String url, String title) {
        WebView webView = webView();
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        shadow.getWebChromeClient().onReceivedTitle(webView, title);
        shadow.getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    /** The host's part of a navigation: the page enters the WebView's history, then its events. */
    protected void load(String url, String title) {
        shadowOf(webView()).pushEntryToHistory(url);
        pageLoaded(url, title);
    }

    protected void open(String url, String title) {
        tab().goUrl(url, false);
        load(url, title);
    }

    protected SharedPreferences prefs() {
        return activity.getSharedPreferences(activity.getString(R.string.pref_file_name), 0);
    }

    /** Opens the bottom menu and taps its entries by position (8 = toolbox, then its entries). */
    protected void menu(int... positions) {
        click(tabView(R.id.rl_bt_list));
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        GridView grid = menu.getDialog().findViewById(R.id.bt_menu_grid);
        for (int pos : positions) {
            grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
            idle();
        }
    }

    /** The bound row at one position shown again at another, as the list does when it recycles rows. */
    @SuppressWarnings("unchecked")
    protected static void rebind(RecyclerView list, int from, int to) {
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).onBindViewHolder(list.findViewHolderForAdapterPosition(from), to);
        idle();
    }

    protected static int iconOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    protected static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
