/*
 * Robolectric tests for the home page's shortcut grid, the address input screen with its
 * suggestions and typed history, how typed text becomes a URL or a search, and the choice of
 * search engine. Each test launches the activity through the base class, seeds LitePal through the
 * app's controllers or models, then taps views and checks the web view shadow's last loaded URL,
 * the current tab and the database. Helpers find the shortcut dialog by the fragment tag "lose"
 * and the address screen by its fragment class. Most helpers call idle after acting, so posted
 * work has run before the next assertion.
 */
package tools.browser.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tools.browser.webbrowser.controllers.BookmarkController;
import tools.browser.webbrowser.controllers.HistoryController;
import tools.browser.webbrowser.controllers.ShortcutController;
import tools.browser.webbrowser.fragments.InputUrlFragment;
import tools.browser.webbrowser.models.History;
import tools.browser.webbrowser.models.InputComplete;
import tools.browser.webbrowser.models.InputHistory;
import tools.browser.webbrowser.models.Shortcut;

/**
 * Uses activity, controller and the click, idle, popup and tab helpers inherited from
 * BrowserTestBase.
 */
public class HomeAndInputTest extends BrowserTestBase {

    // ---- shortcuts ----

    @Test
    public void shortcutsOpenAddEditDeleteAndShowDeleteBadges() {
        launch();
        // The grid starts with four built-in shortcuts, YouTube first, and the "+" cell at
        // position 4.
        tapShortcut(0);
        assertEquals("https://youtube.com", loadedUrl());
        assertEquals("https://youtube.com", tab().getUrl());
        click(tabView(R.id.rl_bt_home));

        tapShortcut(4); // "+"
        fillShortcutDialog("Example", "example.com/a");
        // Four shortcuts plus the new one plus "+" give six cells.
        assertEquals(6, grid().getAdapter().getCount());
        assertEquals("Example", siteName(4));
        assertEquals("http://example.com/a", LitePal.where("title=?", "Example").findFirst(Shortcut.class).getUrl());

        grid().getChildAt(0).performLongClick();
        idle();
        click(popup().getContentView().findViewById(R.id.edit_shortcut));
        assertEquals("https://youtube.com", dialogText(R.id.edt_site_url));
        // null keeps the URL, so only the title changes, both on screen and in the database.
        fillShortcutDialog("YT", null);
        assertEquals("YT", siteName(0));
        assertEquals("YT", LitePal.find(Shortcut.class, shortcutAt(0).getId()).getTitle());

        // The id is read before deleting, since the cell then shows another shortcut.
        long facebook = shortcutAt(1).getId();
        grid().getChildAt(1).performLongClick();
        idle();
        click(popup().getContentView().findViewById(R.id.delete_shortcut));
        assertNull(LitePal.find(Shortcut.class, facebook));
        assertEquals("Twitter", siteName(1));

        // Tapping the home background shows a delete badge on each shortcut.
        click(tabView(R.id.home_layout));
        View badge = grid().getChildAt(1).findViewById(R.id.delete_site);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge at position 1 now deletes Twitter, leaving YT, Reddit and Example.
        click(badge);
        assertEquals("Reddit", siteName(1));
        assertEquals(3, LitePal.findAll(Shortcut.class).size());
    }

    @Test
    public void shortcutRulesEmptyFieldsRepeatedUrlSearchTextIconFetchAndBadges() {
        launch();
        tapShortcut(4);
        // Both errors show on their own layouts, and no shortcut is added.
        fillShortcutDialog("", "");
        assertEquals("Name is required", ((TextInputLayout) dialogView().findViewById(R.id.edt_name_layout)).getError());
        assertEquals("URL is required", ((TextInputLayout) dialogView().findViewById(R.id.edt_url_layout)).getError());
        // The dialog stays open after the errors, so it can be filled again.
        fillShortcutDialog("News", "news.example.com");
        // the new site loads in the hidden web view, whose icon lands on the new shortcut
        WebView hidden = (WebView) ((ViewGroup) activity.findViewById(R.id.hidden_webview)).getChildAt(0);
        assertEquals("http://news.example.com", shadowOf(hidden).getLastLoadedUrl());
        // until its icon comes, the new shortcut shows the placeholder, not the "+" its cell held
        assertEquals(R.drawable.earth, iconOf(grid().getChildAt(4).findViewById(R.id.site_icon)));
        // Sends an icon as the page would, and the app stores it on the new shortcut.
        shadowOf(hidden).getWebChromeClient().onReceivedIcon(hidden, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        idle();
        assertNotNull(LitePal.where("title=?", "News").findFirst(Shortcut.class).getIcon());

        // With five shortcuts, "+" is now at position 5.
        tapShortcut(5);
        fillShortcutDialog("Tube again", "https://youtube.com");
        // A URL already on the home page is refused with a toast, and nothing is added.
        assertEquals("This shortcut is already on the home page", ShadowToast.getTextOfLatestToast());
        assertEquals(6, grid().getAdapter().getCount());
        assertEquals(5, LitePal.findAll(Shortcut.class).size());

        // text that is no URL becomes a search on the chosen engine, whose address loads for its icon
        tapShortcut(5);
        fillShortcutDialog("Cats", "cute cats");
        // The search URL is built on the default engine, with the space as %20.
        assertEquals("https://www.google.com/search?q=cute%20cats", shortcutAt(5).getUrl());
        assertEquals("https://www.google.com/search?q=cute%20cats", shadowOf(hidden).getLastLoadedUrl());

        // Keeps the last popup, so the identity check below shows no new popup was made.
        PopupWindow before = popup();
        grid().getChildAt(6).performLongClick(); // the "+" entry has no popup
        idle();
        assertTrue(before == popup());

        click(tabView(R.id.home_layout));
        // The "+" cell never gets a badge.
        assertEquals(View.GONE, grid().getChildAt(6).findViewById(R.id.delete_site).getVisibility());
        tapShortcut(0); // taps are ignored while the badges show
        assertEquals(View.VISIBLE, tabView(R.id.home_layout).getVisibility());
        // The ignored tap loaded nothing, so the tab URL is still empty.
        assertEquals("", tab().getUrl());
        click(tabView(R.id.home_layout)); // a second tap leaves delete mode
        assertEquals(View.GONE, grid().getChildAt(0).findViewById(R.id.delete_site).getVisibility());
        tapShortcut(0);
        assertEquals("https://youtube.com", tab().getUrl());

        // the hidden web view that fetched the icons goes with the activity
        controller.pause().stop().destroy();
        assertTrue(shadowOf(hidden).wasDestroyCalled());
    }

    // rule: a tap on a scrolled grid opens the shortcut that was tapped
    @Test
    public void aTapOnAScrolledShortcutGridOpensTheTappedShortcut() {
        // Forty more shortcuts make the grid long enough to scroll.
        for (int i = 0; i < 40; i++)
            new ShortcutController(RuntimeEnvironment.getApplication()).add("Site " + i, "https://site" + i + ".example", null);
        launch();
        // Scrolls to the last cell, and the looper run lets the grid lay out at its new offset.
        grid().setSelection(grid().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // pos is the adapter position of the second visible child, which differs from its child
        // index 1 once scrolled.
        int first = grid().getFirstVisiblePosition(), pos = first + 1;
        assertTrue(first > 0);
        // Passes child index 1 with adapter position pos. The opened URL must follow the position.
        grid().performItemClick(grid().getChildAt(1), pos, pos);
        idle();
        assertEquals(shortcutAt(pos).getUrl(), tab().getUrl());
    }

    // ---- address input ----

    @Test
    public void addressInputSuggestsOpensAndKeepsTypedHistory() {
        launch();
        new BookmarkController().add("Example bookmark", "https://example.com/b");
        history("Example page", "https://example.com/h");
        // Creation times of 1000 and 2000 ms put "New" first in the typed history.
        inputHistory("Old", "http://old.example.org", 1000);
        inputHistory("New", "http://new.example.org", 2000);

        openInput();
        type("example.com");
        ListView complete = inputView(R.id.complete_list);
        assertEquals(View.VISIBLE, complete.getVisibility());
        // Both entries contain "example.com": the bookmark comes first, then the history entry.
        assertEquals(2, complete.getAdapter().getCount());
        assertEquals("https://example.com/b", suggestion(0).getUrl());
        assertEquals("https://example.com/h", suggestion(1).getUrl());
        // Enter loads the typed text as a URL, not a suggestion.
        inputEdit().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals("http://example.com", loadedUrl());
        assertEquals("http://example.com", tab().getUrl());

        openInput();
        type("weather today");
        click(inputView(R.id.ll_search));
        assertEquals("https://www.google.com/search?q=weather%20today", loadedUrl());

        click(tabView(R.id.rl_bt_home)); // on a page the field holds its URL and suggestions show
        openInput();
        ListView typed = inputView(R.id.input_url_history);
        // The newest typed entry is listed first.
        assertEquals("New", ((InputHistory) typed.getAdapter().getItem(0)).getTitle());
        typed.getChildAt(0).performLongClick();
        idle();
        click(popup().getContentView().findViewById(R.id.popup_copy_link));
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied clip holds the link as a URI.
        assertEquals("http://new.example.org", cm.getPrimaryClip().getItemAt(0).getUri().toString());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());
        typed.getChildAt(0).performLongClick();
        idle();
        // Deleting removes the entry from the list and from the database.
        click(popup().getContentView().findViewById(R.id.popup_delete));
        assertEquals(1, typed.getAdapter().getCount());
        assertNull(LitePal.where("url=?", "http://new.example.org").findFirst(InputHistory.class));
        typed.performItemClick(typed.getChildAt(0), 0, 0);
        idle();
        assertEquals("http://old.example.org", loadedUrl());

        openInput();
        assertEquals(View.VISIBLE, inputView(R.id.input_url_clear_layout).getVisibility());
        // Clearing empties the typed history and hides the clear row.
        click(inputView(R.id.input_url_clear_history));
        assertEquals(0, LitePal.findAll(InputHistory.class).size());
        assertEquals(View.GONE, inputView(R.id.input_url_clear_layout).getVisibility());

        // a typed two-word search comes back from typed history as the same search
        type("cute cats");
        click(inputView(R.id.ll_search));
        // Completes the search page load under its title, so typed history records it.
        load("https://www.google.com/search?q=cute%20cats", "cute cats");
        openInput();
        typed = inputView(R.id.input_url_history);
        // The single remaining entry reopens the same search URL.
        typed.performItemClick(typed.getChildAt(0), 0, 0);
        idle();
        assertEquals("https://www.google.com/search?q=cute%20cats", loadedUrl());
    }

    @Test
    public void suggestionsListFourBookmarksFirstThenFourHistoryWithoutRepeats() {
        launch();
        BookmarkController bookmarks = new BookmarkController();
        // b0 is bookmarked twice, so the loop adds a duplicate URL.
        bookmarks.add("dup", "https://site.test/b0");
        for (int i = 0; i < 5; i++)
            bookmarks.add("b" + i, "https://site.test/b" + i);
        // A history entry whose URL is already a bookmark.
        history("again", "https://site.test/b1");
        for (int i = 0; i < 5; i++)
            history("h" + i, "https://site.test/h" + i);
        // Does not contain "site.test", so it never matches.
        history("other", "https://other.test/");

        openInput();
        type("site.test");
        ListView complete = inputView(R.id.complete_list);
        // Eight suggestions: bookmarks b0 to b3 once each, then history h0 to h3. The repeated b1
        // is dropped, and b4 and h4 fall past the four-per-kind limit.
        assertEquals(8, complete.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals("https://site.test/b" + i, suggestion(i).getUrl());
            assertEquals("https://site.test/h" + i, suggestion(4 + i).getUrl());
        }
        // Position 5 is the second history suggestion, h1.
        complete.performItemClick(complete.getChildAt(5), 5, 5);
        idle();
        assertEquals("https://site.test/h1", loadedUrl());

        // clearing the text brings the typed-history list back
        openInput();
        type("site");
        // The clear button hides suggestions and shows typed history again.
        click(inputView(R.id.img_clear));
        assertEquals(View.GONE, inputView(R.id.complete_list).getVisibility());
        assertEquals(View.VISIBLE, inputView(R.id.input_url_history).getVisibility());
    }

    @Test
    public void typedTextBecomesANormalisedUrlOrASearch() {
        launch();
        String[][] cases = { // a host name, a scheme, an IPv4 address, localhost, no URL
                {"  www.example.co.uk/path?q=1  ", "http://www.example.co.uk/path?q=1"},
                {"https://example.com:8443/a#top", "https://example.com:8443/a#top"},
                {"127.0.0.1:8080/admin", "http://127.0.0.1:8080/admin"},
                {"localhost", "http://localhost"},
                {"hello world.com", "https://www.google.com/search?q=hello%20world.com"},
        };
        for (String[] c : cases) {
            openInput();
            type(c[0]);
            inputEdit().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            idle();
            // Each case's input is the failure message, so a failing case names itself.
            assertEquals(c[0], c[1], loadedUrl());
            assertEquals(c[0], c[1], tab().getUrl());
        }
    }

    // ---- search engine ----

    @Test
    public void searchEnginePopupStoresTheEngineAndIconAndSearchFollowIt() {
        launch();
        click(tabView(R.id.search_icon));
        // Item 5 of the engine list is Yandex. The choice is stored under "search_engine" in
        // preferences.
        pickEngine(5);
        assertEquals("Yandex", prefs().getString("search_engine", null));
        assertEquals(R.drawable.yandex, iconOf(tabView(R.id.search_icon)));
        assertEquals(R.drawable.yandex, iconOf(tabView(R.id.search_icon2)));
        openInput();
        assertEquals(R.drawable.yandex, iconOf(inputView(R.id.input_search_icon)));
        type("news");
        click(inputView(R.id.ll_search));
        // Searches use the stored engine's address.
        assertEquals("https://yandex.ru/search/?text=news", loadedUrl());

        // the input screen's own popup
        openInput();
        click(inputView(R.id.input_search_icon));
        // Item 1 is Bing, picked from the address screen's own popup.
        pickEngine(1);
        assertEquals("Bing", prefs().getString("search_engine", null));
        assertEquals(R.drawable.bing, iconOf(inputView(R.id.input_search_icon)));
        type("maps");
        click(inputView(R.id.ll_search));
        assertEquals("https://www.bing.com/search?q=maps", loadedUrl());
        // The tab's icon follows a choice made on the address screen.
        assertEquals(R.drawable.bing, iconOf(tabView(R.id.search_icon2)));
    }

    private GridView grid() {
        return tabView(R.id.sites_grid);
    }

    private Shortcut shortcutAt(int pos) {
        return (Shortcut) grid().getAdapter().getItem(pos);
    }

    private String siteName(int pos) {
        return ((TextView) grid().getChildAt(pos).findViewById(R.id.site_name)).getText().toString();
    }

    private void tapShortcut(int pos) {
        // Uses pos as both child index and position, which holds only while the grid is not
        // scrolled.
        grid().performItemClick(grid().getChildAt(pos), pos, pos);
        idle();
    }

    private View dialogView() {
        // The shortcut add and edit dialog is looked up by the tag "lose".
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("lose")).getView();
    }

    private String dialogText(int id) {
        return ((EditText) dialogView().findViewById(id)).getText().toString();
    }

    /** Fills the open shortcut dialog (null keeps a field) and confirms. */
    private void fillShortcutDialog(String name, String url) {
        View v = dialogView();
        if (name != null)
            ((EditText) v.findViewById(R.id.edt_site_name)).setText(name);
        if (url != null)
            ((EditText) v.findViewById(R.id.edt_site_url)).setText(url);
        click(v.findViewById(R.id.confirm));
    }

    private void pickEngine(int i) {
        ListView list = popup().getContentView().findViewById(R.id.search_engine_list);
        // The child index and position are the same, since the engine list is short enough not to
        // scroll.
        list.performItemClick(list.getChildAt(i), i, i);
        idle();
    }

    private String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The home page's address hint, or the page title bar on a page. */
    private void openInput() {
        // Chooses between the home page's hint and the page title bar using the tab's getIsHome.
        click(tab().getIsHome() ? tabView(R.id.input_hint) : tabView(R.id.txt_page_title));
    }

    private InputUrlFragment input() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof InputUrlFragment)
                return (InputUrlFragment) f;
        // Fails the test when no InputUrlFragment is attached.
        throw new AssertionError("address input not shown");
    }

    private <T extends View> T inputView(int id) {
        return input().getView().findViewById(id);
    }

    private EditText inputEdit() {
        return inputView(R.id.edt_url);
    }

    private void type(String text) {
        inputEdit().setText(text);
        // Runs posted work, so suggestions for the new text are in place before assertions.
        idle();
    }

    private InputComplete suggestion(int i) {
        return (InputComplete) ((ListView) inputView(R.id.complete_list)).getAdapter().getItem(i);
    }

    private static void history(String title, String url) {
        History h = new History();
        h.setTitle(title);
        h.setUrl(url);
        // Saved through HistoryController, the path the app's own history takes.
        new HistoryController().add(h);
    }

    private static void inputHistory(String title, String url, long time) {
        InputHistory h = new InputHistory();
        h.setTitle(title);
        h.setUrl(url);
        // Fixed creation times decide the typed history's newest-first order.
        h.setCreatedAt(new Date(time));
        h.save();
    }
}
