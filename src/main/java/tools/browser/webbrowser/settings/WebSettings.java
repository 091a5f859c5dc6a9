package tools.browser.webbrowser.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.just.agentweb.AbsAgentWebSettings;
import com.just.agentweb.IAgentWebSettings;

import tools.browser.webbrowser.R;

/**
 * Applies the app's own settings to a new tab's WebView on top of AgentWeb's defaults.
 */
public class WebSettings extends AbsAgentWebSettings {
    /** The user agent of desktop mode (MainActivity's switch and each new WebView). */
    public static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.163 Safari/537.36";
    private Context mContext;

    public WebSettings(Context context) {
        mContext = context;
    }

    @Override
    public IAgentWebSettings toSetting(WebView webView) {
        super.toSetting(webView);
        SharedPreferences sp = mContext.getSharedPreferences(mContext.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        getWebSettings().setBlockNetworkImage(sp.getBoolean(mContext.getString(R.string.pref_key_no_picture), false));
        if (sp.getBoolean(mContext.getString(R.string.pref_key_desktop), false))
            getWebSettings().setUserAgentString(DESKTOP_USER_AGENT);
        return this;
    }
}
