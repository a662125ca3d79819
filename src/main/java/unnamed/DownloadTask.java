/*
 * Holds the state of one download task as plain fields with getters and setters and no logic.
 * Other classes read it: Notifier picks text, icon and progress from status, percent, totalBytes,
 * title and visibility, and EventReporter copies id, url, filePath, status, byte counts, percent
 * and errorCode into its broadcast extras.
 */
package unnamed;

/**
 * One download: what to fetch and where, how (type, range, cover, visibility...), and how far it got.
 * status: 0 waiting, 1 running, 2 started, 3 finished, 4 paused, 5 failed.
 */
public class DownloadTask {
    /**
     * -1 until a real id is set; Notifier uses the id, cast to int, as the notification id.
     */
    private long id = -1;
    private String url;
    private String title;
    /**
     * The path asked for; with cover unset, DownloadRequest may write to a numbered sibling such
     * as name(1).ext instead.
     */
    private String targetPath;
    /**
     * The path of the file on disk; Notifier opens it for a finished task, and
     * DownloadRequest.start takes such a path, with an ETag, to resume a partial download.
     */
    private String filePath;
    private int type;
    private boolean range;
    private boolean cover;
    private boolean deleteDb;
    private boolean foreground;
    /**
     * Only tasks with this set are shown by Notifier.updateNotifications; updateNotification
     * itself does not check it.
     */
    private boolean visibility;
    private boolean view;
    private int retryCount;
    private String additionalInfo;
    private byte[] postData;
    private String md5;
    /**
     * Notifier maps 0, 3, 4 and 5 to their own text; 1, 2 and any other value show a progress bar.
     */
    private int status;
    /**
     * Sent as the error_code extra; EventReporter.notifyActionFailed builds a task carrying only
     * this and the id.
     */
    private int errorCode;
    /**
     * The ETag the server sent with the file; without it a partial file cannot be resumed.
     */
    private String eTag;
    private long currentBytes;
    /**
     * 0 or less when the length is unknown, which makes the notification progress bar
     * indeterminate.
     */
    private long totalBytes;
    /**
     * Whole percent, shown as the notification text and bar.
     */
    private int percent;
    private String mimeType;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isRange() {
        return range;
    }

    public void setRange(boolean range) {
        this.range = range;
    }

    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public boolean isDeleteDb() {
        return deleteDb;
    }

    public void setDeleteDb(boolean deleteDb) {
        this.deleteDb = deleteDb;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean isVisible() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public boolean isView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public byte[] getPostData() {
        return postData;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
