/*
 * Carries an OS update request parsed by Gson: the update file's local path and size, plus three
 * flags (bypass, factory_reset and scanner_reset), each false when absent.
 */
package device.apps.scan2set.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/* Usage:
{
 "local_path": "/storage/emulated/legacy/OSUpdate.zip",
 "size": 1234567890,
 "bypass": false,
 "factory_reset": false,
 "scanner_reset": false
 }
 */
@SuppressWarnings ("CanBeFinal")
public class OsUpgradeEntity {

    @SerializedName ("local_path")
    @Expose
    private String local_path;
    @SerializedName ("size")
    @Expose
    private int size;
    @SerializedName ("bypass")
    @Expose
    private boolean bypass;
    @SerializedName ("factory_reset")
    @Expose
    private boolean factory_reset;
    @SerializedName ("scanner_reset")
    @Expose
    private boolean scanner_reset;

    public String getLocal_path() {
        return local_path;
    }

    public void setLocal_path(String local_path) {
        this.local_path = local_path;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean getBypass() {
        return bypass;
    }

    public void setBypass(boolean bypass) {
        this.bypass = bypass;
    }

    public boolean getFactory_reset() {
        return factory_reset;
    }

    public void setFactory_reset(boolean factory_reset) {
        this.factory_reset = factory_reset;
    }

    public boolean getScanner_reset() {
        return scanner_reset;
    }

    public void setScanner_reset(boolean scanner_reset) {
        this.scanner_reset = scanner_reset;
    }

    @Override
    public String toString() {
        // The text is labelled OsUpdateEntity, opens with a comma before local_path, and prints
        // bypass under the name force.
        return "OsUpdateEntity{"
                + ",local_path='" + local_path + '\''
                + ",size='" + size + '\''
                + ",force='" + bypass + '\''
                + ",factory_reset='" + factory_reset + '\''
                + ",scanner_reset='" + scanner_reset + '\''
                + '}';
    }
}
