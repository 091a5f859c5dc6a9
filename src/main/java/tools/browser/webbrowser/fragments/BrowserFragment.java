/*
 * Runs one browser tab: a home screen of shortcut tiles, or a web page in an AgentWeb-managed
 * WebView that the first goUrl call creates. Page callbacks from mWebViewClient and
 * mWebChromeClient keep mUrl and pageTitle current, write the tab's LitePal Tab row, record
 * History and InputHistory entries, and redraw the back and forward icons. Night mode works by
 * injecting a Base64 style sheet into each page, and downloads go through a confirm dialog and
 * then FileDownloader, with a DownloadFile row saved for each. onAttach must set mCtx and
 * mListener before onCreate reads preferences. onViewCreated must bind the views before any code
 * path reaches goUrl, the night-mode switches or refreshBackForward.
 */
package tools.browser.webbrowser.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.just.agentweb.AbsAgentWebUIController;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebUIControllerImplBase;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.NestedScrollAgentWebView;
import com.just.agentweb.PermissionInterceptor;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.liulishuo.filedownloader.FileDownloader;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.yokeyword.fragmentation.SupportFragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

import tools.browser.webbrowser.MainActivity;
import tools.browser.webbrowser.R;
import tools.browser.webbrowser.ScanActivity;
import tools.browser.webbrowser.adapters.SearchEnginesAdapter;
import tools.browser.webbrowser.adapters.ShortcutAdapter;
import tools.browser.webbrowser.controllers.HistoryController;
import tools.browser.webbrowser.controllers.InputHistoryController;
import tools.browser.webbrowser.controllers.ShortcutController;
import tools.browser.webbrowser.interfaces.OnFragmentInteractionListener;
import tools.browser.webbrowser.models.DownloadFile;
import tools.browser.webbrowser.models.DownloadMessage;
import tools.browser.webbrowser.models.History;
import tools.browser.webbrowser.models.InputHistory;
import tools.browser.webbrowser.models.SearchEngineItem;
import tools.browser.webbrowser.models.Shortcut;
import tools.browser.webbrowser.models.Tab;
import tools.browser.webbrowser.settings.WebSettings;
import tools.browser.webbrowser.utils.AdBlocker;
import tools.browser.webbrowser.utils.AdManager;
import tools.browser.webbrowser.utils.DensityUtils;
import tools.browser.webbrowser.utils.UrlUtils;

/**
 * Each instance is tied to one tab by tabId; when tabId is 0 or less, none of the update paths
 * touch a Tab row.
 */
public class BrowserFragment extends SupportFragment {
	/**
	 * These Bundle keys are written by newInstance and read back in onCreate, so both sides must
	 * use the same constants.
	 */
	private static final String ARG_URL = "param1";
	private static final String ARG_TITLE = "param2";
	private static final String ARG_TAB_ID = "tabId";

	/**
	 * Request code for ScanActivity; onActivityResult acts only on this code.
	 */
	public static final int REQUEST_CODE_SCAN = 0x00000001;
	public static final int REQUEST_CODE_PHOTO = 0x00000002;

	/**
	 * mUrl is the current address as last set by goUrl or a loading callback; "" and about:blank
	 * both mean the home screen. mUrlBak is assigned alongside it in onCreate, goUrl and
	 * shouldOverrideUrlLoading.
	 */
	private String mUrl, mUrlBak;
	private String pageTitle;
	private boolean firstOpen = true;
	/**
	 * Set from goUrl's input argument; onReceivedTitle reads it to record one InputHistory entry
	 * and then clears it.
	 */
	private boolean fromInput = false;
	private boolean pageSuccess = false;
	/**
	 * pageError is set by main-frame errors and read in onPageFinished to skip history;
	 * onPageFinished then resets it so the next load starts clean.
	 */
	private boolean pageError = false;
	private long tabId;
	/**
	 * Read by showBrowser as well as switchFullMode, so the app bar stays hidden when a new page
	 * opens in full mode.
	 */
	private boolean fullMode = false;
	/**
	 * Drawable ids for the back and forward icons. The night-mode switches swap them between day
	 * and night sets, and refreshBackForward applies them.
	 */
	private int backResId, backDisabledResId, forwardResId, forwardDisabledResId;

	private OnFragmentInteractionListener mListener;
	private AgentWeb mAgentWeb;
	private CoordinatorLayout mWebLayout;
	/**
	 * Holds the last captured thumbnail; it starts as the home drawable and is replaced by each
	 * capture in getThumbnail.
	 */
	private Bitmap mThumbnail;
	private HistoryController historyController;
	private InputHistoryController inputHistoryController;
	private ShortcutController shortcutController;
	/**
	 * The last History row written; onPageFinished compares against it, so finishing the same URL
	 * again updates its title instead of adding a row.
	 */
	private History history;
	private RelativeLayout homeLayout, rlBtList, rlBtForward, rlBtBack, rlBtHome, rlQrcode;
	private RelativeLayout rlFindNext, rlFindPrev;
	private LinearLayout bottomBarLayout, lyFindOnPageLayout, browserTopBarLayout, homeTopBarLayout;
	private FrameLayout flTabLayout;
	private EditText edtFind;
	private ImageView imgCloseFind, imgSearchIcon, imgSearchIcon2, imgHome, imgList, imgBtTabs,imgBack,imgForward;
	private TextView mPageTitle;
	private TextView mInputHint;
	private TextView txtTabNum;
	private ImageView mRefresh, floatFullBtn;
	private Context mCtx;
	private SharedPreferences sp;
	private ShortcutAdapter shortcutAdapter;
	private List<Shortcut> shortcuts;
	private GridView sitesGrid;
	/**
	 * A copy of the last ACTION_DOWN on the web view; showPopupWindow uses its screen coordinates
	 * to place the image menu.
	 */
	private MotionEvent mEvent;
	private PopupWindow mPopupWindow, mSearchPopupWindow, mShortcutPopupWindow;
	private AppBarLayout appBarLayout;
	/**
	 * css holds the raw night style sheet in Base64. nightModeCode is a javascript: URL that
	 * decodes css with atob, appends it as a style tag with id __night, and returns early if that
	 * tag already exists, so repeated injections never stack.
	 */
	private String css, nightModeCode;
	private FrameLayout flAdPlaceHolder;

	public long getTabId(){
		return tabId;
	}
	public void setUrl(String url){
		mUrl = url;
	}
	public AgentWeb getAgentWeb(){
		return mAgentWeb;
	}
	/**
	 * Reports the home state as "", so callers only need to test for an empty string.
	 */
	public String getUrl(){
		if(mUrl == null || mUrl.equals("about:blank"))
			return "";
		return mUrl;
	}
	/**
	 * The arguments go into a Bundle so they survive when the framework recreates the fragment;
	 * onCreate reads them back.
	 */
	public static BrowserFragment newInstance(String url, String title, long tabId) {
		BrowserFragment fragment = new BrowserFragment();
		Bundle args = new Bundle();
		args.putString(ARG_URL, url);
		args.putString(ARG_TITLE, title);
		args.putLong(ARG_TAB_ID, tabId);
		fragment.setArguments(args);
		Log.d("tab", "newinstance tabid="+tabId);
		return fragment;
	}
	public BrowserFragment() {
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Both address fields start from the argument; onViewCreated later loads it if it is a
			// real address.
			mUrlBak = mUrl = getArguments().getString(ARG_URL);
			pageTitle = getArguments().getString(ARG_TITLE);
			tabId = getArguments().getLong(ARG_TAB_ID);
		}
		Log.d("tab", "tabId=" + tabId);
		// This overwrites the title argument, so getPageTitle returns the new-tab string until a
		// page reports its own title.
		pageTitle = getResources().getString(R.string.new_tab);
		// mCtx is set in onAttach, which the framework calls before onCreate, so sp is ready for
		// every later method.
		sp = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_browser, container, false);
	}

	/**
	 * Binds views and listeners, applies the saved night mode, and then loads mUrl if it holds a
	 * real address. The view fields must be assigned first, because openNightMode, closeNightMode
	 * and goUrl write to imgBack, imgForward, imgBtTabs and mPageTitle.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		imgBack = view.findViewById(R.id.img_bt_back);
		imgForward = view.findViewById(R.id.img_bt_forward);
		
		historyController = new HistoryController();
		inputHistoryController = new InputHistoryController();
		shortcutController = new ShortcutController(mCtx);
		homeTopBarLayout = view.findViewById(R.id.home_top_bar_layout);
		browserTopBarLayout = view.findViewById(R.id.browser_top_bar_layout);
		sitesGrid = view.findViewById(R.id.sites_grid);
		rlQrcode = view.findViewById(R.id.qrcode_scan);
		imgSearchIcon = view.findViewById(R.id.search_icon);
		imgSearchIcon2 = view.findViewById(R.id.search_icon2);

		floatFullBtn = view.findViewById(R.id.float_full);

		lyFindOnPageLayout = view.findViewById(R.id.find_on_page_layout);
		edtFind = view.findViewById(R.id.edt_find);
		imgCloseFind = view.findViewById(R.id.close_find_on_page);
		rlFindNext = view.findViewById(R.id.rl_find_on_page_next);
		rlFindPrev = view.findViewById(R.id.rl_find_on_page_prev);


		// The floating button is visible only in full mode, and it leaves that mode.
		floatFullBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFullMode(false);
			}
		});
		rlQrcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera permission is requested before ScanActivity starts; if it is denied,
				// nothing happens.
				AndPermission.with(mCtx).runtime().permission("android.permission.CAMERA").onGranted(new Action<List<String>>() {
					@Override
					public void onAction(List<String> permissions) {
						Intent intent = new Intent(mCtx, ScanActivity.class);
						startActivityForResult(intent, REQUEST_CODE_SCAN);
					}
				}).onDenied(new Action<List<String>>() {
					@Override
					public void onAction(List<String> permissions) {

					}
				}).start();
			}
		});
		// The list comes from MainActivity, and the adapter and delete handlers all use this one
		// list. A delete goes through the activity and is then followed by notifyDataSetChanged to
		// redraw the grid.
		shortcuts = ((MainActivity)mCtx).getShortcuts();
		shortcutAdapter = new ShortcutAdapter(mCtx, shortcuts);

		sitesGrid.setAdapter(shortcutAdapter);
		sitesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// getChildAt takes an index among visible children, so the adapter position is
				// offset by the first visible position: position 7 with first visible 4 gives
				// child 3. While the tile's delete button is showing, taps do nothing.
				View deleteBtn = parent.getChildAt(position - parent.getFirstVisiblePosition()).findViewById(R.id.delete_site);
				if(deleteBtn.getVisibility() == View.GONE) {
					// The add tile opens an empty ShortcutFragment. Any other tile navigates,
					// unless its URL is empty.
					if (shortcuts.get(position).getAddBtn()) {
						ShortcutFragment shortcutFragment = new ShortcutFragment();
						shortcutFragment.show(getFragmentManager(), "lose");
					} else {
						if(!shortcuts.get(position).getUrl().equals(""))
							goUrl(shortcuts.get(position).getUrl(),false);


					}

				}
			}
		});
		shortcutAdapter.setOnItemDeleteClickListener(new ShortcutAdapter.onItemDeleteListener() {
			@Override
			public void onDeleteClick(int i) {
				Shortcut shortcut = shortcuts.get(i);
				if(shortcut != null) {
					((MainActivity) mCtx).deleteShortcut(shortcut);
					shortcutAdapter.notifyDataSetChanged();
				}
			}
		});
		sitesGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				// The popup goes 5dp right of the tile's left edge and below it by its bottom plus
				// its measured height plus 15dp. Returning true consumes the long press, so no
				// item click follows.
				int top = view.getTop();
				int bottom = view.getBottom();
				int right = view.getRight();
				int left = view.getLeft();

				// The last entry in the list never gets the edit/delete popup.
				if(pos < shortcuts.size() - 1) {
					showShortcutPopupWindow(left + DensityUtils.dip2px(mCtx, 5),
							bottom + view.getMeasuredHeight() + DensityUtils.dip2px(mCtx, 15), pos);
				}
				parent.setClickable(false);
				return true;
			}
		});
		pageTitle = mCtx.getString(R.string.new_tab);
		mWebLayout = view.findViewById(R.id.web_layout);
		appBarLayout = view.findViewById(R.id.appbar);
		mPageTitle = view.findViewById(R.id.txt_page_title);
		// The current mUrl goes along in the bundle so the activity's input screen can show it;
		// the hint below sends the same action without a URL.
		mPageTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("from","browser_fragment");
				bundle.putString("action","input_url");
				bundle.putString("url",mUrl);
				mListener.onFragmentInteraction(bundle);
			}
		});
		mThumbnail = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.home);
		mRefresh = view.findViewById(R.id.browser_refresh);
		mRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before goUrl has run there is no web view, so the refresh tap is ignored.
				if(mAgentWeb != null)
					mAgentWeb.getWebCreator().getWebView().reload();
			}
		});
		homeLayout = view.findViewById(R.id.home_layout);
		homeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the home background switches the shortcut grid's delete mode on or off.
				shortcutAdapter.setShowDelete(!shortcutAdapter.getShowDelete());
				shortcutAdapter.notifyDataSetChanged();
			}
		});
		mInputHint = view.findViewById(R.id.input_hint);

		mInputHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("Debug", "i need send msg to activity");
				Bundle bundle = new Bundle();
				bundle.putString("from", "browser_fragment");
				bundle.putString("action", "input_url");
				mListener.onFragmentInteraction(bundle);
			}
		});

		txtTabNum = view.findViewById(R.id.txt_bt_tab_num);
		// txtTabNum was found just above; updateTabNum writes to it.
		updateTabNum();
		imgHome = view.findViewById(R.id.img_bt_home);
		imgList = view.findViewById(R.id.img_bt_list);
		rlBtList = view.findViewById(R.id.rl_bt_list);
		rlBtList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bottom-menu request is sent from the ad callback, so the menu opens only
				// after the interstitial flow returns.
				AdManager.getInstance().showInterstitialAd(false, result -> {
					// 创建Bundle来传递数据
					Bundle bundle = new Bundle();
					// 从哪里来
					bundle.putString("from", "browser_fragment");
					// 要做什么
					bundle.putString("action", "pop_bottom_menu");
					mListener.onFragmentInteraction(bundle);});

			}
		});
		imgBtTabs = view.findViewById(R.id.img_bt_tabs);
		flTabLayout = view.findViewById(R.id.fl_bt_tabs);
		flTabLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tab manager request is also sent from the ad callback, after the
				// interstitial flow ends.
				AdManager.getInstance().showInterstitialAd(false, result -> {
					Bundle bundle = new Bundle();
					bundle.putString("from","browser_fragment");
					bundle.putString("action","show_tab_manage_fragment");
					mListener.onFragmentInteraction(bundle);});

			}
		});
		rlBtBack = view.findViewById(R.id.rl_bt_back);
		rlBtBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		rlBtForward = view.findViewById(R.id.rl_bt_forward);
		rlBtForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The forward icon state changes after goForward, so the icons are redrawn right
				// away.
				if(mAgentWeb != null){
					if(mAgentWeb.getWebCreator().getWebView().canGoForward()){
						mAgentWeb.getWebCreator().getWebView().goForward();
						refreshBackForward();
					}

				}
			}
		});

		rlBtHome = view.findViewById(R.id.rl_bt_home);

		rlBtHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goHome();
			}
		});

		bottomBarLayout = view.findViewById(R.id.bottom_bar);
		// Reads the whole night style sheet into a buffer sized by available(). A read error is
		// logged, and the finally block still closes the stream.
		InputStream inputStream = mCtx.getResources().openRawResource(R.raw.night);
		byte[] buffer = new byte[0];
		try {
			buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
		} catch (IOException e) {
			Log.e("io exception", e.getMessage());
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				Log.e("io exception", e.getMessage());
			}
		}
		// NO_WRAP keeps the Base64 text on one line, so it fits inside the single-quoted
		// JavaScript string built below.
		css = Base64.encodeToString(buffer, Base64.NO_WRAP);
		nightModeCode = "javascript:(function() {" +
				"if(document.getElementById('__night') != null ){" +
				"return false;" +
				"} " +
				"var parent = document.getElementsByTagName('head').item(0);" +
				"var style = document.createElement('style');" +
				"style.id='__night';" +
				"style.type = 'text/css';" +
				"style.innerHTML = window.atob('" + css + "');" +
				"parent.appendChild(style)" +
				"})();";
		// This runs even before a web view exists: it picks the day or night icon set and shows
		// the back and forward icons as disabled.
		if (sp.getBoolean(getString(R.string.pref_key_night_mode), false)) {
			openNightMode();
		} else {
			closeNightMode();
		}

		// Only a real address starts a load; otherwise the home layout stays in place.
		if(!TextUtils.isEmpty(mUrl) && !mUrl.equals("about:blank")){

			goUrl(mUrl, false);
		}

		imgSearchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both search icons open the same popup, 15dp from the left and 70dp from the top.
				showSearchEnginesPopupWindow(DensityUtils.dip2px(mCtx, 15), DensityUtils.dip2px(mCtx, 70));
			}
		});

		imgSearchIcon2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchEnginesPopupWindow(DensityUtils.dip2px(mCtx, 15), DensityUtils.dip2px(mCtx, 70));
			}
		});

		// The icon matches the engine saved in preferences.
		setSearchIcon();


		imgCloseFind.setOnClickListener(v -> switchFindOnPage(false));

		// Each edit runs findAllAsync again over the whole text; the prev and next buttons then
		// step through the matches it found.
		edtFind.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(mAgentWeb != null){
					mAgentWeb.getWebCreator().getWebView().findAllAsync(edtFind.getText().toString());
				}
			}
		});

		rlFindPrev.setOnClickListener(v -> {
			if(mAgentWeb != null){
				mAgentWeb.getWebCreator().getWebView().findNext(false);
			}
		});

		rlFindNext.setOnClickListener(v -> {
			if(mAgentWeb != null){
				mAgentWeb.getWebCreator().getWebView().findNext(true);
			}
		});

		}

	/**
	 * true hides the bottom bar and the app bar and drops the bottom margins of the web and home
	 * layouts. If the app bar is fully expanded (y 0), the web layout moves up by its height: a
	 * 56px bar gives translationY -56. false restores margins equal to the bottom bar's height and
	 * resets the translation.
	 */
	public void switchFullMode(boolean mode){
		fullMode = mode;
		if(fullMode){
			floatFullBtn.setVisibility(View.VISIBLE);
			bottomBarLayout.setVisibility(View.GONE);

			CoordinatorLayout.LayoutParams lParam = (CoordinatorLayout.LayoutParams) mWebLayout.getLayoutParams();
			lParam.bottomMargin = 0;
			mWebLayout.setLayoutParams(lParam);
			if(appBarLayout.getY() == 0){
				mWebLayout.setTranslationY(-appBarLayout.getHeight());
			}
			appBarLayout.setVisibility(View.GONE);
			lParam = (CoordinatorLayout.LayoutParams) homeLayout.getLayoutParams();
			lParam.bottomMargin = 0;
			homeLayout.setLayoutParams(lParam);
		}else{
			floatFullBtn.setVisibility(View.GONE);
			bottomBarLayout.setVisibility(View.VISIBLE);
			// The app bar comes back only when the home screen is hidden, because home never shows
			// it.
			if(homeLayout.getVisibility() == View.GONE)
				appBarLayout.setVisibility(View.VISIBLE);
			CoordinatorLayout.LayoutParams lParam = (CoordinatorLayout.LayoutParams) mWebLayout.getLayoutParams();
			lParam.bottomMargin = bottomBarLayout.getHeight();
			mWebLayout.setLayoutParams(lParam);
			mWebLayout.setTranslationY(0);
			lParam = (CoordinatorLayout.LayoutParams) homeLayout.getLayoutParams();
			lParam.bottomMargin = bottomBarLayout.getHeight();
			homeLayout.setLayoutParams(lParam);
		}

	}

	/**
	 * Saves the open page as a web archive in the public Downloads folder; it does nothing on the
	 * home screen or before a web view exists. getName keeps only the last path segment of the
	 * title-based name, so a title "a/b" gives "b.mht".
	 */
	public void downloadPage(){
		if(mAgentWeb != null && !getIsHome()){
			String pageFileName = new File(pageTitle + ".mht").getName();
			String fileName = Environment.getExternalStorageDirectory() +
					File.separator +
					Environment.DIRECTORY_DOWNLOADS +
					File.separator + pageFileName;
			mAgentWeb.getWebCreator().getWebView().saveWebArchive(fileName, false, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					DownloadFile downloadFile = new DownloadFile();
					downloadFile.setUrl(mUrl);
					downloadFile.setMimeType("message/rfc822");
					downloadFile.setFileName(pageFileName);
					File dlfile = new File(fileName);
					if(dlfile.exists() && dlfile.isFile())
					{
						downloadFile.setSavedSize(dlfile.length());
						downloadFile.setFileSize(dlfile.length());
					}
					downloadFile.setStatus(2);
					downloadFile.setFileType("mht");
					downloadFile.setDownloadDate(new Date());
					// The task id is the current time in whole seconds (5,000 ms gives 5), since
					// this save has no FileDownloader task; status 2 is stored directly.
					downloadFile.setTaskId(Integer.valueOf(String.valueOf(new Date().getTime() / 1000)));
					downloadFile.save();
					Toast.makeText(requireContext(), getString(R.string.dl_page_success), Toast.LENGTH_SHORT).show();
				}
			});
		}

	}


	/**
	 * The saved engine title is lowercased and looked up as a drawable name in this package, so
	 * each stored title needs a drawable of that lowercase name. The popup stores titles in
	 * exactly this form.
	 */
	private void setSearchIcon() {
		String engine = sp.getString(getString(R.string.pref_key_search_engine), "google");
		Log.d("ABC", "search icon ="+engine);
		int iconResId = mCtx.getResources().getIdentifier(engine.toLowerCase(), "drawable", mCtx.getPackageName());
		imgSearchIcon.setImageResource(iconResId);
		imgSearchIcon2.setImageResource(iconResId);
	}
	public void refreshUI(){
		shortcutAdapter.notifyDataSetChanged();
	}

	/**
	 * Removes the __night style tag: from KitKat on through evaluateJavascript, earlier through a
	 * javascript: URL. It then switches to the day icons, picks the tab icon by incognito mode,
	 * and redraws back and forward, or shows both as disabled when no web view exists yet.
	 */
	public void closeNightMode(){
		if(mAgentWeb !=null && mAgentWeb.getWebCreator().getWebView() != null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {   // 19
				mAgentWeb.getWebCreator().getWebView().evaluateJavascript("var __night = document.getElementById('__night'); __night && __night.remove();", null);
			}
			else{
				mAgentWeb.getWebCreator().getWebView().loadUrl("javascript:(function(){var __night = document.getElementById('__night'); __night && __night.remove();})();");

			}
		}

		backDisabledResId = R.drawable.ic_back_disabled;
		backResId = R.drawable.ic_back;
		forwardDisabledResId = R.drawable.ic_forward_disabled;
		forwardResId = R.drawable.ic_forward;
		if(sp.getBoolean(getString(R.string.pref_key_incognito_mode),false)){
			imgBtTabs.setImageResource(R.drawable.ic_incognito_tabs);
		}else {
			imgBtTabs.setImageResource(R.drawable.ic_tabs);
		}
		if(mAgentWeb != null)
			refreshBackForward();
		else{
			imgBack.setImageResource(backDisabledResId);
			imgForward.setImageResource(forwardDisabledResId);
		}
	}

	/**
	 * Injects the night style into the current page and switches to the night icon set. Later page
	 * loads get it again from the client callbacks, which check the same preference.
	 */
	public void openNightMode(){
		if(mAgentWeb != null && mAgentWeb.getWebCreator().getWebView() != null){

			mAgentWeb.getWebCreator().getWebView().loadUrl(nightModeCode);
		}

		backDisabledResId = R.drawable.ic_back_disabled_night;
		backResId = R.drawable.ic_back_night;
		forwardDisabledResId = R.drawable.ic_forward_disabled_night;
		forwardResId = R.drawable.ic_forward_night;
		updateTabIcon();

		if(mAgentWeb != null) {
			refreshBackForward();
		}else{
			imgBack.setImageResource(R.drawable.ic_back_disabled_night);
			imgForward.setImageResource(forwardDisabledResId);
		}

	}
	public void updateSite(){
		shortcutAdapter.notifyDataSetChanged();
	}


	/**
	 * The count is the size of MainActivity's fragment list; it is skipped while the fragment is
	 * detached and mCtx is null.
	 */
	public void updateTabNum() {
		if(mCtx != null)
			txtTabNum.setText(""+((MainActivity) mCtx).getBrowserFragmentList().size());
	}
	public void updateTabIcon(){
		
			if(sp.getBoolean(getString(R.string.pref_key_incognito_mode),false)){
				imgBtTabs.setImageResource(R.drawable.ic_incognito_tabs);
			}else {
				imgBtTabs.setImageResource(R.drawable.ic_tabs);
			}
	}
	public String getPageTitle(){
		return pageTitle;
	}
	/**
	 * Captures a square from the top-left of whatever is showing, with the side equal to the
	 * smaller dimension: 1080x1920 gives 1080x1080. If the capture comes back null, a white
	 * background is used. If a page is expected but mUrl is empty or blank, the last thumbnail is
	 * returned unchanged.
	 */
	public Bitmap getThumbnail(){
		if(homeLayout != null && homeLayout.getVisibility() == View.VISIBLE){
			homeLayout.setDrawingCacheEnabled(true);
			homeLayout.buildDrawingCache();
			Bitmap bitmap = homeLayout.getDrawingCache();
			if (bitmap != null) {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				if (width > height) {
					width = height;
				} else {
					height = width;
				}
				mThumbnail = Bitmap.createBitmap(bitmap, 0, 0, width, width, null, false);
				bitmap.recycle();
			} else {
				mThumbnail = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.white_bg);
			}
			homeLayout.setDrawingCacheEnabled(false);
		}else{
			if(TextUtils.isEmpty(mUrl) || mUrl.equals("about:blank")){
				return mThumbnail;
			}
			mAgentWeb.getWebCreator().getWebView().setDrawingCacheEnabled(true);
			mAgentWeb.getWebCreator().getWebView().buildDrawingCache();
			Bitmap bitmap = mAgentWeb.getWebCreator().getWebView().getDrawingCache();
			if (bitmap != null) {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				if (width > height) {
					width = height;
				} else {
					height = width;
				}
				mThumbnail = Bitmap.createBitmap(bitmap, 0, 0, width, width, null, false);
				bitmap.recycle();
			} else {
				mThumbnail = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.white_bg);
			}
			mAgentWeb.getWebCreator().getWebView().setDrawingCacheEnabled(false);
		}
		return mThumbnail;
	}



	/**
	 * This client is handed to AgentWeb in goUrl and lives as long as the fragment, so its URL
	 * cache lasts too.
	 */
	private WebViewClient mWebViewClient = new WebViewClient() {
		private Map<String, Boolean> loadedUrls = new ConcurrentHashMap<>(); // filled from several WebView threads

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			// Only the page itself failing counts; a failed image or script does not.
			if (request.isForMainFrame()) {
				pageSuccess = false;
				pageError = true;
			}
			Log.d("browser", "onReceivedError");
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Ad blocking is on unless the preference is set false. The verdict for each distinct
			// URL is cached, so AdBlocker.isAd runs once per URL, and an ad gets an empty response
			// instead of a network load.
			if(sp.getBoolean(getString(R.string.pref_key_ad_block), true)){
				boolean ad;
				if (!loadedUrls.containsKey(url)) {
					ad = AdBlocker.isAd(url);
					loadedUrls.put(url, ad);
				} else {
					ad = loadedUrls.get(url);
				}
				return ad ? AdBlocker.createEmptyResource() :
						super.shouldInterceptRequest(view, url);
			}else
				return super.shouldInterceptRequest(view, url);

		}

		// Same as the string overload, but the URL is taken from the request object.
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			if(sp.getBoolean(getString(R.string.pref_key_ad_block), true)) {
				boolean ad;
				if (!loadedUrls.containsKey(request.getUrl().toString())) {
					ad = AdBlocker.isAd(request.getUrl().toString());
					loadedUrls.put(request.getUrl().toString(), ad);
				} else {
					ad = loadedUrls.get(request.getUrl().toString());
				}
				return ad ? AdBlocker.createEmptyResource() :
						super.shouldInterceptRequest(view, request);
			}else
				return super.shouldInterceptRequest(view, request);
		}

		// The legacy overload only records the URL and lets the WebView load it.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			mUrl = url;
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			Log.d("br2", request.getUrl().toString());
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				//处理非http和非https开头的链接地址
				Intent intent;
				try {
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				} catch (URISyntaxException e) {
					// A URL that cannot be parsed is given back to the WebView by returning false.
					return false;
				}
				// only let web pages reach activities that accept browsable intents
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// Clearing the component and selector means the intent can reach only an activity
				// that matches its action, data and categories, never a named one.
				intent.setComponent(null);
				intent.setSelector(null);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// 打不开该应用
				}
				// true is returned whether or not an activity was found, so the WebView never
				// tries to load these schemes itself.
				return true;
			}
			// For http and https, the address is recorded and written to the tab row before
			// AgentWeb's default handling runs.
			mUrl = url;
			mUrlBak = url;
			if(tabId > 0){
				Tab tab = LitePal.find(Tab.class, tabId);
				if(tab != null){
					tab.setUrl(url);
					tab.save();
				}
			}
			return super.shouldOverrideUrlLoading(view, request);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// Night CSS is injected at start, at finish and on each progress step; the __night
			// check in the script keeps the repeats from adding duplicate tags.
			if(sp.getBoolean(getString(R.string.pref_key_night_mode), false)){
				mAgentWeb.getWebCreator().getWebView().loadUrl(nightModeCode);
			}
			refreshBackForward();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if(sp.getBoolean(getString(R.string.pref_key_night_mode), false)){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					mAgentWeb.getWebCreator().getWebView().loadUrl(nightModeCode);
				}
			}
			super.onPageFinished(view, url);
			Log.d("br2", "on page finished");
			mUrl = url;
			// History is skipped for empty or blank URLs, failed loads and incognito mode. Only
			// the last row is compared, so reloading A updates its title, but A then B then A adds
			// three rows.
			if(!mUrl.equals("") && !mUrl.equals("about:blank") && !pageError && !sp.getBoolean(getString(R.string.pref_key_incognito_mode),false)){
				if (history != null && history.getUrl().equals(mUrl)) {
					history.setTitle(pageTitle);
					historyController.update(history);
					Log.d("history", "update");
				} else {
					history = new History();
					history.setTitle(pageTitle);
					history.setUrl(mUrl);
					historyController.add(history);
					Log.d("history", "null new it");
				}
			}

			// A load counts as successful only if no main-frame error came during it, and
			// pageError is cleared for the next load.
			if(!pageError)
				pageSuccess = true;
			pageError = false;
			refreshBackForward();
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}


		public void onMainFrameError(AbsAgentWebUIController agentWebUIController, WebView webView, int l, String s, String failingUrl) {
			Log.i("Debug3", "AgentWebFragment onMainFrameError == " + failingUrl);
		}
	};

	private WebChromeClient mWebChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// The night preference is read here by the literal key "night_mode", not the resource
			// key used elsewhere.
			if(sp.getBoolean("night_mode", false)){
				mAgentWeb.getWebCreator().getWebView().loadUrl(nightModeCode);
			}
		}

		// Shows the title, keeps pageTitle, and saves the title and the view's URL to the tab row.
		// After that, an InputHistory entry is written only when the load came from typed input,
		// the title is real and not the new-tab string, and incognito is off.
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);

			if (mPageTitle != null)
				mPageTitle.setText(title);
			pageTitle = title;
			if(tabId > 0){
				Tab tab = LitePal.find(Tab.class, tabId);
				if(tab != null){
					tab.setTitle(title);
					tab.setUrl(view.getUrl());
					tab.save();

				}
			}
			if(!TextUtils.isEmpty(title) && !title.equals(getString(R.string.new_tab)) && !sp.getBoolean(getString(R.string.pref_key_incognito_mode), false)) {
				try {
					String newParsedUrl = mUrl;
					URL url = new URL(mUrl);
					if (!(url.getHost().indexOf("google.com") != -1 ||
							url.getHost().indexOf("bing.com") != -1 ||
							url.getHost().indexOf("baidu.com") != -1 ||
							url.getHost().indexOf("yahoo.com") != -1 ||
							url.getHost().indexOf("yandex.ru") != -1 ||
							url.getHost().indexOf("duckduckgo") != -1)) {
						newParsedUrl = url.getProtocol() + "://" + url.getHost();
						if (url.getPort() != -1)
							newParsedUrl += ":" + url.getPort();
					}

					if(fromInput){
						// An entry with the same cut-down URL has its title updated instead of
						// gaining a duplicate.
						InputHistory inputHistory = inputHistoryController.queryByUrl(newParsedUrl);
						if(inputHistory == null){
							inputHistory = new InputHistory();
							inputHistory.setTitle(title);
							inputHistory.setUrl(newParsedUrl);
							inputHistoryController.add(inputHistory);
						}else{
							inputHistory.setTitle(title);
							inputHistoryController.update(inputHistory);
						}
						fromInput = false;
					}
				} catch (IOException e) {
				}
			}

		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			if (icon == null)
				Log.i("icon", "is null");
			super.onReceivedIcon(view, icon);
		}
	};

	protected PermissionInterceptor mPermissionInterceptor = new PermissionInterceptor() {
		@Override
		public boolean intercept(String url, String[] permissions, String action) {

			Log.i("Test", "mUrl:" + url + "  permission:" + permissions.toString() + " action:" + action);

			return false;
		}
	};

	/**
	 * A scan result that is a URL is loaded directly; any other text is URI-encoded into a search
	 * query, so "hello world" becomes q=hello%20world.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (data == null)
				return;
			switch (requestCode) {
				case REQUEST_CODE_SCAN:
					String url = data.getStringExtra("SCAN_RESULT");
					if(UrlUtils.isUrl(url)){
						goUrl(url, false);
					}else{
						goUrl("https://www.google.com/m/products?q="+Uri.encode(url), false);
					}


					break;
				default:
					break;
			}
		}
	}

	/**
	 * The host must implement OnFragmentInteractionListener, or attaching throws. Several methods
	 * also cast mCtx to MainActivity, so that is the host they expect.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
		mCtx = context;
	}

	/**
	 * With mAgentWeb cleared, the next goUrl after a re-attach builds a new web view rather than
	 * using the old one.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		mCtx = null;
		mAgentWeb= null;
	}

	@Override
	public void onDestroyView() {
		// The web view's lifecycle is destroyed before the fragment's own view goes away.
		if(mAgentWeb != null){
			mAgentWeb.getWebLifeCycle().onDestroy();
		}

		super.onDestroyView();
		Log.d("browser debug", "on destroy");
	}

	@Override
	public void onResume() {
		if (mAgentWeb != null)
			mAgentWeb.getWebLifeCycle().onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		if (mAgentWeb != null)
			mAgentWeb.getWebCreator().getWebView().onPause();//暂停网页中正在播放的视频
		super.onPause();
		Log.d("browser debug", "onPause1");
	}

	/**
	 * When the tab is shown again, the tab count and search icon are refreshed, because the
	 * activity's tab list and the engine preference can change while it is hidden.
	 */
	@Override
	public void onHiddenChanged(boolean hidden){
		super.onHiddenChanged(hidden);
		if(hidden){
			if (mAgentWeb != null){
                	mAgentWeb.getWebCreator().getWebView().onPause();//暂停网页中正在播放的视频
					Log.d("browser debug", "onPause");}
		}else{

			updateTabNum();
			setSearchIcon();
			if (mAgentWeb != null)
				mAgentWeb.getWebCreator().getWebView().onResume();
		}
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * The first call builds the AgentWeb and its listeners; later calls reuse its URL loader.
	 * showBrowser runs first so the web layout is visible, and the icons and title bar are updated
	 * on both paths.
	 */
	public void goUrl(String url, boolean input){
		fromInput = input;
		showBrowser();
		mUrl = url;
		mUrlBak = url;
		if (mAgentWeb != null){
			mAgentWeb.getUrlLoader().loadUrl(mUrl);
		} else {

			// The child web view fills the layout and uses ScrollingViewBehavior, so the app bar
			// scrolls away together with the page. Index -1 appends it to mWebLayout.
			NestedScrollAgentWebView childWebView = new NestedScrollAgentWebView(mCtx);
			CoordinatorLayout.LayoutParams lParam = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT,
					CoordinatorLayout.LayoutParams.MATCH_PARENT);

			lParam.setBehavior(new AppBarLayout.ScrollingViewBehavior());
			mAgentWeb = AgentWeb.with(this)
					.setAgentWebParent(mWebLayout, -1, lParam)
					.useDefaultIndicator()
					.setAgentWebWebSettings(new WebSettings(mCtx))
					.setWebView(childWebView)
					.setWebChromeClient(mWebChromeClient)
					.setWebViewClient(mWebViewClient)
					.setPermissionInterceptor(mPermissionInterceptor)
					.setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
					.setMainFrameErrorView(R.layout.web_error_page, -1)
					.setAgentWebUIController(getAgentWebUIController())
					.setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)//打开其他应用时，弹窗咨询用户是否前往其他应用
					.createAgentWeb()
					.ready()
					.go(mUrl);

			mAgentWeb.getWebCreator().getWebView().setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
					// With no Content-Disposition, the headers are fetched by an asynchronous GET
					// that follows redirects, to learn the size, type and file name. Otherwise the
					// name is parsed from the given header.
					if(TextUtils.isEmpty(contentDisposition)){
						OkHttpClient client = new OkHttpClient.Builder().followRedirects(true).build();
						Request request = new Request.Builder().url(url).get().build();
						Call call = client.newCall(request);
						call.enqueue(new Callback() {
							@Override
							public void onFailure(Call call, IOException e) {
								Log.d("br2", "onFailure: ");
							}

							@Override
							public void onResponse(Call call, Response response) throws IOException {
								// servers may omit the length, e.g. for chunked responses
								String lengthHeader = response.header("content-length");
								// A missing length is passed to the dialog as size 0.
								long size = TextUtils.isEmpty(lengthHeader) ? 0 : Long.valueOf(lengthHeader);
								String mime = response.header("content-type");

								String disposition = response.header("content-disposition");
								// Only the headers are needed; the body would stream the download.
								response.close();
								String fileName = "";
								if(!TextUtils.isEmpty(disposition)){
									// For `attachment; filename="a b.pdf"` the second part
									// matches, text after its first "=" is taken, and quotes are
									// removed, giving a b.pdf. If no part names a file, the name
									// stays "".
									String[] parts = disposition.split(";");
									for(int i = 0; i < parts.length; i++){
										if(!TextUtils.isEmpty(parts[i])) {
											int ind = parts[i].indexOf("filename=");
											if(ind != -1)
												fileName = parts[i].substring(parts[i].indexOf("=") + 1).replace("\"","");
										}
									}
								}else{
									// Without the header, the name comes from the URL path.
									fileName = getFileName(url);
								}
								DownloadConfirmDialog dlConfirm = DownloadConfirmDialog.newInstance(fileName,
										size, url, mime);
								// This runs on OkHttp's callback thread and may come after the
								// fragment state is saved, so the commit allows state loss.
								getFragmentManager().beginTransaction().add(dlConfirm, "dl_confirm").commitAllowingStateLoss();
							}
						});
					}else {
						String[] parts = contentDisposition.split(";");
						String name = "";
						for(int i=0;i<parts.length;i++){
							int ind = parts[i].indexOf("filename=");
							if(ind != -1)
								name = parts[i].substring(parts[i].indexOf("=") + 1).replace("\"","");
						}

						// An empty parsed name falls back to the last segment of the URL.
						DownloadConfirmDialog dlConfirm = DownloadConfirmDialog.newInstance(TextUtils.isEmpty(name)?getFileName(url):name,
								contentLength, url, mimetype);

						getFragmentManager().beginTransaction().add(dlConfirm, "dl_confirm").commitAllowingStateLoss();
					}

				}
			});
			mAgentWeb.getWebCreator().getWebView().setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A long press on an image or image link opens the view/save menu and consumes
					// the press; anything else returns false and keeps the default behaviour.
					WebView.HitTestResult result = mAgentWeb.getWebCreator().getWebView().getHitTestResult();
					if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
						showPopupWindow(result.getExtra());
						return true;
					}
					return false;
				}
			});
			mAgentWeb.getWebCreator().getWebView().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						mEvent = MotionEvent.obtain(event); // the system recycles the event it passes
					return false;
				}
			});
		}
		// mAgentWeb is set on both paths, so refreshBackForward can run here.
		refreshBackForward();


		// The title bar shows the URL until onReceivedTitle replaces it.
		mPageTitle.setText(mUrl);

		Log.d("UA", mAgentWeb.getAgentWebSettings().getWebSettings().getUserAgentString());
	}

	/**
	 * Requires mAgentWeb to be non-null; callers either check it or run after goUrl has created
	 * it.
	 */
	private void refreshBackForward() {
		if(mAgentWeb.getWebCreator().getWebView().canGoBack()){
			imgBack.setImageResource(backResId);
		}else
			imgBack.setImageResource(backDisabledResId);

		if(mAgentWeb.getWebCreator().getWebView().canGoForward()){
			imgForward.setImageResource(forwardResId);
		}
		else
			imgForward.setImageResource(forwardDisabledResId);

	}
	private String getFileName(String url) {
		String filename = url;
		int ind = filename.indexOf("?");
		if(ind > 0)
			filename = filename.substring(0,ind);
		filename = filename.substring(filename.lastIndexOf("/")+1);
		filename = URLDecoder.decode(filename);
		return filename;
	}

	/**
	 * The name comes from the argument or the URL. A query is cut again, and getName keeps only
	 * the last segment, so the file lands directly in Downloads.
	 */
	public void downloadFile(String name, final String url, String mimeType, long size) {
		String fileName = "";
		if(TextUtils.isEmpty(name))
			fileName = getFileName(url);
		else
			fileName = name;
		int ind = fileName.indexOf("?");
		if(ind > 0)
			fileName = fileName.substring(0,ind);
		fileName = new File(fileName).getName();
		String fileType = "";
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		// The extension comes from the MIME map when a MIME type is given; otherwise it is
		// everything after the first dot, so "a.tar.gz" gives "tar.gz".
		if(mimeType != null && !mimeType.equals("")){
			fileType = mimeTypeMap.getExtensionFromMimeType(mimeType);
		}else{
			fileType = fileName.substring(fileName.indexOf(".")+1);
		}

		if (mCtx != null) {
			MainActivity mainActivity = (MainActivity) mCtx;
			// The download starts first, so its task id can go into the record, and MainActivity's
			// listener gets the progress.
			int taskId = FileDownloader.getImpl().create(url)
					.setPath(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS
							+ File.separator + fileName
					)
					.addHeader("Connection", "close")
					.setListener(mainActivity.getDownloadListener()).start();

			DownloadFile downloadFile = new DownloadFile();
			downloadFile.setUrl(url);
			downloadFile.setMimeType(mimeType);
			downloadFile.setFileName(fileName);

			// A size of 0 or less leaves the file size unset; status starts at -1 with nothing
			// saved.
			if(size > 0)
				downloadFile.setFileSize(size);
			downloadFile.setSavedSize(0);
			downloadFile.setStatus(-1);
			downloadFile.setFileType(fileType);
			downloadFile.setDownloadDate(new Date());
			downloadFile.setTaskId(taskId);
			downloadFile.save();

			// The record is posted only when the download fragment is registered with EventBus, so
			// a screen already showing downloads adds it straight away.
			if(EventBus.getDefault().isRegistered(getFragmentManager().findFragmentByTag("download_fragment"))){
				EventBus.getDefault().post(new DownloadMessage(downloadFile));
			}
		}
	}

	/**
	 * Same flow as the scan button in onViewCreated: camera permission first, then ScanActivity
	 * with the scan request code.
	 */
	public void scan() {
		AndPermission.with(mCtx).runtime().permission("android.permission.CAMERA").onGranted(new Action<List<String>>() {
			@Override
			public void onAction(List<String> permissions) {
				Intent intent = new Intent(mCtx, ScanActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SCAN);
			}
		}).onDenied(new Action<List<String>>() {
			@Override
			public void onAction(List<String> permissions) {

			}
		}).start();
	}

	public void showHome() {
		// goUrl with "" creates the web view if needed and shows the browser; the lines after it
		// hide the browser again for home.
		goUrl("", false);

		homeLayout.setVisibility(View.VISIBLE);
		mWebLayout.setVisibility(View.GONE);
		appBarLayout.setVisibility(View.GONE);

		// The tab row is updated to the home title with an empty URL.
		if(tabId > 0){
			Tab tab = LitePal.find(Tab.class, tabId);
			if(tab != null){
				tab.setTitle(getString(R.string.home));
				tab.setUrl("");
				tab.save();

			}
		}
	}
	public void showBrowser() {
		homeLayout.setVisibility(View.GONE);
		mWebLayout.setVisibility(View.VISIBLE);
		if(fullMode){
			appBarLayout.setVisibility(View.GONE);
		}else
			appBarLayout.setVisibility(View.VISIBLE);
	}

	public void goHome() {
		showHome();
		// Clearing mUrl after showHome makes getUrl and onBackPressedSupport treat the tab as
		// home.
		mUrl = "";
		pageTitle = getResources().getString(R.string.new_tab);

	}

	private void showSearchEnginesPopupWindow(int x, int y) {
		// Only one search popup is shown at a time; a second tap while it is open is ignored.
		if(mSearchPopupWindow != null && mSearchPopupWindow.isShowing())
			return;
		LayoutInflater layoutInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(R.layout.search_engines_popup_window, null, false);
		View anchor = LayoutInflater.from(mCtx).inflate(R.layout.fragment_browser, null);
		mSearchPopupWindow = new PopupWindow(contentView, DensityUtils.dip2px(mCtx, 150), ViewGroup.LayoutParams.WRAP_CONTENT);
		mSearchPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mSearchPopupWindow.setOutsideTouchable(true);
		mSearchPopupWindow.setFocusable(true);
		mSearchPopupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.START, x, y);
		ListView listView = contentView.findViewById(R.id.search_engine_list);
		// The six engines are listed in a fixed order. The title stored on selection is the name
		// setSearchIcon lowercases to find the drawable.
		List<SearchEngineItem> searchEngines = new ArrayList<>();
		searchEngines.add(new SearchEngineItem("Google", R.drawable.google));
		searchEngines.add(new SearchEngineItem("Bing", R.drawable.bing));
		searchEngines.add(new SearchEngineItem("Yahoo", R.drawable.yahoo));
		searchEngines.add(new SearchEngineItem("DuckDuckGo", R.drawable.duckduckgo));
		searchEngines.add(new SearchEngineItem("Baidu", R.drawable.baidu));
		searchEngines.add(new SearchEngineItem("Yandex", R.drawable.yandex));
		SearchEnginesAdapter seAdapter = new SearchEnginesAdapter(mCtx, searchEngines);
		 listView.setAdapter(seAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchEngineItem engine = searchEngines.get(position);
				imgSearchIcon.setImageResource(engine.getIcon());
				imgSearchIcon2.setImageResource(engine.getIcon());

				// Both icons change at once, and the choice is saved with apply, which writes in
				// the background.
				SharedPreferences.Editor editor = mCtx.getSharedPreferences(getString(R.string.pref_file_name),Context.MODE_PRIVATE).edit();
				editor.putString(getString(R.string.pref_key_search_engine) ,engine.getTitle());
				editor.apply();
				mSearchPopupWindow.dismiss();
			}
		});

	}

	/**
	 * An open find bar is closed instead of navigating back; otherwise the web view goes back if
	 * it can. The icons are redrawn either way once a web view exists.
	 */
	public void goBack() {
		if(lyFindOnPageLayout.getVisibility() == View.VISIBLE){
			switchFindOnPage(false);
		}else if(mAgentWeb != null && mAgentWeb.getWebCreator().getWebView().canGoBack())
			mAgentWeb.back();

		if(mAgentWeb != null)
			refreshBackForward();

	}

	private void showShortcutPopupWindow(int x, int y, int pos) {
		// Only one shortcut popup at a time. pos is captured by the handlers below and indexes the
		// shared shortcuts list.
		if(mShortcutPopupWindow != null && mShortcutPopupWindow.isShowing())
			return;
		LayoutInflater layoutInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(R.layout.shortcut_popup_window, null, false);
		View anchor = LayoutInflater.from(mCtx).inflate(R.layout.fragment_browser, null);
		mShortcutPopupWindow = new PopupWindow(contentView, DensityUtils.dip2px(mCtx, 110), DensityUtils.dip2px(mCtx, 70));
		mShortcutPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mShortcutPopupWindow.setOutsideTouchable(true);
		mShortcutPopupWindow.setFocusable(true);
		mShortcutPopupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.START, x, y);
		LinearLayout editBtn = contentView.findViewById(R.id.edit_shortcut);
		LinearLayout deleteBtn = contentView.findViewById(R.id.delete_shortcut);
		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Shortcut shortcut = shortcuts.get(pos);
				if(shortcut != null) {
					// Edit opens ShortcutFragment with the chosen shortcut; delete goes through
					// MainActivity like the tile's delete button.
					ShortcutFragment shortcutFragment = ShortcutFragment.newInstance(shortcut);
					shortcutFragment.show(getFragmentManager(), "lose");
				}
				mShortcutPopupWindow.dismiss();
			}
		});
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Shortcut shortcut = shortcuts.get(pos);
				if(shortcut != null) {
					((MainActivity) mCtx).deleteShortcut(shortcut);
					shortcutAdapter.notifyDataSetChanged();
				}
				mShortcutPopupWindow.dismiss();
			}
		});

	}
	public boolean getIsHome(){
		return homeLayout.getVisibility() == View.VISIBLE;
	}
	private void showPopupWindow(String imgUrl) {
		if(mPopupWindow != null && mPopupWindow.isShowing())
			return;
		// No popup is shown until a touch has been recorded, since its position comes from mEvent.
		if(mEvent == null)
			return;
		LayoutInflater layoutInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(R.layout.long_click_popup_window, null, false);
		View anchor = LayoutInflater.from(mCtx).inflate(R.layout.fragment_browser, null);
		mPopupWindow = new PopupWindow(contentView, DensityUtils.dip2px(mCtx, 120), DensityUtils.dip2px(mCtx, 110));
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		// The 60dp x offset is half the 120dp popup width, which centres the popup horizontally on
		// the touch point.
		mPopupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.START, (int) mEvent.getRawX() - DensityUtils.dip2px(mCtx, 60), (int) mEvent.getRawY() - contentView.getMeasuredHeight());

		TextView viewImgText = contentView.findViewById(R.id.popup_view_img);
		TextView saveImgText = contentView.findViewById(R.id.popup_save_img);

		viewImgText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// View loads the image URL in this same tab.
				goUrl(imgUrl, false);
				mPopupWindow.dismiss();
			}
		});

		saveImgText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AndPermission.with(mCtx).runtime().permission("android.permission.WRITE_EXTERNAL_STORAGE").onGranted(new Action<List<String>>() {
					@Override
					public void onAction(List<String> permissions) {
						// Saving needs storage permission. The MIME type image/jpeg passed here
						// sets the extension through the MIME map.
						downloadFile("", imgUrl, "image/jpeg", 0);
						Toast.makeText(mCtx, getString(R.string.dl_start), Toast.LENGTH_SHORT).show();
						mPopupWindow.dismiss();
					}
				}).onDenied(new Action<List<String>>() {
					@Override
					public void onAction(List<String> permissions) {
						mPopupWindow.dismiss();
					}
				}).start();
			}
		});

	}

	/**
	 * Main-frame errors set the same flags as onReceivedError, so onPageFinished adds no history
	 * for a failed page.
	 */
	public AgentWebUIControllerImplBase getAgentWebUIController(){
		return new AgentWebUIControllerImplBase() {
			@Override
			public void onMainFrameError(WebView view, int errorCode, String description, String failingUrl) {
				Log.i("abc", description);
				pageSuccess = false;
				pageError = true;
			}
		};
	}

	/**
	 * Does nothing on the home screen. Showing swaps the top bar for the find bar, sets the
	 * collapse-until-exit scroll flag and opens the keyboard; hiding restores the scroll,
	 * enter-always and snap flags, closes the keyboard and clears the highlights.
	 */
	public void switchFindOnPage(boolean show){
		if(!getIsHome()){
			InputMethodManager imm = (InputMethodManager)mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
			AppBarLayout.LayoutParams lParam = (AppBarLayout.LayoutParams)browserTopBarLayout.getLayoutParams();
			if(show){
				edtFind.setFocusable(true);
				edtFind.setFocusableInTouchMode(true);
				lParam.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
				lyFindOnPageLayout.setVisibility(View.VISIBLE);
				browserTopBarLayout.setVisibility(View.GONE);
				edtFind.requestFocus();
				imm.showSoftInput(edtFind, 0);
			}else{
				lParam.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
				lyFindOnPageLayout.setVisibility(View.GONE);
				browserTopBarLayout.setVisibility(View.VISIBLE);
				imm.hideSoftInputFromWindow(((MainActivity) mCtx).getWindow().getDecorView().getWindowToken(), 0);

				if(mAgentWeb != null)
					mAgentWeb.getWebCreator().getWebView().clearMatches();
				// Clearing the text fires the watcher, which runs findAllAsync with an empty
				// string.
				edtFind.setText("");
			}
		}

	}
	/**
	 * Back presses are handled in this order: close the find bar, go back in web history while
	 * mUrl is not empty, leave a page for home, and only on home pass to the default.
	 */
	@Override
	public boolean onBackPressedSupport() {
		if(lyFindOnPageLayout.getVisibility() == View.VISIBLE){
			switchFindOnPage(false);
			return true;
		}
		if (mAgentWeb != null && mAgentWeb.getWebCreator().getWebView().canGoBack() && !mUrl.equals("")){
			mAgentWeb.back();//返回上一页面
			return true;
		}
		if (homeLayout.getVisibility() == View.GONE) {
			goHome();
			return true;
		}else {
			return super.onBackPressedSupport();
		}



	}
}
