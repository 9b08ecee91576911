/*
 * Callback through which a download task reports success or an error.
 */
package device.apps.scan2set.task;

public interface DownloadTaskListener {
    void onDownloadResult(boolean success, String errorMsg);
}
