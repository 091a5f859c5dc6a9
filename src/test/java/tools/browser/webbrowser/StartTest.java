package tools.browser.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.litepal.LitePal;

import tools.browser.webbrowser.models.Shortcut;
import tools.browser.webbrowser.models.Tab;

public class StartTest extends BrowserTestBase {

    @Test
    public void launchOpensOneBlankTabWithTheDefaultShortcutsSeededOnce() {
        launch();
        assertEquals(1, activity.getBrowserFragmentList().size());
        assertEquals(View.VISIBLE, tabView(R.id.home_layout).getVisibility());
        GridView grid = tabView(R.id.sites_grid);
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals("Youtube", ((Shortcut) grid.getAdapter().getItem(0)).getTitle());
        assertTrue(((Shortcut) grid.getAdapter().getItem(4)).getAddBtn());
        assertEquals("1", ((TextView) tabView(R.id.txt_bt_tab_num)).getText().toString());

        // a second start seeds nothing more
        controller.pause().stop().destroy();
        launch();
        List<Shortcut> stored = LitePal.findAll(Shortcut.class);
        assertEquals(4, stored.size());
    }

    @Test
    public void restoreTabsRebuildsOneTabPerSavedRowAndShowsTheSavedCurrentOne() {
        launch();
        activity.getSharedPreferences(activity.getString(R.string.pref_file_name), 0).edit()
                .putBoolean(activity.getString(R.string.pref_key_restore_tabs), true).commit();
        tab().goUrl("https://example.com/a", false);
        pageLoaded("https://example.com/a", "Page A");
        click(tabView(R.id.fl_bt_tabs));
        click(activity.findViewById(R.id.tab_manage_add));
        tab().goUrl("https://example.com/b", false);
        pageLoaded("https://example.com/b", "Page B");
        assertEquals(2, LitePal.findAll(Tab.class).size());
        controller.pause().stop().destroy();

        launch();
        assertEquals(2, activity.getBrowserFragmentList().size());
        assertEquals("https://example.com/a", activity.getBrowserFragmentList().get(0).getUrl());
        assertEquals("https://example.com/b", activity.getBrowserFragmentList().get(1).getUrl());
    }
}
