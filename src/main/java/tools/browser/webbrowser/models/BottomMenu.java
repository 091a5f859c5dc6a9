/*
 * Fixed pair of a bottom-menu label and its int icon, set once in the constructor, with no
 * setters.
 */
package tools.browser.webbrowser.models;

public class BottomMenu {
    private String title;
    private int icon;

    public BottomMenu(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
