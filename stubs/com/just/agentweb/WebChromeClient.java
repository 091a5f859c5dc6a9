// Stand-in for the AgentWeb library (com.just.agentweb): the app's chrome client, set directly on the WebView.
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
