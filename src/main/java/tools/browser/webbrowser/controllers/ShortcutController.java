/*
 * Manages Shortcut rows in LitePal for a shortcut list that ends in an add entry. The Context is
 * used only to load that entry's label and icon resources; each save stamps createdAt with the
 * current time, and records are removed by id.
 */
package tools.browser.webbrowser.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

import tools.browser.webbrowser.R;
import tools.browser.webbrowser.models.Shortcut;
import tools.browser.webbrowser.utils.Utils;

public class ShortcutController {
    Context context;

    public ShortcutController(Context context) {
        this.context = context;
    }

    public void add(Shortcut shortcut) {
        shortcut.setCreatedAt(new Date());
        shortcut.save();
    }


    public void add(String title, String url, Bitmap bitmap) {
        Shortcut shortcut = new Shortcut();
        shortcut.setUrl(url);
        shortcut.setTitle(title);
        // With a null bitmap the icon is left unset.
        if (bitmap != null)
            shortcut.setIcon(Utils.Bitmap2Bytes(bitmap));
        shortcut.setCreatedAt(new Date());
        shortcut.save();
    }


    public List<Shortcut> queryAll() {
        return LitePal.order("createdat desc").find(Shortcut.class);
    }

    public List<Shortcut> queryAllWithAdd() {
        // Ascending order here, unlike queryAll, so the oldest shortcut comes first and the add
        // entry appended below ends up last.
        List<Shortcut> shortcuts = LitePal.order("createdat").find(Shortcut.class);
        // The add entry is built in memory and never saved; setAddBtn(true) is what marks it apart
        // from stored shortcuts.
        Shortcut add = new Shortcut();
        add.setTitle(context.getString(R.string.add));
        add.setIcon(Utils.Bitmap2Bytes(BitmapFactory.decodeResource(context.getResources(), R.drawable.add_round)));
        add.setAddBtn(true);
        shortcuts.add(add);
        return shortcuts;
    }


    public void update(Shortcut shortcut) {
        shortcut.setCreatedAt(new Date());
        shortcut.save();
    }


    public Shortcut queryByUrl(String url) {
        return LitePal.where("url=?", url).findFirst(Shortcut.class);
    }

    public void delete(Shortcut shortcut) {
        LitePal.delete(Shortcut.class, shortcut.getId());
    }

    public void delete(long id) {
        LitePal.delete(Shortcut.class, id);
    }

}
