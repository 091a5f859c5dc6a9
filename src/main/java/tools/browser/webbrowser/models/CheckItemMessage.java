package tools.browser.webbrowser.models;

/**
 * Posted on the EventBus with the number of items checked in a list.
 */
public class CheckItemMessage {
    private int number;

    public CheckItemMessage(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
