/*
 * Holds the ordered list of install and remove actions that Gson reads from "install_action_list".
 * The list stays null when the key is absent. The usage sample shows a REMOVE followed by an
 * INSTALL.
 */
package device.apps.scan2set.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/* Usage:
{
 "install_action_list": [
  {
   "action": "REMOVE",
   "package_name": "com.example.app",
   "option": 6
  },
  {
   "action": "INSTALL",
   "local_path": "/storage/emulated/legacy/app.apk",
   "option": 2,
   "delete": false
  }
 ]
}
 */
@SuppressWarnings ("CanBeFinal")
public class PackageInstallerEntity {

    @SerializedName ("install_action_list")
    @Expose
    private ArrayList<InstallActionEntity> install_action_list;

    public ArrayList<InstallActionEntity> getInstall_action_list() {
        return install_action_list;
    }

    public void setInstall_action_list(ArrayList<InstallActionEntity> install_action_list) {
        this.install_action_list = install_action_list;
    }

    @Override
    public String toString() {
        // Prints the list through each InstallActionEntity's toString, or null when the list is
        // absent.
        return "PackageInstallerEntity{" +
                "install_action_list='" + (install_action_list != null ? install_action_list.toString() : null)
                + '\'' + '}';
    }
}
