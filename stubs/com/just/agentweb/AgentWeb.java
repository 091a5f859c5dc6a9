// Stand-in for the AgentWeb library (com.just.agentweb): builds a WebView into a parent layout, loads URLs and shows an error layout on main-frame errors.
package com.just.agentweb;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public class AgentWeb {

    /** Security check level; not acted on. */
    public enum SecurityType {
        STRICT_CHECK
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static Builder with(Fragment fragment) {
        return new Builder(fragment.getActivity());
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private int index = -1;
        private ViewGroup.LayoutParams layoutParams;
        private IAgentWebSettings<?> settings;
        private WebView webView;
        private WebChromeClient webChromeClient;
        private WebViewClient webViewClient;
        private int errorLayoutRes;
        private AbsAgentWebUIController uiController;

        Builder(Activity activity) {
            this.activity = activity;
        }

        /** The WebView goes into parent at index (-1 = end) with the given layout params. */
        public Builder setAgentWebParent(ViewGroup parent, int index, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.index = index;
            this.layoutParams = layoutParams;
            return this;
        }

        public Builder useDefaultIndicator() {
            return this;
        }

        public Builder setAgentWebWebSettings(IAgentWebSettings<?> settings) {
            this.settings = settings;
            return this;
        }

        public Builder setWebView(WebView webView) {
            this.webView = webView;
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient webChromeClient) {
            this.webChromeClient = webChromeClient;
            return this;
        }

        public Builder setWebViewClient(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
            return this;
        }

        public Builder setPermissionInterceptor(PermissionInterceptor permissionInterceptor) {
            return this;
        }

        public Builder setSecurityType(SecurityType securityType) {
            return this;
        }

        /** Layout shown over the WebView on a main-frame error; clickViewId is not acted on. */
        public Builder setMainFrameErrorView(int layoutRes, int clickViewId) {
            this.errorLayoutRes = layoutRes;
            return this;
        }

        public Builder setAgentWebUIController(AgentWebUIControllerImplBase uiController) {
            this.uiController = uiController;
            return this;
        }

        public Builder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays openOtherPageWays) {
            return this;
        }

        public AgentWeb createAgentWeb() {
            return new AgentWeb(this);
        }
    }

    /** Loads URLs into the WebView. */
    public class UrlLoader {

        /** Hides the error layout and loads url; a null or empty url loads nothing. */
        public void loadUrl(String url) {
            hideErrorView();
            if (!TextUtils.isEmpty(url)) {
                webView.loadUrl(url);
            }
        }
    }

    /** Gives access to the WebView. */
    public class WebCreator {

        public WebView getWebView() {
            return webView;
        }
    }

    /** Passes the host's lifecycle on to the WebView. */
    public class WebLifeCycle {

        public void onResume() {
            webView.onResume();
        }

        /** Removes the WebView and the error layout from the parent and destroys the WebView. */
        public void onDestroy() {
            if (errorView != null) {
                parent.removeView(errorView);
                errorView = null;
            }
            parent.removeView(webView);
            webView.destroy();
        }
    }

    private final ViewGroup parent;
    private final WebView webView;
    private final IAgentWebSettings<?> settings;
    private final AbsAgentWebUIController uiController;
    private final int errorLayoutRes;
    private final UrlLoader urlLoader = new UrlLoader();
    private final WebCreator webCreator = new WebCreator();
    private final WebLifeCycle webLifeCycle = new WebLifeCycle();
    private View errorView;
    private String errorUrl;

    private AgentWeb(Builder builder) {
        parent = builder.parent;
        webView = builder.webView != null ? builder.webView : new WebView(builder.activity);
        parent.addView(webView, builder.index, builder.layoutParams);

        settings = builder.settings != null ? builder.settings : new AbsAgentWebSettings();
        settings.toSetting(webView);

        uiController = builder.uiController != null ? builder.uiController : new AgentWebUIControllerImplBase();
        errorLayoutRes = builder.errorLayoutRes;

        webView.setWebChromeClient(builder.webChromeClient);
        WebViewClient client = builder.webViewClient != null ? builder.webViewClient : new WebViewClient();
        webView.setWebViewClient(new DefaultWebClient(this, client));
    }

    public AgentWeb ready() {
        return this;
    }

    public AgentWeb go(String url) {
        urlLoader.loadUrl(url);
        return this;
    }

    public UrlLoader getUrlLoader() {
        return urlLoader;
    }

    public WebCreator getWebCreator() {
        return webCreator;
    }

    public IAgentWebSettings<?> getAgentWebSettings() {
        return settings;
    }

    public WebLifeCycle getWebLifeCycle() {
        return webLifeCycle;
    }

    /** Goes back in the WebView's history; returns false when there is nowhere to go. */
    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Called by DefaultWebClient when a page starts; a different URL than the failed one hides the error layout. */
    void onPageStarted(String url) {
        if (!TextUtils.equals(url, errorUrl)) {
            hideErrorView();
        }
    }

    /** Called by DefaultWebClient when the page itself fails: tells the UI controller and shows the error layout. */
    void onMainFrameError(WebView view, int errorCode, String description, String failingUrl) {
        uiController.onMainFrameError(view, errorCode, description, failingUrl);
        if (errorLayoutRes == 0) {
            return;
        }
        if (errorView == null) {
            errorView = LayoutInflater.from(parent.getContext()).inflate(errorLayoutRes, parent, false);
            // added after the WebView, so it is drawn over it
            parent.addView(errorView);
        }
        errorView.setVisibility(View.VISIBLE);
        errorUrl = failingUrl;
    }

    private void hideErrorView() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        errorUrl = null;
    }
}
