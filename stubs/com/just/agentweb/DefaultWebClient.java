// Stand-in for the AgentWeb library (com.just.agentweb): the client set on the WebView; forwards to the app's client and reports main-frame errors to AgentWeb.
package com.just.agentweb;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

@SuppressWarnings("deprecation")
public class DefaultWebClient extends android.webkit.WebViewClient {

    /** How links to other apps are opened; not acted on. */
    public enum OpenOtherPageWays {
        /**
         * Only ASK is defined in this stub, while the library's enum offers other ways of opening
         * links to other apps.
         */
        ASK
    }

    private final AgentWeb agentWeb;
    private final WebViewClient client;

    DefaultWebClient(AgentWeb agentWeb, WebViewClient client) {
        this.agentWeb = agentWeb;
        this.client = client;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return client.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return client.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return client.shouldOverrideUrlLoading(view, url);
    }

    /**
     * This stub hands every URL straight to the app's client, whereas the library's client first
     * handles special schemes such as tel: and intent: itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return client.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        agentWeb.onPageStarted(url);
        client.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        client.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        client.onReceivedError(view, request, error);
        if (request.isForMainFrame()) {
            agentWeb.onMainFrameError(view, error.getErrorCode(), error.getDescription().toString(),
                    request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        client.onReceivedError(view, errorCode, description, failingUrl);
        agentWeb.onMainFrameError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        client.onReceivedHttpError(view, request, errorResponse);
    }
}
