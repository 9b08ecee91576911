/*
 * Describes one package action that Gson reads from JSON. "INSTALL" uses local_path and delete,
 * "REMOVE" uses package_name, and both carry an integer option. The fields app_name, description,
 * version, download_size and provider_info fill the installer dialog's rows. toString chooses
 * which fields to print based on the action.
 */
package device.apps.scan2set.entity;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/* Usage:
{
  "action": "INSTALL",
  "local_path": "/storage/emulated/legacy/app.apk",
  "option": 2,
  "delete": false
},
{
 "action": "REMOVE",
 "package_name": "com.example.app",
 "option": 2
}
 */
@SuppressWarnings ("CanBeFinal")
public class InstallActionEntity {

    // PackageInstallerDialog compares these ignoring case, but toString here compares exactly.
    public static final String ACTION_INSTALL = "INSTALL";
    public static final String ACTION_REMOVE = "REMOVE";

    @SerializedName ("action")
    @Expose
    private String action;
    @SerializedName ("local_path")
    @Expose
    private String local_path;
    @SerializedName ("class_name")
    @Expose
    private String class_name;
    @SerializedName ("package_name")
    @Expose
    private String package_name;
    @SerializedName ("option")
    @Expose
    private int option;
    @SerializedName ("delete")
    @Expose
    private boolean delete;
    @SerializedName ("app_name")
    @Expose
    private String app_name;
    @SerializedName ("description")
    @Expose
    private String description;
    @SerializedName ("version")
    @Expose
    private String version;
    @SerializedName ("download_size")
    @Expose
    private long download_size = 0;
    @SerializedName ("provider_info")
    @Expose
    private String provider_info;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getLocal_path() {
        return local_path;
    }

    public void setLocal_path(String local_path) {
        this.local_path = local_path;
    }

    public boolean getDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public String getClass_name() {
        return class_name;
    }

    public void setClass_name(String class_name) {
        this.class_name = class_name;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    // These accessors use Java-style names, unlike the snake_case ones above, but every field maps
    // to its JSON key through @SerializedName.
    public String getAppName() {
        return app_name;
    }

    public void setAppName(String app_name) {
        this.app_name = app_name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getDownloadSize() {
        return download_size;
    }

    public void setDownloadSize(long download_size) {
        this.download_size = download_size;
    }

    public String getProviderInfo() {
        return provider_info;
    }

    public void setProviderInfo(String provider_info) {
        this.provider_info = provider_info;
    }

    @Override
    public String toString() {
        // A null or empty action yields a fixed text with no fields.
        if (TextUtils.isEmpty(action)) {
            return "InstallActionEntity{" + "null" + "}";
        }
        // The match is exact-case, so only "INSTALL" prints the install fields. Every other
        // action, including "REMOVE" and other casings of INSTALL, takes the second form with
        // package_name and the display fields.
        if (action.equals(ACTION_INSTALL)) {
            return "InstallActionEntity{" + "action='" + action + '\''
                    + ",local_path='" + local_path + '\'' + ",option='"
                    + Integer.toHexString(option) + '\'' + ",delete='"
                    + delete + '\'' + ",class_name='" + class_name + '\''
                    + '}';
        } else {
            return "InstallActionEntity{" + "action='" + action + '\''
                    + ",package_name='" + package_name + '\'' + ",option='"
                    + Integer.toHexString(option) + '\'' + ",app_name='"
                    + app_name + '\'' + ",description='" + description
                    + '\'' + ",version='" + version + '\''
                    + ",download_size=" + download_size + ",provider_info='"
                    + provider_info + '\'' + '}';
        }
    }
}
