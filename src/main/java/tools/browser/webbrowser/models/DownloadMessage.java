package tools.browser.webbrowser.models;

/**
 * Posted on the EventBus when a download's row changes.
 */
public class DownloadMessage {
    public DownloadFile file;

    public DownloadMessage(DownloadFile file) {
        this.file = file;
    }
}
