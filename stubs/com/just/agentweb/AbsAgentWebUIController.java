// Stand-in for the AgentWeb library (com.just.agentweb): UI hooks that AgentWeb calls; here only the main-frame error.
package com.just.agentweb;

import android.webkit.WebView;

public abstract class AbsAgentWebUIController {

    /** Called when the page itself (not a sub-resource) fails to load. */
    public abstract void onMainFrameError(WebView view, int errorCode, String description, String failingUrl);
}
