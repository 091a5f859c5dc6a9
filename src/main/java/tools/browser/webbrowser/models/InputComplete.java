package tools.browser.webbrowser.models;

/**
 * One address suggestion: type 1 comes from a bookmark, type 2 from history.
 */
public class InputComplete {
    private String url;
    private String title;
    private int type;

    public InputComplete(String url, String title, int type) {
        this.url = url;
        this.title = title;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
