package tools.browser.webbrowser.utils;

import java.util.Locale;
import java.util.regex.Pattern;

public class UrlUtils {

    // optional scheme, then a dotted host name, an IPv4 address or localhost, then an optional
    // port and path
    private static final Pattern URL_PATTERN = Pattern.compile(
            "^([a-zA-Z][a-zA-Z0-9+.-]*://)?" +
            "(([a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z][a-zA-Z0-9-]*|(\\d{1,3}\\.){3}\\d{1,3}|localhost)" +
            "(:\\d{1,5})?([/?#].*)?$");

    public static boolean isUrl(String text) {
        return text != null && URL_PATTERN.matcher(text.trim()).matches();
    }

    /**
     * Adds http:// to text that has no scheme.
     */
    public static String checkUrl(String url) {
        url = url.trim();
        if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*"))
            return url;
        return "http://" + url;
    }

    /**
     * The query URL prefix of the named engine, Google when the name is unknown.
     */
    public static String getSearchUrl(String engine) {
        switch (engine.toLowerCase(Locale.US)) {
            case "bing":
                return "https://www.bing.com/search?q=";
            case "yahoo":
                return "https://search.yahoo.com/search?p=";
            case "duckduckgo":
                return "https://duckduckgo.com/?q=";
            case "baidu":
                return "https://www.baidu.com/s?wd=";
            case "yandex":
                return "https://yandex.ru/search/?text=";
            default:
                return "https://www.google.com/search?q=";
        }
    }
}
