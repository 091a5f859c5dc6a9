// Stand-in for the AgentWeb library (com.just.agentweb): the default UI controller, which does nothing on a main-frame error.
package com.just.agentweb;

import android.webkit.WebView;

public class AgentWebUIControllerImplBase extends AbsAgentWebUIController {

    @Override
    public void onMainFrameError(WebView view, int errorCode, String description, String failingUrl) {
    }
}
