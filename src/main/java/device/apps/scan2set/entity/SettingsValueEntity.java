/*
 * Holds one setting to write, as Gson reads it from JSON: which table by number, the key, and the
 * value as text. It only carries and prints these; which stays 0 when the JSON omits it.
 */
package device.apps.scan2set.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/* Usage:
{
 "which": 0,
 "key": "stay_on_while_plugged_in",
 "value": "7"
}
which: 0 Settings.Global, 1 Settings.System, 2 Settings.Secure; any other value is skipped.
 */
@SuppressWarnings ("CanBeFinal")
public class SettingsValueEntity {

    @SerializedName("which")
    @Expose
    private int which;
    @SerializedName("key")
    @Expose
    private String key;
    @SerializedName("value")
    @Expose
    private String value;

    public int getWhich() {
        return which;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "SettingsValueEntity{" +
                "which='" + which + '\'' +
                ",key='" + key + '\'' +
                ",value='" + value + '\'' +
                '}';
    }
}
