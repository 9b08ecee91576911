/*
 * Holds a download request mapped by Gson: a list of URL entries under "url_list" plus a "random"
 * flag. When a key is absent, its field stays null or false.
 */
package device.apps.scan2set.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

@SuppressWarnings ("CanBeFinal")
public class DownloaderEntity {

    @SerializedName("random")
    @Expose
    private boolean random;
    @SerializedName("url_list")
    @Expose
    private ArrayList<UrlEntity> url_list;

    public boolean getRandom() {
        return random;
    }

    public void setRandom(boolean random) {
        this.random = random;
    }

    public ArrayList<UrlEntity> getUrl_list() {
        return url_list;
    }

    public void setUrl_list(ArrayList<UrlEntity> url_list) {
        this.url_list = url_list;
    }

    @Override
    public String toString() {
        // The text is labelled DownloadFilesEntity and prints url='null' when the list is absent.
        return "DownloadFilesEntity{" +
                "url='" + (url_list != null ? url_list.toString() : null)
                + '\'' + ",random='" + random + '\''
                + '}';
    }
}
