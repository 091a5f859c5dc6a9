/*
 * Persists InputHistory records through LitePal, refreshing createdAt on every add or update so
 * queryAll returns them newest first, while queryByUrl fetches the first record whose url column
 * matches exactly.
 */
package tools.browser.webbrowser.controllers;

import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

import tools.browser.webbrowser.models.InputHistory;

public class InputHistoryController {

    public void add(InputHistory inputHistory) {
        inputHistory.setCreatedAt(new Date());
        inputHistory.save();
    }


    public List<InputHistory> queryAll() {
        return LitePal.order("createdat desc").find(InputHistory.class);
    }


    public void update(InputHistory inputHistory) {
        inputHistory.setCreatedAt(new Date());
        inputHistory.save();
    }


    public InputHistory queryByUrl(String url) {
        return LitePal.where("url=?", url).findFirst(InputHistory.class);
    }

}
