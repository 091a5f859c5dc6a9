// Stand-in for the AgentWeb library (com.just.agentweb): a settings object that AgentWeb applies to its WebView.
package com.just.agentweb;

import android.webkit.WebSettings;
import android.webkit.WebView;

public interface IAgentWebSettings<T extends WebSettings> {

    /** Applies the settings to the WebView and keeps its WebSettings. */
    IAgentWebSettings<T> toSetting(WebView webView);

    /** Returns the WebSettings kept by toSetting, or null before it ran. */
    T getWebSettings();
}
