// Stand-in for the AgentWeb library (com.just.agentweb): a plain WebView the app hands to AgentWeb.
package com.just.agentweb;

import android.content.Context;
import android.webkit.WebView;

public class NestedScrollAgentWebView extends WebView {

    public NestedScrollAgentWebView(Context context) {
        super(context);
    }
}
