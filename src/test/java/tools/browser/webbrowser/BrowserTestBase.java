package tools.browser.webbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
}
