/*
 * Reads a launcher layout from JSON into a list of App entries and turns each entry into a
 * LauncherLayoutShortcut row for the favorites table. toShortcut looks up the package in the
 * PackageManager and builds a MAIN/LAUNCHER intent for the named component. It then copies over
 * the screen, cells and container and sets the default span on both axes. An entry that lacks a
 * package or class name, or whose package is not installed, yields null, so callers must skip
 * nulls.
 */
package device.apps.scan2set.entity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import device.apps.scan2set.util.LauncherFavorites;

import java.util.ArrayList;

/* Usage:
{
 "apps": [
  {
   "package_name": "com.example.app",
   "class_name": "com.example.app.MainActivity",
   "screen": 0,
   "cell_x": 1,
   "cell_y": 2,
   "container": -100
  }
 ]
}
container: -100 desktop (the default), -101 hotseat.
 */
@SuppressWarnings ("CanBeFinal")
public class LauncherLayoutEntity {

    @SerializedName("apps")
    @Expose
    private ArrayList<App> apps;

    public ArrayList<App> getApps() {
        return apps;
    }

    public void setApps(ArrayList<App> apps) {
        this.apps = apps;
    }

    public static class App {
        @SerializedName("package_name")
        @Expose
        private String packageName;
        @SerializedName("class_name")
        @Expose
        private String className;
        @SerializedName("screen")
        @Expose
        private int screen;
        @SerializedName("cell_x")
        @Expose
        private int cellX;
        @SerializedName("cell_y")
        @Expose
        private int cellY;
        /**
         * Gson builds App through its implicit no-argument constructor, so this initializer stands
         * when the JSON has no container key. Screen, cellX and cellY simply stay 0.
         */
        @SerializedName("container")
        @Expose
        private int container = LauncherFavorites.CONTAINER_DEFAULT;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public void setScreen(int screen) {
            this.screen = screen;
        }

        public void setCellX(int cellX) {
            this.cellX = cellX;
        }

        public void setCellY(int cellY) {
            this.cellY = cellY;
        }

        public void setContainer(int container) {
            this.container = container;
        }

        /**
         * The favorites row for this app, or null when the package is not installed.
         */
        public LauncherLayoutShortcut toShortcut(PackageManager pm) {
            if (packageName == null || className == null) {
                return null;
            }
            ApplicationInfo info;
            try {
                // The title comes from this lookup's label. An uninstalled package throws here and
                // gives null instead of a row that points at nothing.
                info = pm.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(packageName, className));

            LauncherLayoutShortcut shortcut = new LauncherLayoutShortcut();
            shortcut.setTitle(String.valueOf(pm.getApplicationLabel(info)));
            // The intent is stored as its URI string with flags 0, which carries the action, the
            // launcher category and the package/class component in one text value.
            shortcut.setIntent(intent.toUri(0));
            shortcut.setItemType(LauncherFavorites.ITEM_TYPE_APPLICATION);
            shortcut.setContainer(container);
            shortcut.setScreen(screen);
            shortcut.setCellX(cellX);
            shortcut.setCellY(cellY);
            // The span is always the default because the JSON has no span fields, so isOverlap
            // measures every imported app at this size.
            shortcut.setSpanX(LauncherFavorites.SPAN_VALUE_DEFAULT);
            shortcut.setSpanY(LauncherFavorites.SPAN_VALUE_DEFAULT);
            return shortcut;
        }
    }
}
