/*
 * Adds app shortcuts to the launcher's home screen from a layout description. execute starts
 * LauncherLayoutSettingTask, which reads the current favorites through LauncherDataSource,
 * converts each configured app to a shortcut, skips any that overlap an existing item, and inserts
 * the rest. After the task, the next WorkingSet item runs. Inserted shortcuts join the list that
 * is checked, so later apps in the same layout are also checked against earlier ones.
 */
package device.apps.scan2set.work;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import device.apps.scan2set.entity.LauncherLayoutEntity;
import device.apps.scan2set.entity.LauncherLayoutShortcut;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LauncherLayoutSetting extends WorkingBase {

    private static final String TAG = LauncherLayoutSetting.class.getSimpleName();

    private final LauncherLayoutEntity mEntity;

    public LauncherLayoutSetting(Context context, JSONObject json) {
        super(context);
        mEntity = new Gson().fromJson(json.toString(), LauncherLayoutEntity.class);
    }

    public LauncherLayoutSetting(Context context, LauncherLayoutEntity entity) {
        super(context);
        mEntity = entity;
    }

    @Override
    public boolean execute() {
        // With no entity there is nothing to place, so the sequence moves on at once.
        if (mEntity == null) {
            WorkingSet.get().nextWork();
            return false;
        }
        // The task receives a ContentResolver and a PackageManager instead of holding the Context
        // itself.
        final AsyncTask<?,?,?> task = new LauncherLayoutSettingTask(
                getContext().getContentResolver(),
                getContext().getPackageManager(),
                mEntity).execute();
        addTask(task);
        return true;
    }

    /**
     * Static nested class, so it keeps no reference to the outer LauncherLayoutSetting.
     */
    private static class LauncherLayoutSettingTask extends AsyncTask<Void, Void, Void> {

        private final LauncherDataSource dataSource;
        private final PackageManager packageManager;
        private final LauncherLayoutEntity entity;

        public LauncherLayoutSettingTask(ContentResolver contentResolver, PackageManager packageManager, LauncherLayoutEntity entity) {
            this.dataSource = new LauncherDataSource(contentResolver);
            this.packageManager = packageManager;
            this.entity = entity;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A null result means the favorites query returned no cursor. No shortcuts are added,
            // but onPostExecute still calls nextWork.
            ArrayList<LauncherLayoutShortcut> shortcuts = dataSource.getCurrentShortcuts();
            if (shortcuts == null) {
                return null;
            }
            List<LauncherLayoutEntity.App> apps = entity.getApps();

            for (LauncherLayoutEntity.App app : apps) {
                // Apps that cannot be converted to a shortcut are skipped without a log.
                LauncherLayoutShortcut shortcut = app.toShortcut(packageManager);
                if (shortcut == null) {
                    continue;
                }
                if (isOverlap(shortcuts, shortcut)) {
                    Log.i(TAG, "An app already exists on the home screen. " + "x=" + shortcut.getCellX() + ", y=" + shortcut.getCellY() + ", screen=" + shortcut.getScreen() + ", container=" + shortcut.getContainer());
                } else {
                    // getItemId returns -1 when the insert returned no URI; such shortcuts are not
                    // added to the overlap list. The added object is the local shortcut, whose id
                    // is not set from the insert.
                    int itemId = dataSource.insert(shortcut);
                    if (itemId >= 0) {
                        Log.d(TAG, app.getPackageName() + " is inserted on the home screen");
                        shortcuts.add(shortcut);
                    }
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on every path of doInBackground, so the work sequence always continues.
            WorkingSet.get().nextWork();
        }

        /**
         * Returns at the first existing shortcut that LauncherLayoutShortcut.isOverlap reports as
         * colliding.
         */
        private boolean isOverlap(List<LauncherLayoutShortcut> currentShortcuts, LauncherLayoutShortcut shortcut) {
            for (LauncherLayoutShortcut currentShortcut : currentShortcuts) {
                if (shortcut.isOverlap(currentShortcut)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reads and writes rows of the launcher's favorites provider. Writes append the Notify=true
     * query parameter to the URI; reads use the bare URI.
     */
    private static class LauncherDataSource {
        private static final String URI_BASE = "content://com.android.launcher3.settings/favorites";
        private final ContentResolver resolver;

        public LauncherDataSource(ContentResolver resolver) {
            this.resolver = resolver;
        }

        public int insert(LauncherLayoutShortcut shortcut) {
            String uri = String.format("%s?Notify=true", URI_BASE);
            ContentValues contentValues = shortcut.toContentValues();
            return getItemId(resolver.insert(Uri.parse(uri), contentValues));
        }

        /**
         * Inserts a 1x1 folder row at the shortcut's screen and cell on the desktop, and returns
         * the new row id or -1.
         */
        public int createGroup(LauncherLayoutShortcut shortcut) {
            String uri = String.format("%s?Notify=true", URI_BASE);
            ContentValues contentValues = new ContentValues();
            contentValues.put("screen", shortcut.getScreen());
            contentValues.put("cellX", shortcut.getCellX());
            contentValues.put("cellY", shortcut.getCellY());
            contentValues.put("spanX", Integer.valueOf(1));
            contentValues.put("spanY", Integer.valueOf(1));
            // -100: desktop container
            contentValues.put("container", Integer.valueOf(-100));
            // 2: folder item type
            contentValues.put("itemType", Integer.valueOf(2));
            return getItemId(resolver.insert(Uri.parse(uri), contentValues));
        }

        /**
         * Matches the row by the shortcut's id and returns the number of rows changed.
         */
        public int update(LauncherLayoutShortcut shortcut) {
            String uri = String.format("%s?Notify=true", URI_BASE);
            String where = "_id=?";
            String[] whereParams = new String[]{String.valueOf(shortcut.getId())};
            ContentValues contentValues = shortcut.toContentValues();
            return resolver.update(Uri.parse(uri), contentValues, where, whereParams);
        }

        /**
         * Returns the number of rows removed for the given id.
         */
        public int delete(long id) {
            String uri = String.format("%s?Notify=true", URI_BASE);
            String where = "_id=?";
            String[] whereParams = new String[]{String.valueOf(id)};
            return resolver.delete(Uri.parse(uri), where, whereParams);
        }

        /**
         * Collects every row with the given _id and returns the first one.
         */
        public LauncherLayoutShortcut getShortcutById(long id) {
            List<LauncherLayoutShortcut> shortcuts = new ArrayList<>();
            String where = "_id=?";
            String[] whereParams = new String[]{String.valueOf(id)};
            Cursor cursor = resolver.query(Uri.parse(URI_BASE), null, where, whereParams, null);

            while (cursor.moveToNext()) {
                shortcuts.add(getShortcut(cursor));
            }
            cursor.close();
            return shortcuts.get(0);
        }

        /**
         * Returns an empty list when there are no favorites, and null only when the query gives no
         * cursor.
         */
        public ArrayList<LauncherLayoutShortcut> getCurrentShortcuts() {
            ArrayList<LauncherLayoutShortcut> shortcuts = new ArrayList<>();
            Cursor cursor = resolver.query(Uri.parse(URI_BASE), null, null, null, null);
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                shortcuts.add(getShortcut(cursor));
            }
            cursor.close();
            return shortcuts;
        }

        /**
         * getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks any of these
         * columns.
         */
        private LauncherLayoutShortcut getShortcut(Cursor cursor) {
            LauncherLayoutShortcut shortcut = new LauncherLayoutShortcut();
            shortcut.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            shortcut.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            shortcut.setScreen(cursor.getInt(cursor.getColumnIndexOrThrow("screen")));
            shortcut.setCellX(cursor.getInt(cursor.getColumnIndexOrThrow("cellX")));
            shortcut.setCellY(cursor.getInt(cursor.getColumnIndexOrThrow("cellY")));
            shortcut.setSpanX(cursor.getInt(cursor.getColumnIndexOrThrow("spanX")));
            shortcut.setSpanY(cursor.getInt(cursor.getColumnIndexOrThrow("spanY")));
            shortcut.setContainer(cursor.getInt(cursor.getColumnIndexOrThrow("container")));
            shortcut.setIntent(cursor.getString(cursor.getColumnIndexOrThrow("intent")));
            shortcut.setItemType(cursor.getInt(cursor.getColumnIndexOrThrow("itemType")));
            shortcut.setIconPackage(cursor.getString(cursor.getColumnIndexOrThrow("iconPackage")));
            shortcut.setIconResource(cursor.getString(cursor.getColumnIndexOrThrow("iconResource")));
            return shortcut;
        }

        // The item id is the last path segment of the inserted row's URI; -1 when the insert failed
        private int getItemId(Uri uri) {
            // For a URI ending in "/favorites/42" the result is 42; the long id is narrowed to
            // int.
            return uri == null ? -1 : (int) ContentUris.parseId(uri);
        }
    }
}
