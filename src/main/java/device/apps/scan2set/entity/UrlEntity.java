/*
 * One download source read by Gson: a remote URL, optional FTP details and a local path. Any
 * absent key leaves its field null.
 */
package device.apps.scan2set.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings ("CanBeFinal")
public class UrlEntity {

    @SerializedName("remote_url")
    @Expose
    private String remote_url;
    @SerializedName("ftp_info")
    @Expose
    private FtpInfoEntity ftp_info;
    @SerializedName("local_path")
    @Expose
    private String local_path;

    public String getRemote_url() {
        return remote_url;
    }

    public void setRemote_url(String remote_url) {
        this.remote_url = remote_url;
    }

    public FtpInfoEntity getFtp_info() {
        return ftp_info;
    }

    public void setFtp_info(FtpInfoEntity ftp_info) {
        this.ftp_info = ftp_info;
    }

    public String getLocal_path() {
        return local_path;
    }

    public void setLocal_path(String local_path) {
        this.local_path = local_path;
    }

    @Override
    public String toString() {
        // The nested ftp_info is printed through its own toString, or as null when it is absent.
        return "UrlEntity{" +
                "remote_url='" + remote_url + '\'' +
                ",ftp_info='" + (ftp_info != null ? ftp_info.toString() : null) + '\'' +
                ",local_path='" + local_path + '\'' +
                '}';
    }
}
