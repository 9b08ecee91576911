/*
 * Wrapper mapped by Gson for the list of SettingsValueEntity items under "settings_value_list";
 * the list is null when the key is missing.
 */
package device.apps.scan2set.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

@SuppressWarnings ("CanBeFinal")
public class SettingsProviderEntity {

    @SerializedName ("settings_value_list")
    @Expose
    private ArrayList<SettingsValueEntity> settings_value_list;

    public ArrayList<SettingsValueEntity> getSettings_value_list() {
        return settings_value_list;
    }

    public void setSettings_value_list(ArrayList<SettingsValueEntity> settings_value_list) {
        this.settings_value_list = settings_value_list;
    }

    @Override
    public String toString() {
        // Prints null in quotes when the list is absent, and otherwise each element's own text.
        return "SettingsProviderEntity{" +
                "settings_value_list='" + (settings_value_list != null ? settings_value_list.toString() : null)
                + '\'' + '}';
    }
}
