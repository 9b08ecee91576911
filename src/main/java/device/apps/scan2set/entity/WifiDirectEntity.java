/*
 * Holds what a Wi-Fi Direct file transfer needs, as Gson reads it from JSON: the peer's SSID, the
 * port, and the expected file name and size. The fields have getters only, and port and file_size
 * stay 0 when absent.
 */
package device.apps.scan2set.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/* Usage:
{
 "ssid": "DIRECT-xy-Server",
 "port": 8988,
 "file_name": "config.zip",
 "file_size": 1234567
}
The file is saved as sdcard/Download/Scan2Set/<file_name>.
 */
@SuppressWarnings ("CanBeFinal")
public class WifiDirectEntity {

    @SerializedName("ssid")
    @Expose
    private String ssid;
    @SerializedName("port")
    @Expose
    private int port;
    @SerializedName("file_name")
    @Expose
    private String file_name;
    // A long, so sizes beyond the int range, past 2 GB, still fit.
    @SerializedName("file_size")
    @Expose
    private long file_size;

    public String getSsid() {
        return ssid;
    }

    public int getPort() {
        return port;
    }

    public String getFileName() {
        return file_name;
    }

    public long getFileSize() {
        return file_size;
    }

    @Override
    public String toString() {
        return "WifiDirectEntity{" +
                "ssid='" + ssid + '\'' +
                ",port='" + port + '\'' +
                ",file_name='" + file_name + '\'' +
                ",file_size='" + file_size + '\'' +
                '}';
    }
}
