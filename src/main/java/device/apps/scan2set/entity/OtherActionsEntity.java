/*
 * Maps the "other_actions" JSON object, whose skip_provisioning entry is a string rather than a
 * boolean.
 */
package device.apps.scan2set.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/* Usage:
{
 "other_actions":{
    "skip_provisioning":"true"
 }
}
 */
@SuppressWarnings ("CanBeFinal")
public class OtherActionsEntity {
    // Name of the enclosing JSON key, as shown in the usage sample.
    public static final String KEY = "other_actions";

    @SerializedName ("skip_provisioning")
    @Expose
    private String skipProvisioning = "false";

    public String getSkipProvisioning() {
        return skipProvisioning;
    }

    public void setSkipProvisioning(String skipProvisioning) {
        this.skipProvisioning = skipProvisioning;
    }
}
