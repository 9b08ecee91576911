/*
 * Tests MainActivity's scanner tab by writing the code text into a temp file whose path
 * ScanManager takes from a system property, then pressing the scan button or the trigger key and
 * waiting until WorkingSet finishes. setUp sets a part number, enables decoding, sets the boot
 * flag and touch mode, builds the activity and waits for the ScanResultReceiver registration
 * before any test scans. Results are read back from Settings.Global, the latest alert dialog, a
 * toast and the multi-part grid. tearDown destroys the activity, clears WorkingSet and the
 * properties and deletes the file.
 */
package device.apps.scan2set;

import android.app.AlertDialog;
import android.app.Application;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import device.apps.scan2set.util.Utils;
import device.apps.scan2set.work.WorkingSet;
import device.sdk.Information;
import device.sdk.ScanManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static device.apps.scan2set.ScanTestKit.b6;
import static device.apps.scan2set.ScanTestKit.part;
import static device.apps.scan2set.ScanTestKit.settings;
import static device.apps.scan2set.ScanTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Scanner tab reading codes from the scanner stand-in (the code "in front of" it is a temp file). */
@RunWith(RobolectricTestRunner.class)
public class ScannerFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File barcode;

    @Before
    public void setUp() throws Exception {
        System.setProperty(Information.PART_NUMBER_PROPERTY, "PM85-2D");
        barcode = File.createTempFile("barcode", ".txt");
        System.setProperty(ScanManager.BARCODE_FILE_PROPERTY, barcode.getPath());
        new ScanManager().aDecodeSetDecodeEnable(1);
        // The boot flag lets scans run without waiting for the boot broadcast.
        Utils.setBootCompleteFlag(app, true);
        // A touch screen: no view takes key focus (else the first key press only moves focus).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Scans are issued only after the result receiver is registered.
        waitFor(() -> ScanTestKit.isRegistered("ScanResultReceiver"));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        WorkingSet.get().clearWork(false);
        System.clearProperty(Information.PART_NUMBER_PROPERTY);
        System.clearProperty(ScanManager.BARCODE_FILE_PROPERTY);
        barcode.delete();
    }

    /**
     * Changes only what the next scan reads; nothing is decoded until the button or trigger.
     */
    private void place(String code) throws Exception {
        Files.write(barcode.toPath(), code.getBytes(StandardCharsets.UTF_8));
    }

    private void scan(String code) throws Exception {
        // Clicks scan, lets the looper deliver the decode, then waits for the run the result
        // started to end.
        place(code);
        activity.findViewById(R.id.scanBtn).performClick();
        ScanTestKit.idle();
        waitFor(() -> !WorkingSet.get().isRunning());
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the latest dialog is still showing, so a dismissed earlier dialog cannot
        // pass.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private String setting(String key) {
        return Settings.Global.getString(app.getContentResolver(), key);
    }

    @Test
    public void scanButtonAndTriggerKeyRunPlainAndEncodedCodes() throws Exception {
        scan(settings("plain", "1"));
        assertEquals("1", setting("plain"));
        assertEquals("Success", dialogMessage());

        // Trigger key: the tab shows decoding while the scanner (the stand-in) reads on its trigger.
        ToggleButton button = activity.findViewById(R.id.scanBtn);
        // Key 1010 down checks the scan toggle; the code is placed only afterwards, before the
        // scanner trigger fires.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 1010));
        ScanTestKit.idle();
        assertTrue(button.isChecked());
        // An encoded code: the PMSQR001 prefix followed by the b6 form of the JSON.
        place("PMSQR001" + b6(settings("coded", "22")));
        new ScanManager().aDecodeSetTriggerOn(1);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 1010));
        // Key up ends decoding: the toggle unchecks and the encoded setting is stored.
        waitFor(() -> "22".equals(setting("coded")) && !WorkingSet.get().isRunning());
        assertEquals("22", setting("coded"));
        assertFalse(button.isChecked());

        // Truncated JSON gives the parsing-error string.
        scan("{\"settings_provider\":");
        assertEquals(app.getString(R.string.json_parsing_error), dialogMessage());
    }

    @Test
    public void multiPartCodeFillsGridThenRunsMergedInPartOrder() throws Exception {
        String coded = b6(settings("merged", "333"));
        // The encoded text is cut at 10 and 50: A takes chars 0 to 9, B the next 40, C the rest.
        String a = coded.substring(0, 10), b = coded.substring(10, 50), c = coded.substring(50);
        RecyclerView grid = activity.findViewById(R.id.multiQRListView);

        // Part B alone: the 'C' last letter gives a set of 3, so only the middle cell is marked.
        scan(part('B', "GROUP001", b));
        assertEquals(app.getString(R.string.the_number_of_qrcode) + " 3",
                ((TextView) activity.findViewById(R.id.totalQRText)).getText().toString());
        assertEquals("-+-", ScanTestKit.grid(grid));

        // A part from another group is refused with a dialog and leaves the grid as it was.
        scan(part('A', "GROUP002", a));
        assertEquals(app.getString(R.string.dialog_msg_another_set_qrcode), dialogMessage());
        // Scanning B again only shows a toast.
        scan(part('B', "GROUP001", b));
        assertEquals(app.getString(R.string.dialog_msg_already_scanned_qrcode), ShadowToast.getTextOfLatestToast());
        // With B and C in, nothing runs until A arrives.
        scan(part('C', "GROUP001", c));
        assertEquals("-++", ScanTestKit.grid(grid));
        assertEquals(null, setting("merged"));

        // The last part completes the set; the payloads joined in A, B, C order give back the
        // whole encoded text, so the setting is stored.
        scan(part('A', "GROUP001", a));
        assertEquals("333", setting("merged"));
        assertEquals("+++", ScanTestKit.grid(grid));
        // The next part starts a new set.
        scan(part('B', "GROUP003", b));
        // A part after a completed set starts a new one, again showing one of three cells.
        assertEquals("-+-", ScanTestKit.grid(grid));
    }
}
