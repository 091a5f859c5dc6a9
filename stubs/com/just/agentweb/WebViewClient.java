// Stand-in for the AgentWeb library (com.just.agentweb): the app's page client; DefaultWebClient forwards the WebView's callbacks to it.
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
