/*
 * Robolectric tests that drive the browser activity's tab manager, Bookmark/History screen,
 * settings and clear-data screens through real clicks. They then check what the views show, the
 * LitePal tables, the latest toast and the stored preferences. Fragments are looked up by tag in
 * the activity's support fragment manager. The pages of the Bookmark/History screen are looked up
 * in the child fragment manager of the fragment tagged "history_bookmark". Row helpers read view
 * holders by adapter position, so the row asked for must be bound when a helper runs.
 */
package tools.browser.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.dragswipe.DragAndSwipeCallback;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tools.browser.webbrowser.adapters.TabAdapter;
import tools.browser.webbrowser.fragments.BookmarkFragment;
import tools.browser.webbrowser.fragments.BrowserFragment;
import tools.browser.webbrowser.fragments.HistoryFragment;
import tools.browser.webbrowser.models.Bookmark;
import tools.browser.webbrowser.models.History;
import tools.browser.webbrowser.models.InputHistory;
import tools.browser.webbrowser.models.Tab;

public class TabsBookmarksSettingsTest extends BrowserTestBase {
    /**
     * Two distinct URLs, so tab order, history rows and bookmark rows can be told apart by URL or
     * by title.
     */
    private static final String A = "https://example.com/a", B = "https://example.com/b";

    /**
     * findFragmentByTag gives null when no fragment has the tag, which several tests assert after
     * a screen closes.
     */
    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A page of the Bookmark/History screen. */
    private <T extends Fragment> T fragment(Class<T> type) {
        // Needs the "history_bookmark" fragment to exist, or this throws a NullPointerException;
        // it returns the first child page of the requested type, or null if there is none.
        for (Fragment f : fragment("history_bookmark").getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    private static <T extends View> T view(Fragment f, int id) {
        // The generic return lets callers assign without a cast; if the id belongs to a view of
        // another type, the assignment throws ClassCastException.
        return f.getView().findViewById(id);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, so
        // asking for an unbound row throws a NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The title a row shows: a page, a day or a tab card. */
    private static String rowTitle(RecyclerView list, int position) {
        // The ids are tried in this order and the first one present in the row wins, so one helper
        // serves bookmark rows, history rows and tab cards.
        for (int id : new int[] {R.id.bookmark_title, R.id.section_title, R.id.tab_item_title})
            if (row(list, position).findViewById(id) != null) return text(row(list, position).findViewById(id));
        return null;
    }

    private static void longClick(View v) {
        v.performLongClick();
        idle();
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    private RecyclerView tabCards() {
        // The tabs button is clicked on every call, so a second call shows the manager again with
        // fresh cards.
        click(tabView(R.id.fl_bt_tabs));
        return view(fragment("TAB_MANAGE_FRAGMENT"), R.id.tab_manage_list);
    }

    /**
     * button is a view id inside the manager, such as tab_manage_add or tab_manage_clear.
     */
    private void tabManager(int button) {
        tabCards();
        click(view(fragment("TAB_MANAGE_FRAGMENT"), button));
    }

    private static int cardBackground(RecyclerView cards, int position) {
        // Robolectric's drawable shadow records the resource the drawable was inflated from; the
        // tests use it to see which card is current (shape_corner_blue) and which are not
        // (shape_corner).
        return shadowOf(row(cards, position).findViewById(R.id.tab_item_layout).getBackground()).getCreatedFromResId();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The latest dialog must be an androidx AlertDialog, or the cast throws; pressing its
        // positive button confirms the pending delete.
        idle();
    }

    /** Opens the Bookmark/History screen from the menu, on its history (0) or bookmark (1) tab. */
    private RecyclerView bookmarkHistory(int page) {
        menu(1);
        // The strip's first child holds one view per page, so page indexes it directly.
        ViewGroup tabs = view(fragment("history_bookmark"), R.id.bookmark_tab);
        click(((ViewGroup) tabs.getChildAt(0)).getChildAt(page));
        // Both pages use the id bookmark_list, so the page fragment is chosen before the list is
        // looked up.
        return view(page == 0 ? fragment(HistoryFragment.class) : fragment(BookmarkFragment.class), R.id.bookmark_list);
    }

    /** Long press -> selection mode -> the first row's edit icon. */
    private Fragment editDialog(RecyclerView list) {
        // The long press starts selection mode, and only then does the row show its edit icon; the
        // returned fragment is null if no edit dialog opened.
        longClick(row(list, 0));
        click(row(list, 0).findViewById(R.id.bookmark_edit));
        return fragment("history_bookmark").getChildFragmentManager().findFragmentByTag("edit_bookmark_fragment");
    }

    private static void saveEdit(Fragment edit, String name, String url) {
        ((TextView) view(edit, R.id.edt_site_name)).setText(name);
        ((TextView) view(edit, R.id.edt_site_url)).setText(url);
        // When validation fails the dialog stays open, so the same fragment can be filled in
        // again.
        click(view(edit, R.id.confirm));
    }

    private String screenTitle() {
        return text(view(fragment("history_bookmark"), R.id.common_toolbar_title));
    }

    @Test
    public void tabManagerShowsCardsSwitchesAddsAndClearsTabs() {
        launch();
        open(A, "Page A");
        // Adding a tab from the manager gives two tabs, and the badge shows the count as text.
        tabManager(R.id.tab_manage_add);
        assertEquals(2, activity.getBrowserFragmentList().size());
        assertEquals("2", text(tabView(R.id.txt_bt_tab_num)));

        RecyclerView cards = tabCards(); // its second showing, now with two tabs
        assertEquals(2, cards.getAdapter().getItemCount());
        assertEquals(row(cards, 0).getWidth(), row(cards, 1).getWidth());
        assertEquals("Page A", rowTitle(cards, 0));
        assertEquals("New tab", rowTitle(cards, 1));
        assertNotNull(((ImageView) row(cards, 0).findViewById(R.id.tab_item_thumbnail)).getDrawable());
        // The tab added last is the current one, so its card alone is blue.
        assertEquals(R.drawable.shape_corner, cardBackground(cards, 0));
        assertEquals(R.drawable.shape_corner_blue, cardBackground(cards, 1));

        // Tapping the first card switches to tab A and hides the manager.
        click(row(cards, 0));
        assertEquals(A, tab().getUrl());
        assertTrue(tab().isVisible());
        assertTrue(fragment("TAB_MANAGE_FRAGMENT").isHidden());

        // Clearing leaves a single blank tab, and exactly one Tab row stays in the database.
        tabManager(R.id.tab_manage_clear);
        assertEquals(1, activity.getBrowserFragmentList().size());
        assertEquals("", tab().getUrl());
        assertEquals(1, LitePal.findAll(Tab.class).size());
        assertEquals("1", text(tabView(R.id.txt_bt_tab_num)));
    }

    // The drag is played through the ItemTouchHelper callback, as the RecyclerView's helper does
    @Test
    public void draggingTheCurrentCardReordersTheTabsAndKeepsItCurrent() {
        launch();
        open(A, "Page A");
        tabManager(R.id.tab_manage_add);
        open(B, "Page B");
        BrowserFragment b = tab();
        RecyclerView cards = tabCards();

        // The adapter's draggable module supplies the callback; the calls below replay a drag in
        // order: select, onMove, onMoved, back to idle, then clearView.
        DragAndSwipeCallback helper = ((TabAdapter) cards.getAdapter()).getDraggableModule().getItemTouchHelperCallback();
        RecyclerView.ViewHolder from = cards.findViewHolderForAdapterPosition(1), to = cards.findViewHolderForAdapterPosition(0);
        helper.onSelectedChanged(from, ItemTouchHelper.ACTION_STATE_DRAG);
        assertTrue(helper.onMove(cards, from, to));
        // The card at position 1 (B) is moved to position 0; the x and y arguments are 0.
        helper.onMoved(cards, from, 1, to, 0, 0, 0);
        helper.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        helper.clearView(cards, from);
        idle();

        // B now comes first, and the current index follows it from 1 to 0, so B's card is still
        // the blue one.
        assertEquals(B, activity.getBrowserFragmentList().get(0).getUrl());
        assertEquals(A, activity.getBrowserFragmentList().get(1).getUrl());
        assertEquals(0, activity.getCurBrowserIndex());
        assertEquals(R.drawable.shape_corner_blue, cardBackground(cards, 0));
        // Back closes the manager and shows the same fragment instance that held B.
        back();
        assertSame(b, tab());
        assertTrue(b.isVisible());
    }

    @Test
    public void addBookmarkSavesThePageOnceAndIgnoresABlankPage() {
        launch();
        // On a blank tab, the add-bookmark item saves nothing and shows no toast.
        menu(0);
        assertTrue(LitePal.findAll(Bookmark.class).isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());

        open(A, "Page A");
        menu(0);
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        // A second add on the same page is refused with a toast, so the table still holds one row.
        menu(0);
        assertEquals("This page is already bookmarked", ShadowToast.getTextOfLatestToast());
        List<Bookmark> rows = LitePal.findAll(Bookmark.class);
        assertEquals(1, rows.size());
        assertEquals("Page A", rows.get(0).getTitle());
        assertEquals(A, rows.get(0).getUrl());
    }

    @Test
    public void historyTabListsVisitsUnderTheirDayAndATapOpensOne() {
        launch();
        open(A, "Page A");
        open(B, "Page B");
        RecyclerView list = bookmarkHistory(0);
        // Three rows: today's day header, then the two visits.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), rowTitle(list, 0));
        // Newest first: B is at position 1 and A at position 2.
        assertEquals("Page B", rowTitle(list, 1));

        // Tapping A's row closes the screen and loads A in the current tab's WebView.
        click(row(list, 2));
        assertNull(fragment("history_bookmark"));
        assertEquals(A, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(tab().isVisible());
        // the screen's pages went with it
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            assertFalse(f instanceof HistoryFragment || f instanceof BookmarkFragment);
    }

    @Test
    public void bookmarkTabSelectsAndDeletesAfterConfirmationAndBackLeavesSelectionFirst() {
        launch();
        open(A, "Page A");
        menu(0);
        open(B, "Page B");
        menu(0);
        RecyclerView list = bookmarkHistory(1);
        BookmarkFragment bookmarks = fragment(BookmarkFragment.class);
        // The order of the bookmark rows is not assumed; B's position is found by its title.
        int rowB = rowTitle(list, 0).equals("Page B") ? 0 : 1;

        // The long press only enters selection mode, with nothing checked yet.
        longClick(row(list, rowB));
        assertEquals("None selected", screenTitle());
        click(row(list, rowB).findViewById(R.id.checkbox));
        assertEquals("1 selected", screenTitle());
        // B's row recycled for A and back leaves B checked, A not
        rebind(list, rowB, 1 - rowB);
        rebind(list, rowB, rowB);
        assertEquals("1 selected", screenTitle());
        // The delete waits for confirmation; afterwards only A's bookmark remains and the button
        // reads "Delete all".
        click(view(bookmarks, R.id.delete_bookmark));
        confirm();
        List<Bookmark> rows = LitePal.findAll(Bookmark.class);
        assertEquals(1, rows.size());
        assertEquals(A, rows.get(0).getUrl());
        assertEquals("Delete all", text(view(bookmarks, R.id.delete_bookmark)));

        // This back does not close the screen, which is still open to delete everything.
        back();
        assertNotNull(fragment("history_bookmark"));
        assertEquals("Delete all", text(view(bookmarks, R.id.delete_bookmark)));
        // Delete all, once confirmed, empties the table and shows the empty-list layout.
        click(view(bookmarks, R.id.delete_bookmark));
        confirm();
        assertTrue(LitePal.findAll(Bookmark.class).isEmpty());
        assertEquals(View.VISIBLE, view(bookmarks, R.id.no_item_layout).getVisibility());

        // The toolbar back button closes the whole screen and shows the tab again.
        click(view(fragment("history_bookmark"), R.id.common_topbar_back));
        assertNull(fragment("history_bookmark"));
        assertTrue(tab().isVisible());
    }

    @Test
    public void editBookmarkChecksTheFieldsAndSavesANormalisedUrlOrASearch() {
        launch();
        open(A, "Page A");
        menu(0);
        RecyclerView list = bookmarkHistory(1);
        Fragment edit = editDialog(list);
        assertEquals(A, text(view(edit, R.id.edt_site_url)));
        // Empty fields put an error on each input, and the stored URL is left unchanged.
        saveEdit(edit, "", "");
        assertEquals("Name is required", ((TextInputLayout) view(edit, R.id.edt_name_layout)).getError().toString());
        assertEquals("URL is required", ((TextInputLayout) view(edit, R.id.edt_url_layout)).getError().toString());
        assertEquals(A, LitePal.findAll(Bookmark.class).get(0).getUrl());

        saveEdit(edit, "Mine", "example.org/x");
        assertNull(fragment("history_bookmark").getChildFragmentManager().findFragmentByTag("edit_bookmark_fragment"));
        Bookmark saved = LitePal.findAll(Bookmark.class).get(0);
        assertEquals("Mine", saved.getTitle());
        assertEquals("http://example.org/x", saved.getUrl());

        // Text that is not a URL becomes a Google search, with the space encoded as %20.
        saveEdit(editDialog(list), "Mine", "cute cats");
        assertEquals("https://www.google.com/search?q=cute%20cats", LitePal.findAll(Bookmark.class).get(0).getUrl());
    }

    @Test
    public void settingsStoreTheSwitchesApplyNoPicturesToOpenTabsAndOpenClearData() {
        launch();
        open(A, "Page A");
        BrowserFragment first = tab();
        tabManager(R.id.tab_manage_add);
        open(B, "Page B");
        // Menu item 3 shows settings over the current tab, which is hidden.
        menu(3);
        Fragment settings = fragment("settings_fragment");
        assertTrue(settings.isVisible());
        assertFalse(tab().isVisible());

        click(view(settings, R.id.settings_restore_tabs));
        click(view(settings, R.id.settings_ad_block));
        click(view(settings, R.id.settings_no_picture));
        // Each default passed to getBoolean is the opposite of the expected value, so a key that
        // was never written fails its assertion.
        assertTrue(prefs().getBoolean("restore_tabs", false));
        assertFalse(prefs().getBoolean("ad_block", true));
        assertTrue(prefs().getBoolean("no_picture", false));
        assertTrue(webView().getSettings().getBlockNetworkImage());
        // The no-pictures switch also reaches the first tab's WebView, not only the current one.
        assertTrue(first.getAgentWeb().getWebCreator().getWebView().getSettings().getBlockNetworkImage());

        click(view(settings, R.id.settings_clear_data));
        assertTrue(fragment("clear_data_fragment").isVisible());
        // Back from clear data closes only that screen; the next back closes settings.
        click(view(fragment("clear_data_fragment"), R.id.common_topbar_back));
        assertNull(fragment("clear_data_fragment"));
        back();
        assertNull(fragment("settings_fragment"));
        assertTrue(tab().isVisible());
    }

    @Test
    public void clearDataClearsOnlyTheCheckedItems() {
        launch();
        tab().goUrl(A, true);
        pageLoaded(A, "Page A");
        // A visit and a cookie give the clear step something to remove.
        CookieManager.getInstance().setCookie(A, "k=v");
        menu(3);
        click(view(fragment("settings_fragment"), R.id.settings_clear_data));
        Fragment clearData = fragment("clear_data_fragment");
        ListView items = view(clearData, R.id.clear_data_list);
        // Item 1 starts checked.
        assertTrue(((Checkable) items.getChildAt(1).findViewById(R.id.check_item_checkbox)).isChecked());

        // performItemClick takes the row view, its position and its id; these clicks toggle items
        // 1 and 2.
        items.performItemClick(items.getChildAt(1), 1, 1);
        items.performItemClick(items.getChildAt(2), 2, 2);
        idle();
        assertFalse(((Checkable) items.getChildAt(1).findViewById(R.id.check_item_checkbox)).isChecked());
        // After the toggles, History is emptied and the cookie removed, while the one InputHistory
        // row is kept.
        click(view(clearData, R.id.clear_data_btn));
        assertEquals("Data cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(LitePal.findAll(History.class).isEmpty());
        assertEquals(1, LitePal.findAll(InputHistory.class).size());
        assertNull(CookieManager.getInstance().getCookie(A));
    }

    @Test
    public void withNoAdLoadedTheMenuAndTheTabManagerStillOpen() {
        launch();
        // The menu button shows a dialog fragment tagged "dialog"; it is dismissed before the tab
        // manager is opened.
        click(tabView(R.id.rl_bt_list));
        DialogFragment menu = (DialogFragment) fragment("dialog");
        assertTrue(menu.getDialog().isShowing());
        menu.dismiss();
        idle();
        click(tabView(R.id.fl_bt_tabs));
        assertTrue(fragment("TAB_MANAGE_FRAGMENT").isVisible());
        assertFalse(tab().isVisible());
    }

    @Test
    public void quitFinishesTheActivity() {
        launch();
        // Menu item 9 quits, so the activity is finishing.
        menu(9);
        assertTrue(activity.isFinishing());
    }

    // rule: a selection delete drops day titles left without rows (one before a title, one at the end)
    @Test
    public void historySelectionDeleteDropsDayTitlesLeftEmpty() {
        launch();
        open(A, "Page A");
        // Visits saved one and two days back make the list today, A, day-1, Old 1, day-2, Old 2,
        // which is the 6 rows checked below.
        for (int i = 1; i <= 2; i++) { // visits of earlier days
            History old = new History();
            old.setTitle("Old " + i);
            old.setUrl("https://example.com/old" + i);
            old.setCreatedAt(new Date(System.currentTimeMillis() - i * 24L * 3600 * 1000));
            old.save();
        }
        RecyclerView list = bookmarkHistory(0);
        assertEquals(6, list.getAdapter().getItemCount());
        // Rows 3 and 5 are Old 1 and Old 2, each the only visit under its day.
        longClick(row(list, 3));
        click(row(list, 3).findViewById(R.id.checkbox));
        click(row(list, 5).findViewById(R.id.checkbox));
        assertEquals("2 selected", screenTitle());
        // Recycling row 3's holder for row 1 and back must keep both selections.
        rebind(list, 3, 1);
        rebind(list, 3, 3);
        assertEquals("2 selected", screenTitle());
        click(view(fragment(HistoryFragment.class), R.id.delete_bookmark));
        confirm();
        assertEquals("Delete all", text(view(fragment(HistoryFragment.class), R.id.delete_bookmark)));

        // With both old visits gone, their two day headers are dropped too, leaving today's header
        // and A.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Page A", rowTitle(list, 1));
        List<History> rows = LitePal.findAll(History.class);
        assertEquals(1, rows.size());
        assertEquals(A, rows.get(0).getUrl());
    }
}
