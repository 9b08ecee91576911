/*
 * Integer constants for launcher favorite entries: negative container ids, item type codes, and a
 * default span of 1.
 */
package device.apps.scan2set.util;

public class LauncherFavorites {
    public static final int CONTAINER_DEFAULT = -100;
    public static final int CONTAINER_HOTSEAT = -101;
    public static final int CONTAINER_PREDICTION = -102;
    public static final int ITEM_TYPE_APPLICATION = 0;
    public static final int ITEM_TYPE_SHORTCUT = 1;
    public static final int ITEM_TYPE_FOLDER = 2;

    public static final int SPAN_VALUE_DEFAULT = 1;
}
