/*
 * Saves and looks up History rows via LitePal; add and update both reset createdAt to now before
 * saving, so an updated entry moves to the front of queryAll's newest-first list.
 */
package tools.browser.webbrowser.controllers;

import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

import tools.browser.webbrowser.models.History;

public class HistoryController {

    public void add(History history) {
        history.setCreatedAt(new Date());
        history.save();
    }

    public List<History> queryAll() {
        return LitePal.order("createdat desc").find(History.class);
    }


    public void update(History history) {
        history.setCreatedAt(new Date());
        history.save();
    }


    public History queryByUrl(String url) {
        return LitePal.where("url=?", url).findFirst(History.class);
    }

}
