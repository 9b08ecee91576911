/*
 * Holds the FTP login and file location for one download entry, filled from JSON by Gson through
 * the SerializedName keys. Each field has a plain getter and setter, and nothing here checks the
 * values.
 */
package device.apps.scan2set.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/* Usage (inside a url_list entry):
"ftp_info": {
 "port": 21,
 "user": "anonymous",
 "pass": "secret",
 "remote_path": "/pub/app.apk"
}
 */
@SuppressWarnings ("CanBeFinal")
public class FtpInfoEntity {

    // Stays 0 when the JSON has no port.
    @SerializedName("port")
    @Expose
    private int port;
    @SerializedName("user")
    @Expose
    private String user;
    // The password as the JSON gives it. Only toString hides it: it prints **** for any non-null
    // value and null when the key is absent.
    @SerializedName("pass")
    @Expose
    private String pass;
    @SerializedName("remote_path")
    @Expose
    private String remote_path;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getRemote_path() {
        return remote_path;
    }

    public void setRemote_path(String remote_path) {
        this.remote_path = remote_path;
    }

    // The password is masked in the log.
    @Override
    public String toString() {
        // The port is printed between quotes like the text fields, so a port of 21 shows as
        // port='21'.
        return "FtpInfoEntity{" +
                "port='" + port + '\'' +
                ",user='" + user + '\'' +
                ",pass='" + (pass != null ? "****" : null) + '\'' +
                ",remote_path='" + remote_path + '\'' +
                '}';
    }
}
