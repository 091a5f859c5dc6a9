/*
 * Drives the whole browser under Robolectric through MainActivity's views and the WebView's client
 * callbacks, then checks the screen, the preferences and the LitePal tables. Each test starts with
 * launch from BrowserTestBase and opens pages with open or load, so the WebView's history and page
 * events line up. Menu entries are tapped by grid position. The browsing group covers typing,
 * navigation buttons, find in page, full screen, night, incognito, desktop mode and share; the
 * rules group covers history after errors, ad blocking and the back key. Helpers at the end build
 * fake requests and errors and record engine calls.
 */
package tools.browser.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tools.browser.webbrowser.models.History;
import tools.browser.webbrowser.models.InputHistory;
import tools.browser.webbrowser.models.Tab;

public class BrowsingTest extends BrowserTestBase {

    // ---- browsing ----

    @Test
    public void typedPageOpensInTheTabWithTitleTabRowHistoryAndInputHistory() {
        launch();
        // Tapping the hint opens the address input in the activity, where the URL is typed and
        // submitted.
        click(tabView(R.id.input_hint));
        ((EditText) activity.findViewById(R.id.edt_url)).setText("example.com/news");
        click(activity.findViewById(R.id.ll_search));
        assertEquals("http://example.com/news", shadowOf(webView()).getLastLoadedUrl());
        // load adds the page to the WebView history and fires its started, title and finished
        // events, which write the title, the tab row and both history tables.
        load("http://example.com/news", "News");

        assertEquals("News", ((TextView) tabView(R.id.txt_page_title)).getText().toString());
        Tab row = LitePal.find(Tab.class, tab().getTabId());
        assertEquals("News", row.getTitle());
        assertEquals("http://example.com/news", row.getUrl());
        List<History> history = LitePal.findAll(History.class);
        assertEquals(1, history.size());
        assertEquals("News", history.get(0).getTitle());
        List<InputHistory> typed = LitePal.findAll(InputHistory.class);
        assertEquals(1, typed.size());
        assertEquals("http://example.com", typed.get(0).getUrl());

        // a reload updates the last entry instead of adding one
        click(tabView(R.id.browser_refresh));
        // pageLoaded fires the events without pushing a new history entry, which is what a reload
        // of the same URL looks like.
        pageLoaded("http://example.com/news", "News today");
        history = LitePal.findAll(History.class);
        assertEquals(1, history.size());
        assertEquals("News today", history.get(0).getTitle());
    }

    @Test
    public void backForwardRefreshAndHomeButtons() {
        launch();
        click(tabView(R.id.rl_bt_back)); // a fresh tab has no page to go back from
        assertEquals(View.VISIBLE, tabView(R.id.home_layout).getVisibility());
        open("https://a.example/", "A");
        open("https://b.example/", "B");
        // With two pages opened, back is enabled and forward disabled, read off the icon
        // resources.
        assertEquals(R.drawable.ic_back, iconOf(tabView(R.id.img_bt_back)));
        assertEquals(R.drawable.ic_forward_disabled, iconOf(tabView(R.id.img_bt_forward)));

        // Going back must enable forward, since b.example is now ahead in the history.
        click(tabView(R.id.rl_bt_back));
        assertEquals("https://a.example/", webView().getUrl());
        assertEquals(R.drawable.ic_forward, iconOf(tabView(R.id.img_bt_forward)));
        click(tabView(R.id.rl_bt_forward));
        assertEquals("https://b.example/", webView().getUrl());
        click(tabView(R.id.browser_refresh));
        // ShadowWebView counts reload calls; exactly one means the refresh button called reload
        // once.
        assertEquals(1, shadowOf(webView()).getReloadInvocations());

        // Home shows the home layout and rewrites the tab row to the title Home with an empty URL.
        click(tabView(R.id.rl_bt_home));
        assertEquals(View.VISIBLE, tabView(R.id.home_layout).getVisibility());
        Tab row = LitePal.find(Tab.class, tab().getTabId());
        assertEquals("Home", row.getTitle());
        assertEquals("", row.getUrl());
    }

    @Test
    public void findInPageSearchesStepsAndCloses() {
        launch();
        open("https://news.example/", "News");
        // The recorder must be installed before the find bar is used so its engine calls are
        // captured.
        List<String> engine = recordEngine();
        // Entry 8 opens the toolbox and its entry 2 is find in page; the find bar replaces the top
        // bar.
        menu(8, 2);
        assertEquals(View.VISIBLE, tabView(R.id.find_on_page_layout).getVisibility());
        assertEquals(View.GONE, tabView(R.id.browser_top_bar_layout).getVisibility());

        ((EditText) tabView(R.id.edt_find)).setText("word");
        click(tabView(R.id.rl_find_on_page_next));
        click(tabView(R.id.rl_find_on_page_prev));
        // containsAll ignores call order and unrelated calls; findNext[true] comes from the next
        // button, findNext[false] from the previous one.
        assertTrue(engine.toString(), engine.containsAll(Arrays.asList(
                "findAllAsync[word]", "findNext[true]", "findNext[false]")));

        // Closing must restore the top bar, empty the field and clear the engine's highlighted
        // matches.
        click(tabView(R.id.close_find_on_page));
        assertEquals(View.GONE, tabView(R.id.find_on_page_layout).getVisibility());
        assertEquals(View.VISIBLE, tabView(R.id.browser_top_bar_layout).getVisibility());
        assertEquals("", ((EditText) tabView(R.id.edt_find)).getText().toString());
        assertTrue(engine.contains("clearMatches"));
    }

    @Test
    public void fullScreenHidesTheBarsAndTheFloatingButtonBringsThemBack() {
        launch();
        open("https://news.example/", "News");
        // Entry 7 toggles full screen: both bars hide and a floating button appears as the only
        // way back.
        menu(7);
        assertEquals(View.GONE, tabView(R.id.bottom_bar).getVisibility());
        assertEquals(View.GONE, tabView(R.id.appbar).getVisibility());
        assertEquals(View.VISIBLE, tabView(R.id.float_full).getVisibility());

        click(tabView(R.id.float_full));
        assertEquals(View.VISIBLE, tabView(R.id.bottom_bar).getVisibility());
        assertEquals(View.VISIBLE, tabView(R.id.appbar).getVisibility());
        assertEquals(View.GONE, tabView(R.id.float_full).getVisibility());
    }

    @Test
    public void nightModeFlipsSettingStatusBarIconsAndInjectsTheNightCss() {
        launch();
        open("https://a.example/", "A");
        open("https://b.example/", "B");
        // Entry 4 toggles night mode; the pref, status bar color, navigation icons, page style and
        // home colors must all change together.
        menu(4);
        assertTrue(prefs().getBoolean("night_mode", false));
        assertEquals(activity.getColor(R.color.main_bg_night), activity.getWindow().getStatusBarColor());
        assertEquals(R.drawable.ic_back_night, iconOf(tabView(R.id.img_bt_back)));
        assertEquals(R.drawable.ic_forward_disabled_night, iconOf(tabView(R.id.img_bt_forward)));
        // The night style is injected as a loaded URL, so the last loaded URL contains the style
        // element's id.
        assertTrue(shadowOf(webView()).getLastLoadedUrl().contains("style.id='__night'"));
        assertHomeColors(R.color.main_bg_night, R.color.main_text_night);

        // every new page gets the night style as it starts
        tab().goUrl("https://c.example/", false);
        // Only onPageStarted is fired here, showing the style goes in as a page starts, before it
        // finishes.
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), "https://c.example/", null);
        assertTrue(shadowOf(webView()).getLastLoadedUrl().contains("style.id='__night'"));

        menu(4);
        assertFalse(prefs().getBoolean("night_mode", true));
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(R.drawable.ic_back, iconOf(tabView(R.id.img_bt_back)));
        // Switching off removes the style through evaluateJavascript, not through a loaded URL.
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("__night.remove()"));
        assertHomeColors(R.color.main_bg, R.color.main_text);
    }

    /** The home page's background and its bottom bar's Menu label, as the skin left them. */
    private void assertHomeColors(int background, int text) {
        // The home background must be a ColorDrawable; any other drawable makes this cast fail.
        assertEquals(activity.getColor(background), ((ColorDrawable) tabView(R.id.home_layout).getBackground()).getColor());
        // The Menu label is taken to be the second child of the bottom bar's list item.
        TextView menuLabel = (TextView) ((ViewGroup) tabView(R.id.rl_bt_list)).getChildAt(1);
        assertEquals(activity.getColor(text), menuLabel.getCurrentTextColor());
    }

    @Test
    public void incognitoFlipsSettingToastsChangesTabIconAndRecordsNoHistory() {
        launch();
        // Entry 5 toggles incognito and reports the new state in a toast.
        menu(5);
        assertTrue(prefs().getBoolean("incognito_mode", false));
        assertEquals("Incognito mode on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_incognito_tabs, iconOf(tabView(R.id.img_bt_tabs)));

        // Even with goUrl's flag set and a full page load, both history tables must stay empty
        // while incognito is on.
        tab().goUrl("https://secret.example/", true);
        load("https://secret.example/", "Secret");
        assertEquals(0, LitePal.findAll(History.class).size());
        assertEquals(0, LitePal.findAll(InputHistory.class).size());

        menu(5);
        assertFalse(prefs().getBoolean("incognito_mode", true));
        assertEquals("Incognito mode off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_tabs, iconOf(tabView(R.id.img_bt_tabs)));
    }

    @Test
    public void desktopModeSwitchesTheUserAgentOfEveryTabAndReloadsTheCurrentOne() {
        launch();
        open("https://a.example/", "A");
        // The first tab's WebView is kept so it can be checked after another tab becomes current.
        WebView first = webView();
        click(tabView(R.id.fl_bt_tabs));
        // The tabs button, then the tab manager's add button, creates a new tab that becomes the
        // current one.
        click(activity.findViewById(R.id.tab_manage_add));
        open("https://b.example/", "B");
        WebView second = webView();

        menu(6);
        assertTrue(prefs().getBoolean("desktop", false));
        assertTrue(first.getSettings().getUserAgentString().contains("Macintosh"));
        assertTrue(second.getSettings().getUserAgentString().contains("Macintosh"));
        // Only the current tab reloads; the background tab gets the new agent with no reload.
        assertEquals(1, shadowOf(second).getReloadInvocations());
        assertEquals(0, shadowOf(first).getReloadInvocations());
        // a tab whose WebView is made later starts with the desktop agent
        click(tabView(R.id.fl_bt_tabs));
        click(activity.findViewById(R.id.tab_manage_add));
        open("https://c.example/", "C");
        // A WebView made while the pref is on gets DESKTOP_USER_AGENT through
        // WebSettings.toSetting.
        assertTrue(webView().getSettings().getUserAgentString().contains("Macintosh"));

        menu(6);
        assertFalse(prefs().getBoolean("desktop", true));
        // Switching off must restore an Android agent even in a tab created before the switch.
        assertTrue(first.getSettings().getUserAgentString().contains("Android"));
    }

    @Test
    public void shareSendsThePageUrlOrTheStoreLinkOnHome() {
        launch();
        // Entry 8 then 0 is share; on the home page there is no page URL, so the store link text
        // is sent instead.
        menu(8, 0);
        assertEquals("Try this fast and simple web browser: "
                + "https://play.google.com/store/apps/details?id=tools.browser.webbrowser", sharedText());

        open("https://news.example/story", "Story");
        menu(8, 0);
        // With a page open, the page URL alone is shared.
        assertEquals("https://news.example/story", sharedText());
    }

    // ---- rules ----

    @Test
    public void historyIsNotRecordedForAFailedLoadButIsForTheNextOne() {
        launch();
        tab().goUrl("https://down.example/", false);
        WebView view = webView();
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://down.example/", null);
        // A main-frame error marks the load failed, so the finish event that follows must write no
        // history.
        shadowOf(view).getWebViewClient().onReceivedError(view,
                new Request("https://down.example/", true), new Error());
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://down.example/");
        idle();
        assertEquals(0, LitePal.findAll(History.class).size());

        // an image of the page that fails to load does not fail the page
        tab().goUrl("https://up.example/", false);
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://up.example/", null);
        // An error on a subresource (isForMainFrame false) must not mark the page failed.
        shadowOf(view).getWebViewClient().onReceivedError(view,
                new Request("https://up.example/logo.png", false), new Error());
        load("https://up.example/", "Up");
        List<History> history = LitePal.findAll(History.class);
        assertEquals(1, history.size());
        assertEquals("https://up.example/", history.get(0).getUrl());
        assertEquals(0, LitePal.findAll(InputHistory.class).size()); // not typed
    }

    @Test
    public void adBlockingCoversSubdomainsSparesOtherHostsAndStopsWhenSwitchedOff() throws Exception {
        launch();
        open("https://news.example/", "News");
        // A blocked request gets the empty resource, whose stream returns -1 at once;
        // ads.g.doubleclick.net is caught through its parent doubleclick.net.
        assertEquals(-1, request("https://ads.g.doubleclick.net/pixel").getData().read());
        // null tells the WebView to load the request itself, so this host is not blocked.
        assertNull(request("https://example.com/app.js"));
        // notdoubleclick.net shares a text suffix but has no listed parent domain, so it passes.
        assertNull(request("https://notdoubleclick.net/app.js"));

        // Entry 3 opens settings; the ad-block switch is tapped and the screen left with back
        // before the pref is checked.
        menu(3);
        click(activity.findViewById(R.id.settings_ad_block));
        click(activity.findViewById(R.id.common_topbar_back));
        assertFalse(prefs().getBoolean("ad_block", true));
        assertNull(request("https://ads.g.doubleclick.net/pixel"));
    }

    @Test
    public void backKeyClosesFindBarThenGoesBackThenHomeThenLeaves() {
        launch();
        open("https://a.example/", "A");
        open("https://b.example/", "B");
        menu(8, 2);

        // Each back press removes one layer: first the find bar, without navigating.
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, tabView(R.id.find_on_page_layout).getVisibility());
        assertEquals("https://b.example/", webView().getUrl());

        activity.onBackPressed();
        idle();
        assertEquals("https://a.example/", webView().getUrl());
        assertEquals(View.GONE, tabView(R.id.home_layout).getVisibility());

        // From the first page, back returns to home instead of leaving the app.
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, tabView(R.id.home_layout).getVisibility());
        assertFalse(activity.isFinishing());

        // On home with nothing left to close, back finishes the activity.
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    // ---- helpers ----

    private String sharedText() {
        // Share goes out as a chooser that wraps an ACTION_SEND intent; getNextStartedActivity
        // consumes one recorded start per call.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private WebResourceResponse request(String url) {
        // Calls the client's intercept hook directly with a subresource request, as the WebView
        // would for each page resource.
        return shadowOf(webView()).getWebViewClient().shouldInterceptRequest(webView(), new Request(url, false));
    }

    /** Records the calls the app makes into the web engine behind the current WebView. */
    private List<String> recordEngine() {
        List<String> calls = new ArrayList<>();
        // mProvider is WebView's engine field; it is swapped for a proxy of the engine's first
        // interface that logs each call by name and arguments.
        Object engine = ReflectionHelpers.getField(webView(), "mProvider");
        Class<?> type = engine.getClass().getInterfaces()[0];
        Object recorder = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
            // Each logged call is forwarded to the real engine, so the WebView keeps its normal
            // behavior.
            return m.invoke(engine, a);
        });
        ReflectionHelpers.setField(webView(), "mProvider", recorder);
        return calls;
    }

    /**
     * Minimal request: only the URL and main-frame flag vary, and the rest are a fixed GET with no
     * redirect, gesture or headers.
     */
    private static class Request implements WebResourceRequest {
        private final Uri url;
        private final boolean mainFrame;

        Request(String url, boolean mainFrame) {
            this.url = Uri.parse(url);
            this.mainFrame = mainFrame;
        }

        public Uri getUrl() { return url; }
        public boolean isForMainFrame() { return mainFrame; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }

    /**
     * A fixed host-lookup failure, passed to onReceivedError to stand for an unreachable site.
     */
    private static class Error extends WebResourceError {
        public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    }
}
