/*
 * Tests the launcher step against a fake favorites provider registered under the launcher3
 * settings authority. Favorites keeps rows in a public list that the test seeds and inspects. It
 * answers queries with those rows and appends inserts, while Refusing returns null from insert.
 * The first test shows the step still ends with a null error when the provider is missing or
 * refuses. The second shows that only installed apps aimed at free cells are added.
 */
package device.apps.scan2set.work;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherLayoutSettingTest extends WorkStepTestBase {

    /** Stands for the launcher's favorites provider: rows in a list. */
    public static class Favorites extends ContentProvider {
        static final String[] COLUMNS = {"_id", "title", "screen", "cellX", "cellY", "spanX", "spanY",
                "container", "intent", "itemType", "iconPackage", "iconResource"};
        /**
         * The test seeds and reads this list directly, and query and insert share it.
         */
        public final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every row yields all COLUMNS, and a key the row lacks comes out as null, so a seeded
            // row needs only the cells it occupies.
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (ContentValues row : rows) {
                Object[] values = new Object[COLUMNS.length];
                for (int i = 0; i < COLUMNS.length; i++) {
                    values[i] = row.get(COLUMNS[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is the new list size plus one before the add. For example, with one seeded
            // row the next insert gets id 2 and the returned URI ends in /2.
            values.put("_id", rows.size() + 1);
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A launcher whose insert fails. */
    public static class Refusing extends Favorites {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    @Test
    public void endsTheStepWhenTheLauncherIsMissingOrRefuses() throws Exception {
        // com.a is installed but no provider exists yet, so the first run meets a missing
        // launcher.
        install("com.a");
        String json = "{'launcher':{'apps':[{'package_name':'com.a','class_name':'com.a.Main','cell_x':0,'cell_y':0}]}}";
        run(json);
        assertEquals("LauncherLayoutSetting:null", events.get(1));
        // Registering Refusing under the authority makes the second run meet a failed insert; both
        // runs must still end with a null error.
        Robolectric.buildContentProvider(Refusing.class).create("com.android.launcher3.settings");
        run(json);
        assertEquals("LauncherLayoutSetting:null", events.get(1));
    }

    @Test
    public void insertsInstalledAppsIntoFreeCells() throws Exception {
        Favorites launcher = Robolectric.buildContentProvider(Favorites.class)
                .create("com.android.launcher3.settings").get();
        // This row occupies cell (1,1) in container -100, so com.b, aimed at the same cell, must
        // be skipped.
        ContentValues held = new ContentValues();
        held.put("_id", 1);
        held.put("cellX", 1);
        held.put("cellY", 1);
        held.put("spanX", 1);
        held.put("spanY", 1);
        held.put("container", -100);
        launcher.rows.add(held);
        install("com.a");
        // com.c is never installed, so its entry must be skipped too.
        install("com.b");

        run("{'launcher':{'apps':["
                + "{'package_name':'com.a','class_name':'com.a.Main','screen':0,'cell_x':2,'cell_y':3},"
                + "{'package_name':'com.b','class_name':'com.b.Main','cell_x':1,'cell_y':1},"
                + "{'package_name':'com.c','class_name':'com.c.Main','cell_x':0,'cell_y':0}]}}");

        assertEquals("LauncherLayoutSetting:null", events.get(1));
        // There are two rows: the seeded one and com.a at index 1.
        assertEquals(2, launcher.rows.size());
        ContentValues added = launcher.rows.get(1);
        // The stored intent names the component in short form.
        assertTrue(added.getAsString("intent").contains("component=com.a/.Main"));
        assertEquals(2, (int) added.getAsInteger("cellX"));
        assertEquals(3, (int) added.getAsInteger("cellY"));
        assertEquals(-100, (int) added.getAsInteger("container"));
        assertEquals(0, (int) added.getAsInteger("itemType"));
    }
}
