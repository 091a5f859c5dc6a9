/*
 * A saved bookmark record with title, URL and creation time, stored through LitePal by extending
 * LitePalSupport and Serializable so a whole Bookmark can travel in a Bundle or Intent extra. The
 * getters and setters copy values with no checks. The itemTitle and checked flags are plain
 * booleans carried on the same object and have no logic here.
 */
package tools.browser.webbrowser.models;

import java.io.Serializable;
import java.util.Date;
import org.litepal.crud.LitePalSupport;

public class Bookmark extends LitePalSupport implements Serializable {
    /**
     * The record's id, with a getter but no setter, so nothing in this class assigns it.
     */
    private long id;
    private String title;
    private String url;
    private Date createdAt;
    private boolean itemTitle;
    private boolean checked;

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

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(boolean itemTitle) {
        this.itemTitle = itemTitle;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
