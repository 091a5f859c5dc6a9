// Stand-in for the AgentWeb library (com.just.agentweb): a hook that may take over a page's permission request.
package com.just.agentweb;

public interface PermissionInterceptor {

    /** Returns true when the request was handled here. */
    boolean intercept(String url, String[] permissions, String action);
}
