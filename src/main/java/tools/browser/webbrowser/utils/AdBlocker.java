/*
 * Static ad-host filter for the WebView client: init loads the host list once into a shared set,
 * isAd tests a request URL against it, and createEmptyResource gives the empty body served in
 * place of a blocked request. Until init has run, the set is empty and isAd is false for every
 * URL.
 */
package tools.browser.webbrowser.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Matches request URLs against the ad hosts listed in assets/ad_hosts.txt, one host a line.
 */
public class AdBlocker {
    private static final String AD_HOSTS_FILE = "ad_hosts.txt";
    /**
     * Shared by all callers; init only adds, so calling it twice just re-adds the same hosts,
     * which the set ignores.
     */
    private static final Set<String> AD_HOSTS = new HashSet<>();

    public static void init(Context context) {
        // The reader is closed by try-with-resources whether reading ends normally or by an
        // IOException.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(AD_HOSTS_FILE), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed first, so an indented # line is still skipped as a comment,
                // and hosts are lowercased to match the lowercased lookup.
                if (!line.isEmpty() && !line.startsWith("#"))
                    AD_HOSTS.add(line.toLowerCase());
            }
        } catch (IOException e) {
            // On a read failure the set keeps whatever lines were read before it, possibly none,
            // and blocking goes on with that partial list.
            Log.e("AdBlocker", "cannot read " + AD_HOSTS_FILE);
        }
    }

    /**
     * True when the URL's host, or one of its parent domains, is listed.
     */
    public static boolean isAd(String url) {
        // A URL with no host, such as a relative path, yields null and is never treated as an ad.
        String host = Uri.parse(url).getHost();
        if (host == null)
            return false;
        host = host.toLowerCase();
        // Walks up the domain one label at a time: ads.g.doubleclick.net tries
        // ads.g.doubleclick.net, g.doubleclick.net, doubleclick.net, then net. Listing
        // doubleclick.net therefore catches every subdomain, while notdoubleclick.net never
        // produces doubleclick.net and is spared.
        while (true) {
            if (AD_HOSTS.contains(host))
                return true;
            int dot = host.indexOf('.');
            if (dot < 0)
                return false;
            host = host.substring(dot + 1);
        }
    }

    /**
     * A zero-byte text/plain response; a read on its stream returns -1 at once, so the page gets
     * nothing.
     */
    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
    }
}
