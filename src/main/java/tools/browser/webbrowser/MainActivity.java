/*
 * Hosts the browser's single screen. It keeps a list of tab fragments with an index for the
 * current one, and swaps the tab, URL input, tab manager, bookmark, settings, clear-data and
 * download fragments in one container in response to action bundles that child fragments send to
 * onFragmentInteraction. Tabs are rows in the Tab table; onCreate restores them when the restore
 * preference is on, and the current index is saved to preferences so the same tab comes back on
 * the next launch. Shortcuts live both in the database, through ShortcutController, and in an
 * in-memory list the fragments read; a hidden web view loads newly added shortcut pages to capture
 * their icons. A lazily built download listener writes each download's progress into its
 * DownloadFile row and broadcasts changes over EventBus, while night, incognito, desktop and
 * no-picture modes are boolean preferences that onFragmentInteraction flips and pushes to the open
 * tabs.
 */
package tools.browser.webbrowser;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.material.appbar.AppBarLayout;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.bratelio.sdk.BrateLio;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.yokeyword.fragmentation.SupportActivity;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

import skin.support.SkinCompatManager;

import tools.browser.webbrowser.controllers.BookmarkController;
import tools.browser.webbrowser.controllers.ShortcutController;
import tools.browser.webbrowser.fragments.BookmarkHistoryFragment;
import tools.browser.webbrowser.fragments.BottomDialogFragment;
import tools.browser.webbrowser.fragments.BrowserFragment;
import tools.browser.webbrowser.fragments.ClearDataFragment;
import tools.browser.webbrowser.fragments.DownloadFragment;
import tools.browser.webbrowser.fragments.InputUrlFragment;
import tools.browser.webbrowser.fragments.SettingsFragment;
import tools.browser.webbrowser.fragments.TabManageFragment;
import tools.browser.webbrowser.interfaces.OnFragmentInteractionListener;
import tools.browser.webbrowser.models.DownloadFile;
import tools.browser.webbrowser.models.DownloadMessage;
import tools.browser.webbrowser.models.Shortcut;
import tools.browser.webbrowser.models.Tab;
import tools.browser.webbrowser.settings.WebSettings;
import tools.browser.webbrowser.utils.AdBlocker;
import tools.browser.webbrowser.utils.AdManager;
import tools.browser.webbrowser.utils.UrlUtils;
import tools.browser.webbrowser.utils.Utils;

/**
 * Implements OnFragmentInteractionListener so that fragments drive all navigation through one
 * entry point, onFragmentInteraction, keyed on the bundle's action string.
 */
public class MainActivity extends SupportActivity implements View.OnClickListener, OnFragmentInteractionListener {

    ///////////////////////////////////////////////////////////////////////////
    // widgets
    ///////////////////////////////////////////////////////////////////////////
    private AgentWeb hiddenAgentWeb;
    /**
     * Container in the layout that hosts the hidden AgentWeb, which is used only to fetch shortcut
     * icons; addShortcut attaches the web view here on first use.
     */
    private CoordinatorLayout hiddenWebLayout;

    ///////////////////////////////////////////////////////////////////////////
    // controller
    ///////////////////////////////////////////////////////////////////////////
    private BookmarkController bookmarkController;

    /**
     * Built with this activity as context in onCreate. Every shortcut change goes through it
     * before the in-memory shortcuts list is adjusted.
     */
    private ShortcutController shortcutController;

    ///////////////////////////////////////////////////////////////////////////
    // downloader
    ///////////////////////////////////////////////////////////////////////////
    private FileDownloadListener mDownloadListener;

    ///////////////////////////////////////////////////////////////////////////
    // Activity interface listener
    ///////////////////////////////////////////////////////////////////////////
    public interface OnActivityInteractionListener {
        void onActivityInteraction(Bundle bundle);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Sharedpreference
    ///////////////////////////////////////////////////////////////////////////

    private SharedPreferences sp;
    /**
     * Editor for the same preference file as sp, used by onCreate and showRate;
     * onFragmentInteraction opens its own local editor instead.
     */
    private SharedPreferences.Editor editor;


    /**
     * In-memory copy of the shortcuts, handed to fragments by getShortcuts. addShortcut and
     * deleteShortcut change it in step with the database, and the icon callback expects the newest
     * shortcut to sit second from the end.
     */
    private List<Shortcut> shortcuts;

    ///////////////////////////////////////////////////////////////////////////
    // fragment component
    ///////////////////////////////////////////////////////////////////////////

    private BookmarkHistoryFragment mBookmarkHistoryFragment;

    /**
     * Open tabs in display order. Each entry is added to main_container once and afterwards only
     * shown or hidden, except when the whole list is cleared. The list must stay non-empty because
     * getCurrentBrowserFragment indexes into it.
     */
    private List<BrowserFragment> mBrowserFragmentList;
    private int curBrowserIndex; // index of the current tab in mBrowserFragmentList

    /**
     * Replaced by a fresh instance every time the URL input opens, and removed from the container
     * when it closes.
     */
    private InputUrlFragment mInputUrlFragment;
    /**
     * Created once in onCreate and afterwards only added, shown or hidden, never removed.
     */
    private TabManageFragment mTabManageFragment;
    /**
     * Created once in onCreate. show_settings_fragment adds it when it is not in the container,
     * and close_settings_fragment removes it.
     */
    private SettingsFragment mSettingsFragment;
    /**
     * Null whenever the fragment is not in the container; the show action uses that to choose
     * between adding and showing.
     */
    private ClearDataFragment mClearDataFragment;
    /**
     * Set back to null after the download list closes, through either close_download_fragment or
     * openDownloadPage, so the next show builds a fresh instance.
     */
    private DownloadFragment mDownloadFragment;
    private BrowserFragment mBrowserFragment;

    ///////////////////////////////////////////////////////////////////////////
    // permission utils
    ///////////////////////////////////////////////////////////////////////////
    private static int REQUEST_PERMISSION_CODE = 1;

    /**
     * Both storage permissions are requested together by checkPermission under
     * REQUEST_PERMISSION_CODE, which onRequestPermissionsResult matches to pick out this request.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Sets up controllers and preferences, applies the saved display mode, rebuilds the tab list
     * and shows the current tab, then starts ads and the rating prompt. The skin and status bar
     * are set from preferences before any tab fragment is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);

        hiddenWebLayout = findViewById(R.id.hidden_webview);


        bookmarkController = new BookmarkController();

        shortcutController = new ShortcutController(this);


        sp = getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        // Opens the same file as sp. Android shares one SharedPreferences instance per file name,
        // so edits applied here are visible through sp.
        editor = getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE).edit();

        // Seeds four recommended shortcuts on the first run only. The flag stored right after
        // means later launches never add them again, even if the user has deleted them.
        if (!sp.getBoolean(getString(R.string.pref_key_add_recomm_site), false)) {
            shortcutController.add("Youtube", "https://youtube.com", BitmapFactory.decodeResource(this.getResources(), R.drawable.youtube));
            shortcutController.add("Facebook", "https://facebook.com", BitmapFactory.decodeResource(this.getResources(), R.drawable.fb));
            shortcutController.add("Twitter", "https://twitter.com", BitmapFactory.decodeResource(this.getResources(), R.drawable.twitter));
            shortcutController.add("Reddit", "https://reddit.com", BitmapFactory.decodeResource(this.getResources(), R.drawable.reddit));
            editor.putBoolean(getString(R.string.pref_key_add_recomm_site), true);
            editor.apply();
        }


        // The skin and status bar are reapplied from the saved night-mode preference on every
        // launch, so the app starts in the last chosen mode.
        if (sp.getBoolean(getString(R.string.pref_key_night_mode), false)) {
            SkinCompatManager.getInstance().loadSkin("night", null, 1);
        } else {
            SkinCompatManager.getInstance().restoreDefaultTheme();
        }


        setStatusBarColor(sp.getBoolean(getString(R.string.pref_key_night_mode), false));


        // Loaded after the seeding above, so on the first run the list already contains the
        // recommended sites.
        shortcuts = shortcutController.queryAllWithAdd();



        CoordinatorLayout.LayoutParams params =
                new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        params.setBehavior(new AppBarLayout.ScrollingViewBehavior());

        // One transaction collects all of the initial tab additions and is committed once, after
        // the current tab is shown.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        mInputUrlFragment = new InputUrlFragment();
        mTabManageFragment = new TabManageFragment();
        mSettingsFragment = new SettingsFragment();

        // These transitions are set only on Lollipop and later; on older devices the tab manager
        // appears without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTabManageFragment.setEnterTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.slide_bottom));
            mTabManageFragment.setExitTransition(new Fade());
        }

        // Index saved by change_show_browser_fragment. It may point past the restored list, in
        // which case getCurrentBrowserFragment falls back to 0.
        curBrowserIndex = sp.getInt(getString(R.string.pref_key_current_tab), 0);
        mBrowserFragmentList = new ArrayList<>();

        List<Tab> tabs = LitePal.findAll(Tab.class);
        // Tabs are restored only when the preference is on and the Tab table is non-empty.
        // Otherwise the Tab table is emptied and one new tab is created.
        if (sp.getBoolean(getString(R.string.pref_key_restore_tabs), false) && tabs != null && tabs.size() > 0) {

            BrowserFragment browserFragment = null;


            // Each restored tab keeps its database id, title and URL and is added hidden; the
            // single show below reveals only the current one.
            for (int i = 0; i < tabs.size(); i++) {
                Tab t = tabs.get(i);
                browserFragment = BrowserFragment.newInstance(t.getUrl(), t.getTitle(), t.getId());
                mBrowserFragmentList.add(browserFragment);
                transaction.add(R.id.main_container, browserFragment).hide(browserFragment);
            }
        } else {
            // Clears rows left from a previous session so that the table holds only the new tab
            // created next.
            LitePal.deleteAll(Tab.class);
            BrowserFragment browserFragment = newBrowserFragment();

            mBrowserFragmentList.add(browserFragment);
            // With a one-entry list, a saved index of 1 or more is reset to 0, so this always adds
            // the only fragment.
            transaction.add(R.id.main_container, getCurrentBrowserFragment());
        }

        AdBlocker.init(this);

        // Shows the current tab and commits every addition made above in one step.
        transaction.show(getCurrentBrowserFragment()).commit();

        // Logs the remotely configured ad interval, with "180" as the fallback when no value is
        // set.
        Log.i("interval", BrateLio.getConfig(this, "ad_interval_time", "180"));
        AdManager.getInstance().initInterstitialAds(this,
                "YOUR_INTERSTITIAL_AD_UNIT_ID_1", "YOUR_INTERSTITIAL_AD_UNIT_ID_2", "YOUR_INTERSTITIAL_AD_UNIT_ID_3");

        // Runs last, so the launch counter advances once for each onCreate.
        showRate();

    }


    /**
     * Sets the status bar background and icon contrast for the given mode. For example, with
     * isNightMode false on API 23 or later, the bar turns white and the light-status-bar flag
     * makes its icons dark; with true, the bar takes main_bg_night and the flag is cleared so the
     * icons turn light.
     */
    public void setStatusBarColor(boolean isNightMode) {
        Window window = getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){//设置状态栏颜色
            // The translucent flag has to be cleared and the system-bar background flag set, or
            // setStatusBarColor has no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (isNightMode) {
                window.setStatusBarColor(this.getResources().getColor(R.color.main_bg_night));
            } else {
                window.setStatusBarColor(Color.WHITE);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ //设置状态栏字体颜色
            View decorView = window.getDecorView();
            // Reads the current flags and changes only the light-status-bar bit, so any other
            // system UI flags already set are kept.
            int ui = decorView.getSystemUiVisibility();
            if (isNightMode)
                ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else
                ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(ui);
        }
    }

    /**
     * Returns one listener, built on the first call and reused for every download, so all tasks
     * share the same callbacks. Each callback finds the DownloadFile row whose taskid matches the
     * task and updates its status: 0 pending, 1 connected or in progress, 2 completed, 3 paused, 4
     * error. Tasks with no matching row are ignored.
     */
    public FileDownloadListener getDownloadListener() {
        if (mDownloadListener == null) {
            mDownloadListener = new FileDownloadListener() {
                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // The task id is passed as a string argument to the where clause, and only the
                    // first matching row is updated.
                    List<DownloadFile> files = LitePal.where("taskid=?", task.getId() + "").find(DownloadFile.class);
                    if (!files.isEmpty()) {
                        DownloadFile df = files.get(0);
                        df.setStatus(0);
                        // Only a positive total overwrites the stored size, so an unknown total
                        // does not erase a size recorded earlier.
                        if (totalBytes > 0)
                            df.setFileSize(totalBytes);
                        df.setSavedSize(soFarBytes);
                        df.save();

                        Log.i("br2", "pending total=" + totalBytes);
                    }
                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    Log.i("dl", "soFarBytes=" + soFarBytes + " | taskid=" + task.getId());
                    List<DownloadFile> files = LitePal.where("taskid=?", task.getId() + "").find(DownloadFile.class);
                    if (!files.isEmpty()) {
                        DownloadFile df = files.get(0);
                        df.setSavedSize(soFarBytes);
                        if (totalBytes > 0)
                            df.setFileSize(totalBytes);
                        df.setStatus(1);
                        df.save();
                        // Carries the saved DownloadFile to EventBus subscribers. Progress,
                        // completed, paused and error post this message, while pending and
                        // connected only save the row.
                        EventBus.getDefault().post(new DownloadMessage(df));
                    }
                    Log.i("br2", "progress files size=" + files.size());
                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    Log.i("dl", "completed");
                    List<DownloadFile> files = LitePal.where("taskid=?", task.getId() + "").find(DownloadFile.class);
                    if (!files.isEmpty()) {
                        DownloadFile df = files.get(0);
                        df.setStatus(2);
                        // On completion the byte counts come from the task itself rather than from
                        // the last progress call, so the final row holds the finished size.
                        df.setSavedSize(task.getSmallFileSoFarBytes());
                        df.setFileSize(task.getSmallFileTotalBytes());
                        df.save();
                        EventBus.getDefault().post(new DownloadMessage(df));
                    }
                    Log.i("br2", "completed files size=" + files.size());

                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    Log.i("dl", "puased");
                    List<DownloadFile> files = LitePal.where("taskid=?", task.getId() + "").find(DownloadFile.class);
                    if (!files.isEmpty()) {
                        DownloadFile df = files.get(0);
                        // A pause records only how far the download got and keeps the stored total
                        // size.
                        df.setStatus(3);
                        df.setSavedSize(soFarBytes);
                        df.save();
                        EventBus.getDefault().post(new DownloadMessage(df));
                    }
                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {


                    Log.i("dl", "task=" + task.getFilename() + " |error=" + e.getMessage());
                    List<DownloadFile> files = LitePal.where("taskid=?", task.getId() + "").find(DownloadFile.class);
                    if (!files.isEmpty()) {
                        DownloadFile df = files.get(0);
                        // An error changes only the status; the sizes keep their last values.
                        df.setStatus(4);
                        df.save();
                        EventBus.getDefault().post(new DownloadMessage(df));
                    }
                }

                @Override
                protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {


                    List<DownloadFile> files = LitePal.where("taskid=?", task.getId() + "").find(DownloadFile.class);
                    if (!files.isEmpty()) {
                        DownloadFile df = files.get(0);
                        // Connecting marks the row as in progress without posting a message; the
                        // first progress callback is the one that notifies subscribers.
                        df.setStatus(1);
                        df.save();
                        Log.d("br2", "connect totoal=" + totalBytes);
                    }
                }

                // Block completion, retries and warnings leave the row unchanged.
                @Override
                protected void blockComplete(BaseDownloadTask task) {
                }


                @Override
                protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                }

                @Override
                protected void warn(BaseDownloadTask task) {
                }
            };
        }
        return mDownloadListener;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            default:
                break;
        }
    }


    /**
     * Asks for both storage permissions only when the API level is above Lollipop and write access
     * is missing; the result arrives in onRequestPermissionsResult.
     */
    public void checkPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //申请WRITE_EXTERNAL_STORAGE权限
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE,
                        REQUEST_PERMISSION_CODE);

            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The results are only logged; nothing else in this class reacts to a denial.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                Log.i("MainActivity", "申请的权限为：" + permissions[i] + ",申请结果：" + grantResults[i]);
            }
        }
    }


    /**
     * Persists the edited shortcut, then calls updateSite on the current tab so that it picks up
     * the change.
     */
    public void updateShortcut(Shortcut shortcut) {
        shortcutController.update(shortcut);
        getCurrentBrowserFragment().updateSite();
    }

    /**
     * Removes the shortcut from both the database and the in-memory list shared with fragments.
     */
    public void deleteShortcut(Shortcut shortcut) {
        shortcutController.delete(shortcut);
        shortcuts.remove(shortcut);
    }

    /**
     * Adds a shortcut unless one with the same URL already exists, in which case only a toast
     * appears. The new entry goes just before the last entry, so the last entry stays last. For
     * example, [A, B, C] becomes [A, B, new, C], leaving the new shortcut at size minus 2, the
     * position the icon callback updates.
     */
    public void addShortcut(Shortcut shortcut) {

        if (shortcutController.queryByUrl(shortcut.getUrl()) == null) {
            shortcutController.add(shortcut);
            if (shortcuts.size() > 1) {
                shortcuts.add(shortcuts.size() - 1, shortcut);
            } else {
                shortcuts.add(0, shortcut);
            }
            // Only strings that UrlUtils accepts as URLs are loaded in the hidden view; the
            // shortcut is kept either way, with whatever icon it already has.
            if (UrlUtils.isUrl(shortcut.getUrl())) {
                // load the page in a hidden web view to fetch its icon
                if (hiddenAgentWeb == null) {
                    // Built once on first use and attached to hiddenWebLayout; later shortcuts
                    // reuse it by loading a new URL.
                    hiddenAgentWeb = AgentWeb.with(this)
                            .setAgentWebParent(hiddenWebLayout, -1, new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT))
                            .useDefaultIndicator()
                            .setWebChromeClient(hiddenWebChromeClient)
                            .createAgentWeb()
                            .ready()
                            .go(shortcut.getUrl());
                } else {
                    hiddenAgentWeb.getUrlLoader().loadUrl(shortcut.getUrl());
                }
            }
            getCurrentBrowserFragment().updateSite();
        } else {
            Toast.makeText(MainActivity.this, getString(R.string.shortcut_added), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives favicons from the hidden web view and stores each one on the shortcut at size minus
     * 2, the position where addShortcut places the newest entry.
     */
    private WebChromeClient hiddenWebChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {

            if (icon != null) {
                Shortcut shortcutItem = shortcuts.get(shortcuts.size() - 2);
                if (shortcutItem != null) {
                    // The bitmap is converted to bytes and saved through the controller before the
                    // current tab refreshes.
                    shortcutItem.setIcon(Utils.Bitmap2Bytes(icon));
                    shortcutController.update(shortcutItem);
                    getCurrentBrowserFragment().updateSite();
                }
            } else {
                Log.i("icon", "is null");
            }
            super.onReceivedIcon(view, icon);
        }

    };

    /**
     * Returns the live list rather than a copy, so callers see later additions and removals.
     */
    public List<Shortcut> getShortcuts() {
        return shortcuts;
    }

    public int getCurBrowserIndex() {
        return curBrowserIndex;
    }

    /**
     * Does no bounds check; getCurrentBrowserFragment corrects an index past the end to 0 on its
     * next call.
     */
    public void setCurBrowserIndex(int index) {
        curBrowserIndex = index;
    }

    /**
     * Falls back to the first tab when the index is at or past the end, and writes the corrected
     * value back. For example, index 3 with two tabs becomes 0. The list must hold at least one
     * tab, or get throws.
     */
    public BrowserFragment getCurrentBrowserFragment() {
        if (curBrowserIndex >= mBrowserFragmentList.size()) {
            curBrowserIndex = 0;
        }
        return mBrowserFragmentList.get(curBrowserIndex);
    }

    public List<BrowserFragment> getBrowserFragmentList() {
        return mBrowserFragmentList;
    }

    /**
     * Saves a Tab row first so that it has a database id, then builds a fragment with an empty URL
     * and title tied to that id.
     */
    private BrowserFragment newBrowserFragment() {
        Tab tab = new Tab();
        tab.setTitle(getString(R.string.new_tab));
        tab.setUrl("");
        tab.save();
        return BrowserFragment.newInstance("", "", tab.getId());
    }

    /**
     * Dispatches on the bundle's action string, and most cases build their changes on the shared
     * transaction fm and commit it. The action must be present, since switching on a null String
     * throws NullPointerException.
     */
    @Override
    public void onFragmentInteraction(Bundle data) {

        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE).edit();


        BottomDialogFragment mBottomDialogFragment;

        // Read for every action but used only by go_url, which then needs it to be non-null.
        String from = data.getString("from");


        switch (data.getString("action")) {
            // Pops the top entry of the fragment back stack.
            case "go_home":
                getSupportFragmentManager().popBackStack();
                break;
            case "input_url":
                // show the url input in place of the current tab
                fm.hide(getCurrentBrowserFragment());

                // A new instance seeded with the current tab's URL is built each time, so the
                // input starts from the page being viewed.
                mInputUrlFragment = InputUrlFragment.newInstance(getCurrentBrowserFragment().getUrl(), "");
                if (mInputUrlFragment.isAdded()) {
                    fm.show(mInputUrlFragment);
                } else {
                    fm.add(R.id.main_container, mInputUrlFragment);
                }

                fm.commit();
                break;
            case "go_url":
                String url = data.getString("url");

                BrowserFragment browserFragment = getCurrentBrowserFragment();

                // A no-transition enter animation makes the tab reappear instantly when the input
                // fragment goes away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    browserFragment.setEnterTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.no_transition));
                }
                // Full mode is requested only when the URL came from the input fragment; other
                // senders load the page in normal mode.
                boolean fullMode = from.equals("input_url_fragment");
                browserFragment.goUrl(url, fullMode);

                // The tab is added rather than shown when it is not in the container yet; the
                // input fragment is removed either way.
                if (browserFragment.isAdded()) {
                    fm.remove(mInputUrlFragment).show(browserFragment).commit();
                } else {
                    fm.remove(mInputUrlFragment).add(R.id.main_container, browserFragment).commit();
                }

                break;
            case "close_input_url":
                // close input url and go back to the browser fragment
                browserFragment = getCurrentBrowserFragment();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    browserFragment.setEnterTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.no_transition));
                }
                fm.remove(mInputUrlFragment).show(browserFragment).commit();
                break;
            case "add_browser_fragment":
                fm.hide(mTabManageFragment);
                // Every tab is hidden before the new one is added, so only the new tab is visible.
                for (BrowserFragment b : mBrowserFragmentList) {
                    fm.hide(b);
                }

                browserFragment = newBrowserFragment();
                mBrowserFragmentList.add(browserFragment);
                // The new tab becomes current. For example, with three tabs open, the new one sits
                // at index 3.
                curBrowserIndex = mBrowserFragmentList.size() - 1;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    browserFragment.setEnterTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.slide_top));
                }
                fm.add(R.id.main_container, browserFragment).commit();
                break;
            case "clear_browser_fragment":

                // clearBrowserFragment commits its own removal of every tab and empties both the
                // list and the Tab table. A fresh tab is then added as the only entry, so the
                // index set below is 0.
                clearBrowserFragment();

                mBrowserFragmentList.add(newBrowserFragment());
                curBrowserIndex = mBrowserFragmentList.size() - 1;
                fm.hide(mTabManageFragment).add(R.id.main_container, getCurrentBrowserFragment()).commit();
                break;
            case "close_tab_manage_fragment":


                fm.hide(mTabManageFragment).show(getCurrentBrowserFragment()).commit();
                break;
            case "show_tab_manage_fragment":
                // The tab manager is added with a tag the first time and only shown afterwards;
                // commitAllowingStateLoss lets the change go through even after the activity state
                // has been saved.
                if (mTabManageFragment.isAdded()) {
                    fm.hide(getCurrentBrowserFragment()).show(mTabManageFragment).commitAllowingStateLoss();
                } else {
                    fm.hide(getCurrentBrowserFragment()).add(R.id.main_container, mTabManageFragment, "TAB_MANAGE_FRAGMENT").commitAllowingStateLoss();
                }
                break;
            case "pop_bottom_menu":
                mBottomDialogFragment = new BottomDialogFragment();
                // Added by tag only, with no container id, so it is not placed in main_container.
                fm.add(mBottomDialogFragment, "dialog").commitAllowingStateLoss();
                break;
            case "change_show_browser_fragment":

                // Clamps the requested position into the list. For example, position 5 with three
                // tabs becomes 2, and a negative position becomes 0.
                int index = data.getInt("tab_position", 0);
                if (index < 0)
                    index = 0;
                if (index >= mBrowserFragmentList.size()) {
                    index = mBrowserFragmentList.size() - 1;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BrowserFragment bf = mBrowserFragmentList.get(index);
                    bf.setEnterTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.slide_top));
                }

                // The old current tab is hidden before curBrowserIndex is moved to the new
                // index.
                fm.hide(mTabManageFragment).hide(getCurrentBrowserFragment()).show(mBrowserFragmentList.get(index)).commit();
                curBrowserIndex = index;
                // Saved so that onCreate reopens this tab on the next launch.
                editor.putInt(getString(R.string.pref_key_current_tab), index);
                editor.apply();
                break;
            case "show_bookmark":
                // A new bookmark/history fragment is added on each open, and close_bookmark
                // removes it through this field.
                mBookmarkHistoryFragment = BookmarkHistoryFragment.newInstance();
                fm.add(R.id.main_container, mBookmarkHistoryFragment, "history_bookmark").commit();
                break;
            case "close_bookmark":
                // A non-empty URL passed back is loaded in the current tab before the fragment
                // closes.
                if (!TextUtils.isEmpty(data.getString("url"))) {
                    getCurrentBrowserFragment().goUrl(data.getString("url"), false);
                }
                fm.remove(mBookmarkHistoryFragment).commit();
                break;
            case "add_bookmark":

                browserFragment = getCurrentBrowserFragment();

                // Empty pages and about:blank are never bookmarked, and a URL that is already
                // bookmarked only triggers a toast.
                if (!TextUtils.isEmpty(browserFragment.getUrl()) && !browserFragment.getUrl().equals("about:blank")) {
                    if (bookmarkController.queryByUrl(browserFragment.getUrl()) != null) {
                        Toast.makeText(MainActivity.this, getString(R.string.bookmark_existed), Toast.LENGTH_SHORT).show();
                    } else {

                        bookmarkController.add(browserFragment.getPageTitle(), browserFragment.getUrl());
                        Toast.makeText(MainActivity.this, getString(R.string.add_bookmark_success), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case "show_settings_fragment":

                // The settings fragment created in onCreate is reused: it is added when it is not
                // in the container and shown otherwise, while the current tab is hidden.
                if (mSettingsFragment.isAdded()) {
                    fm.show(mSettingsFragment);
                } else {
                    fm.add(R.id.main_container, mSettingsFragment, "settings_fragment");
                }
                fm.hide(getCurrentBrowserFragment()).commit();
                break;
            case "close_settings_fragment":
                // Removing rather than hiding means the next show_settings_fragment adds it to the
                // container again.
                fm.remove(mSettingsFragment).show(getCurrentBrowserFragment()).commit();
                break;
            case "show_clear_data_fragment":
                // A null field means the fragment is not in the container, so it is created and
                // added; otherwise it is only shown.
                if (mClearDataFragment == null) {
                    mClearDataFragment = ClearDataFragment.newInstance();
                    fm.add(R.id.main_container, mClearDataFragment, "clear_data_fragment").commit();
                } else {
                    fm.show(mClearDataFragment).commit();
                }
                break;
            case "close_clear_data_fragment":
                fm.remove(mClearDataFragment).commit();
                // Reset so that the next show builds a new instance.
                mClearDataFragment = null;
                break;
            case "show_download_fragment":
                // Created when null, then either added or shown depending on whether it is already
                // in the container.
                if (mDownloadFragment == null) {
                    mDownloadFragment = DownloadFragment.newInstance();
                }
                if (mDownloadFragment.isAdded()) {
                    fm.show(mDownloadFragment).commit();
                } else {
                    fm.add(R.id.main_container, mDownloadFragment, "download_fragment").commit();
                }
                break;
            case "close_download_fragment":

                fm.remove(mDownloadFragment).commit();
                mDownloadFragment = null;
                break;
            case "upgrade_browser_setting":

                // Applies the no-picture preference to every tab; tabs whose AgentWeb has not been
                // built yet are skipped.
                for (BrowserFragment b : mBrowserFragmentList)
                    if (b != null && b.getAgentWeb() != null)
                        b.getAgentWeb().getAgentWebSettings().getWebSettings().setBlockNetworkImage(sp.getBoolean(getString(R.string.pref_key_no_picture), false));
                break;
            case "switch_night_mode":

                // wasOn holds the value before the toggle. The branches below act on the new state,
                // which is !wasOn.
                boolean wasOn = sp.getBoolean(getString(R.string.pref_key_night_mode), false);
                editor.putBoolean(getString(R.string.pref_key_night_mode), !wasOn);
                editor.apply();
                // Turning night mode on updates the tabs before the status bar and skin; turning
                // it off restores the skin and status bar first and then the tabs.
                if (!wasOn) {
                    for (BrowserFragment b : mBrowserFragmentList) {
                        b.openNightMode();
                        b.refreshUI();
                    }
                    setStatusBarColor(true);
                    SkinCompatManager.getInstance().loadSkin("night", null, 1);
                } else {
                    SkinCompatManager.getInstance().restoreDefaultTheme();
                    setStatusBarColor(false);
                    for (BrowserFragment b : mBrowserFragmentList) {
                        b.closeNightMode();
                        b.refreshUI();
                    }
                }

                break;
            case "switch_incognito_mode":

                // Each tab redraws its tab icon after the incognito flag flips.
                wasOn = sp.getBoolean(getString(R.string.pref_key_incognito_mode), false);
                editor.putBoolean(getString(R.string.pref_key_incognito_mode), !wasOn);
                editor.apply();
                if (!wasOn) {
                    Toast.makeText(MainActivity.this, getString(R.string.incognito_on), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.incognito_off), Toast.LENGTH_SHORT).show();
                }
                for (BrowserFragment b : mBrowserFragmentList) {
                    b.updateTabIcon();
                }
                break;
            case "switch_desktop_mode":

                wasOn = sp.getBoolean(getString(R.string.pref_key_desktop), false);
                editor.putBoolean(getString(R.string.pref_key_desktop), !wasOn);
                editor.apply();
                String ua = "";
                // Turning desktop mode on picks the desktop user agent, and turning it off sets a
                // fixed mobile user-agent string.
                if (!wasOn) {
                    ua = WebSettings.DESKTOP_USER_AGENT;
                } else {
                    ua = "Mozilla/5.0 (Linux; Android 6.0.1; Nexus 10 Build/MOB31T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.163 Safari/537.36";
                }

                // Every built tab gets the new agent, but only the current tab reloads now; the
                // other tabs send it on their next load.
                for (BrowserFragment b : mBrowserFragmentList) {
                    if (b != null && b.getAgentWeb() != null)
                        b.getAgentWeb().getAgentWebSettings().getWebSettings().setUserAgentString(ua);
                }

                AgentWeb agentWeb = getCurrentBrowserFragment().getAgentWeb();
                if (agentWeb != null)
                    agentWeb.getWebCreator().getWebView().reload();

                break;
            case "open_full_mode":

                // The remaining actions forward straight to the current tab.
                getCurrentBrowserFragment().switchFullMode(true);
                break;
            case "download_page":
                getCurrentBrowserFragment().downloadPage();
                break;
            case "find_on_page":
                getCurrentBrowserFragment().switchFindOnPage(true);
                break;
            case "scan":
                getCurrentBrowserFragment().scan();
                break;
            case "exit_app":
                // Finishes this activity, after which onDestroy releases the hidden web view.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Closes the download list and shows the current tab, then sets the tab's page URL before
     * loading url, so the tab holds pageUrl while the link loads. Requires mDownloadFragment to be
     * set, and leaves it null afterwards.
     */
    public void openDownloadPage(String url, String pageUrl) {
        getSupportFragmentManager().beginTransaction().remove(mDownloadFragment).show(getCurrentBrowserFragment()).commit();
        mDownloadFragment = null;
        getCurrentBrowserFragment().setUrl(pageUrl);
        getCurrentBrowserFragment().goUrl(url, false);
    }


    /**
     * Removes every tab fragment in its own transaction, empties the list, resets the index to 0
     * and deletes all Tab rows, leaving nothing for onCreate to restore. Callers must add a new
     * tab afterwards, since getCurrentBrowserFragment cannot work on an empty list.
     */
    private void clearBrowserFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (BrowserFragment f : mBrowserFragmentList) {
            transaction.remove(f);
        }
        transaction.commit();
        mBrowserFragmentList.clear();
        curBrowserIndex = 0;

        LitePal.deleteAll(Tab.class);
    }


    private UnifiedNativeAd nativeAd;

    public UnifiedNativeAd getNativeAd() {
        return nativeAd;
    }

    /**
     * Counts launches and offers the rating dialog on every tenth launch until the user answers
     * it. The counter starts at 1 when absent and advances by one on each call, in both branches.
     * For example, a stored 10 with no rating shows the dialog and stores 11, while a stored 11
     * just stores 12.
     */
    public void showRate() {
        int launchTime = sp.getInt(getString(R.string.pref_key_app_launch_time), 1);
        if (!sp.getBoolean(getString(R.string.pref_key_is_rated), false) && launchTime % 10 == 0) {
            editor.putInt(getString(R.string.pref_key_app_launch_time), launchTime + 1);
            editor.apply();
            BrateLio.showRateDialog(this, new BrateLio.RateDialogListener() {
                @Override
                public void onShow(boolean b) {
                }

                @Override
                public void onClose() {
                }

                @Override
                public void onClick(int i) {
                    // Values above 4 are passed to clickToRate; any other value opens a feedback
                    // email filled with the device model, brand, Android release and country.
                    if (i > 4) {
                        BrateLio.clickToRate(MainActivity.this);
                    } else {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:feedback@example.com")); // only email apps should handle this

                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Scanner Feedback");
                        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getResources().getConfiguration().getLocales().get(0) : getResources().getConfiguration().locale;
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "---- Information below is helpful for us to fix bugs ---- Model: " + Build.MODEL + " Band: " + Build.BRAND + " Android version: " + Build.VERSION.RELEASE + " Country: " + locale.getCountry());
                        // The intent is started only when some installed app can handle mailto, so
                        // no activity is launched without a handler.
                        if (getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0) {
                            startActivity(emailIntent);
                        }

                    }
                    // Either answer marks the app as rated, so the dialog never returns; closing
                    // it without a click leaves the flag unset.
                    editor.putBoolean(getString(R.string.pref_key_is_rated), true);
                    editor.apply();

                }
            });
        } else {
            editor.putInt(getString(R.string.pref_key_app_launch_time), launchTime + 1);
            editor.apply();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Analytics session tracking is tied to resume and pause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the native ad when one is held.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // The hidden web view that fetches shortcut icons goes with the activity.
        if (hiddenAgentWeb != null) {
            hiddenAgentWeb.getWebLifeCycle().onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Supplies the skin library's delegate in place of AppCompat's default one, so the skin loaded
     * through SkinCompatManager can apply to this activity's views.
     */
    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        return SkinAppCompatDelegateImpl.get(this, this);
    }
}
