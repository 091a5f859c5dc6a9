/*
 * One download's LitePal record: source URL, MIME type, file name, two long sizes, an int status
 * and task id, a file-type string and a date. Getters and setters copy values with no checks, so
 * nothing here keeps savedSize within fileSize or limits status to any range. downloadDate can be
 * set but has no getter here, and checked is a plain flag carried on the record. DownloadMessage
 * carries a whole DownloadFile on the EventBus when its row changes.
 */
package tools.browser.webbrowser.models;

import java.util.Date;
import org.litepal.crud.LitePalSupport;

public class DownloadFile extends LitePalSupport {
    private long id;
    private String url;
    /**
     * Raw MIME type, possibly null; OpenFileUtils.getFileType maps a value like this, null
     * included, to a kind name.
     */
    private String mimeType;
    private String fileName;
    private long fileSize;
    private long savedSize;
    private int status;
    private String fileType;
    private Date downloadDate;
    private int taskId;
    private boolean checked;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getSavedSize() {
        return savedSize;
    }

    public void setSavedSize(long savedSize) {
        this.savedSize = savedSize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setDownloadDate(Date downloadDate) {
        this.downloadDate = downloadDate;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
