/*
 * One entered address kept as a table row through LitePalSupport; callers set the title, url and
 * creation time, while the id has only a getter.
 */
package tools.browser.webbrowser.models;

import java.util.Date;
import org.litepal.crud.LitePalSupport;

public class InputHistory extends LitePalSupport {
    private long id;
    private String title;
    private String url;
    /**
     * Nothing here fills it, so it stays null until setCreatedAt is called.
     */
    private Date createdAt;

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
}
