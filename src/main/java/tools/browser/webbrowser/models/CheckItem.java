/*
 * A titled list item whose checked state is its only mutable part: the title is fixed at
 * construction and setChecked flips the state in place.
 */
package tools.browser.webbrowser.models;

public class CheckItem {
    private String title;
    private boolean checked;

    public CheckItem(String title, boolean checked) {
        this.title = title;
        this.checked = checked;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
