/*
 * A home-page shortcut record in LitePal: title, URL, icon bytes, creation time and an addBtn
 * flag, Serializable for Bundle or Intent extras. The icon is a byte array rather than a Bitmap;
 * Utils.Bitmap2Bytes produces PNG bytes of that kind, and Utils.Bytes2Bitmap gives null for an
 * empty array. createdAt can be set but has no getter here.
 */
package tools.browser.webbrowser.models;

import java.io.Serializable;
import java.util.Date;
import org.litepal.crud.LitePalSupport;

public class Shortcut extends LitePalSupport implements Serializable {
    private long id;
    private String title;
    private String url;
    private byte[] icon;
    private Date createdAt;
    private boolean addBtn;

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

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public boolean getAddBtn() {
        return addBtn;
    }

    public void setAddBtn(boolean addBtn) {
        this.addBtn = addBtn;
    }
}
