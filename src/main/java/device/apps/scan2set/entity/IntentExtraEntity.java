package device.apps.scan2set.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/* Usage:
{
 "type": "int",
 "key": "com.example.EXTRA_COUNT",
 "value": "3"
}
type: boolean, byte, char, double, float, int, long, short, string or componentName. The value is
always a string.
 */
@SuppressWarnings ("CanBeFinal")
public class IntentExtraEntity {

    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("key")
    @Expose
    private String key;
    @SerializedName("value")
    @Expose
    private String value;

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "IntentExtraEntity{" +
                "type='" + type + '\'' +
                ",key='" + key + '\'' +
                ",value='" + value + '\'' +
                '}';
    }
}
