package device.apps.scan2set.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/* Usage:
{
 "path": "/sdcard/Download/client.p12",
 "p12": "<PKCS#12 in the 6-bit text form CertInstall decodes>",
 "password": "secret",
 "alias": "client"
}
path is tried first; p12 is used when the file is missing.
 */
@SuppressWarnings ("CanBeFinal")
public class CertificateEntity {

    @SerializedName("path")
    @Expose
    private String path;
    @SerializedName("p12")
    @Expose
    private String p12;
    @SerializedName("password")
    @Expose
    private String password;
    @SerializedName("alias")
    @Expose
    private String alias;
    // Not part of the JSON: CertInstall sets the PKCS#12 bytes it read from path or p12.
    private transient byte[] bytes;

    public String getPath() {
        return path;
    }

    public String getP12() {
        return p12;
    }

    public String getPassword() {
        return password;
    }

    public String getAlias() {
        return alias;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    // The password is masked and p12 is logged by length only.
    @Override
    public String toString() {
        return "CertificateEntity{" +
                "path='" + path + '\'' +
                ",p12='" + (p12 != null ? p12.length() + " chars" : null) + '\'' +
                ",password='" + (password != null ? "****" : null) + '\'' +
                ",alias='" + alias + '\'' +
                '}';
    }
}
