/*
 * A tab's LitePal record with title, URL and a Bitmap thumbnail. BrowsingTest finds the row by the
 * fragment's tab id and expects title and URL to follow each loaded page. It also expects them to
 * become "Home" and an empty URL when the tab returns home.
 */
package tools.browser.webbrowser.models;

import android.graphics.Bitmap;
import org.litepal.crud.LitePalSupport;

public class Tab extends LitePalSupport {
    private long id;
    private String title;
    private String url;
    private Bitmap thumbnail;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }
}
