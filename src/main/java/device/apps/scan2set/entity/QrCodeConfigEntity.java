/*
 * Holds the keep entry of the "qrcode_config" object as a string, as in the usage sample; the
 * class has no Gson annotations.
 */
package device.apps.scan2set.entity;

/* Usage:
{
 "qrcode_config":{
    "keep":"true"
 }
}
 */
@SuppressWarnings ("CanBeFinal")
public class QrCodeConfigEntity {
    // Name of the enclosing JSON key.
    public static final String KEY = "qrcode_config";

    private String keep;

    public String getKeep() {
        return keep;
    }

    public void setKeep(String keep) {
        this.keep = keep;
    }
}
