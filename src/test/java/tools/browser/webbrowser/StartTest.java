/*
 * Launches MainActivity through the shared test base and checks the first screen and the restoring
 * of saved tabs. One test checks a first launch's single blank tab, its home layout and shortcut
 * grid, and that a second launch stores no more shortcuts. The other builds three tabs with clicks
 * and switches between them with fragment-interaction bundles, checking how requested positions
 * are clamped. It then relaunches with restore_tabs set and checks the rebuilt tabs and which one
 * is shown.
 */
package tools.browser.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.litepal.LitePal;

import tools.browser.webbrowser.fragments.BrowserFragment;
import tools.browser.webbrowser.models.Shortcut;
import tools.browser.webbrowser.models.Tab;

public class StartTest extends BrowserTestBase {

    @Test
    public void launchOpensOneBlankTabWithTheDefaultShortcutsSeededOnce() {
        launch();
        assertEquals(1, activity.getBrowserFragmentList().size());
        assertEquals(View.VISIBLE, tabView(R.id.home_layout).getVisibility());
        GridView grid = tabView(R.id.sites_grid);
        // The grid holds five items: four stored shortcuts and the add button at position 4.
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals("Youtube", ((Shortcut) grid.getAdapter().getItem(0)).getTitle());
        assertTrue(((Shortcut) grid.getAdapter().getItem(4)).getAddBtn());
        // The tab-count badge shows one open tab.
        assertEquals("1", ((TextView) tabView(R.id.txt_bt_tab_num)).getText().toString());

        // a second start seeds nothing more
        controller.pause().stop().destroy();
        launch();
        List<Shortcut> stored = LitePal.findAll(Shortcut.class);
        // Only the four shortcuts are stored rows, and the second start does not seed them again.
        assertEquals(4, stored.size());
    }

    // On the way, the shown-tab index is clamped to the tabs (no card yields such a position,
    // so the tab manager's message is sent as it would be)
    @Test
    public void restoreTabsRebuildsOneTabPerSavedRowAndShowsTheSavedCurrentOne() {
        launch();
        // a start that does not restore begins with an empty Tab table
        controller.pause().stop().destroy();
        launch();
        // This start did not restore, so the Tab table holds only its one new tab.
        assertEquals(1, LitePal.findAll(Tab.class).size());
        prefs().edit().putBoolean("restore_tabs", true).commit();
        open("https://example.com/a", "Page A");
        // Each round opens the tab manager and adds a tab, giving three tabs with the last one
        // shown.
        for (int i = 0; i < 2; i++) {
            click(tabView(R.id.fl_bt_tabs));
            click(activity.findViewById(R.id.tab_manage_add));
        }
        open("https://example.com/c", "Page C");
        // Each pair is a requested position and the expected shown index: 5 is clamped to the last
        // tab (2), -1 to 0, and 1 stays 1, which leaves 1 saved for the restore.
        for (int[] c : new int[][] {{5, 2}, {-1, 0}, {1, 1}}) {
            Bundle bundle = new Bundle();
            bundle.putString("from", "tab_manage_fragment");
            bundle.putString("action", "change_show_browser_fragment");
            bundle.putInt("tab_position", c[0]);
            activity.onFragmentInteraction(bundle);
            idle();
            assertEquals(c[1], activity.getCurBrowserIndex());
            assertTrue(activity.getBrowserFragmentList().get(c[1]).isVisible());
            assertEquals(c[1], prefs().getInt("current_tab", -1));
        }
        controller.pause().stop().destroy();

        launch();
        List<BrowserFragment> tabs = activity.getBrowserFragmentList();
        assertEquals(3, tabs.size());
        assertEquals("https://example.com/a", tabs.get(0).getUrl());
        // The middle tab was never navigated, so its URL is empty.
        assertEquals("", tabs.get(1).getUrl());
        assertEquals("https://example.com/c", tabs.get(2).getUrl());
        assertEquals(1, activity.getCurBrowserIndex());
        assertTrue(tabs.get(1).isVisible());
        assertFalse(tabs.get(2).isVisible());

        // with the tabs cleared the saved index is past the end: the first tab shows
        click(tabView(R.id.fl_bt_tabs));
        // Clearing leaves one tab, while the saved current_tab still holds 1.
        click(activity.findViewById(R.id.tab_manage_clear));
        controller.pause().stop().destroy();
        launch();
        assertEquals(1, activity.getBrowserFragmentList().size());
        assertEquals(0, activity.getCurBrowserIndex());
        assertTrue(tab().isVisible());
    }
}
