/*
 * Robolectric tests for MainActivity's Camera tab that bypass the real camera: they pull the
 * private callback out of the tab's BarcodeView and feed it decoded text. decode delivers one
 * code, checks the success beep, re-arms the view with a touch and waits until WorkingSet has
 * finished the work the code started. The tests then read Settings.Global values, the latest
 * dialog or toast, and the multi-part grid. Codes are built with ScanTestKit, so a test only
 * states which setting a code carries and which part of a set it is.
 */
package device.apps.scan2set;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import device.apps.scan2set.util.Utils;
import device.apps.scan2set.work.WorkingSet;
import device.sdk.Information;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

import static device.apps.scan2set.ScanTestKit.b6;
import static device.apps.scan2set.ScanTestKit.part;
import static device.apps.scan2set.ScanTestKit.settings;
import static device.apps.scan2set.ScanTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The Camera tab: codes arrive where the camera's decoder delivers them, the BarcodeView's callback. */
@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // A device with a camera and no 2D scanner: the Camera tab alone.
        System.setProperty(Information.PART_NUMBER_PROPERTY, "PM85");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // ShadowMediaPlayer needs media info registered for the scan_success raw resource, or
        // preparing the success beep fails; 100 is the duration in ms and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app.getPackageName() + "/" + R.raw.scan_success), new ShadowMediaPlayer.MediaInfo(100, 0));
        // With the boot flag already set, MainActivity does not wait behind its start-up progress
        // dialog, as MainActivityTest shows.
        Utils.setBootCompleteFlag(app, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ScanTestKit.idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // WorkingSet is reached through a static get(), so its work is cleared to keep one test's
        // codes out of the next.
        WorkingSet.get().clearWork(false);
        System.clearProperty(Information.PART_NUMBER_PROPERTY);
    }

    /** The decoder hands one result to the armed callback and stops; a touch on the tab re-arms it. */
    private void decode(String text) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) activity.findViewById(R.id.barcode_view)).getBarcodeView();
        // The callback field is private and non-null only while the view is decoding, which
        // assertNotNull checks before the result is handed over.
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        BarcodeCallback callback = (BarcodeCallback) field.get(view);
        assertNotNull(callback);
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.cameraFragment.mSuccessBeep).getState());
        // stopDecoding clears the callback the way the decoder does after a single result, so the
        // next decode finds a callback only if the touch below re-armed it.
        view.stopDecoding();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10), with equal down and event times, is the touch the
        // fragment re-arms on.
        activity.cameraFragment.getView().dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ScanTestKit.idle();
        // Waiting here means every test checks settings and dialogs only after the code's work is
        // done.
        waitFor(() -> !WorkingSet.get().isRunning());
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null once the latest alert dialog has been dismissed, so an old message is not taken for
        // a new one.
        return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private String setting(String key) {
        return Settings.Global.getString(app.getContentResolver(), key);
    }

    @Test
    public void plainAndEncodedCodesWithBeep() throws Exception {
        decode(settings("camplain", "1"));
        assertEquals("1", setting("camplain"));
        assertEquals("Success", dialogMessage());
        // The PMSQR001 prefix marks an encoded code; the same settings payload passed through b6
        // is applied just like the plain one.
        decode("PMSQR001" + b6(settings("camcoded", "22")));
        assertEquals("22", setting("camcoded"));
    }

    @Test
    public void multiPartCodeFillsGridThenRunsMergedInPartOrder() throws Exception {
        String coded = b6(settings("merged", "333"));
        // Split into pieces of 10 characters, 40 characters and the rest; parts A, B and C carry
        // them in that order.
        String a = coded.substring(0, 10), b = coded.substring(10, 50), c = coded.substring(50);
        RecyclerView grid = activity.findViewById(R.id.multiQRListView);

        decode(part('B', "GROUP001", b));
        // Each grid character is one part slot in letter order, '+' once that part has been
        // scanned: here only B.
        assertEquals("-+-", ScanTestKit.grid(grid));
        decode(part('A', "GROUP002", a));
        // A part from another group is refused with a dialog and leaves the grid as it was.
        assertEquals(app.getString(R.string.dialog_msg_another_set_qrcode), dialogMessage());
        decode(part('B', "GROUP001", b));
        assertEquals(app.getString(R.string.dialog_msg_already_scanned_qrcode), ShadowToast.getTextOfLatestToast());
        decode(part('C', "GROUP001", c));
        assertEquals("-++", ScanTestKit.grid(grid));
        // Two of three parts are in, so nothing is applied yet.
        assertEquals(null, setting("merged"));

        decode(part('A', "GROUP001", a));
        // A arrives last, yet the setting comes out as 333, so the pieces are joined in part order
        // A, B, C and not in arrival order.
        assertEquals("333", setting("merged"));
        assertEquals("+++", ScanTestKit.grid(grid));
        // The next part starts a new set.
        decode(part('B', "GROUP003", b));
        // The finished set is replaced by the new group, which shows only B.
        assertEquals("-+-", ScanTestKit.grid(grid));
    }
}
