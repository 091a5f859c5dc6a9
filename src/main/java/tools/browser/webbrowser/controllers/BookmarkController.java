/*
 * Stores and reads Bookmark rows through LitePal, stamping each saved record with the current time
 * so that queryAll, ordered by createdat descending, lists the most recently added or updated
 * bookmarks first.
 */
package tools.browser.webbrowser.controllers;

import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

import tools.browser.webbrowser.models.Bookmark;

public class BookmarkController {

    public void add(Bookmark bookmark) {
        bookmark.setCreatedAt(new Date());
        bookmark.save();
    }


    public void add(String title, String url) {
        Bookmark bookmark = new Bookmark();
        bookmark.setTitle(title);
        bookmark.setUrl(url);
        bookmark.setCreatedAt(new Date());
        bookmark.save();
    }


    public List<Bookmark> queryAll() {
        return LitePal.order("createdat desc").find(Bookmark.class);
    }


    public void update(Bookmark bookmark) {
        bookmark.setCreatedAt(new Date());
        bookmark.save();
    }


    public Bookmark queryByUrl(String url) {
        // Returns the first row whose url equals the argument, or null when none matches.
        return LitePal.where("url=?", url).findFirst(Bookmark.class);
    }

}
