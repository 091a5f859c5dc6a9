package tools.browser.webbrowser.settings;

import android.content.Context;
import android.webkit.WebView;

import com.just.agentweb.AbsAgentWebSettings;
import com.just.agentweb.IAgentWebSettings;

import tools.browser.webbrowser.R;

/**
 * Applies the app's own settings to a new tab's WebView on top of AgentWeb's defaults.
 */
public class WebSettings extends AbsAgentWebSettings {
    private Context mContext;

    public WebSettings(Context context) {
        mContext = context;
    }

    @Override
    public IAgentWebSettings toSetting(WebView webView) {
        super.toSetting(webView);
        boolean noPicture = mContext.getSharedPreferences(mContext.getString(R.string.pref_file_name), Context.MODE_PRIVATE)
                .getBoolean(mContext.getString(R.string.pref_key_no_picture), false);
        getWebSettings().setBlockNetworkImage(noPicture);
        return this;
    }
}
