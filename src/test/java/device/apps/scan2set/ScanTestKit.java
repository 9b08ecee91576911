package device.apps.scan2set;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test data and waiting shared by the MainActivity, scanner and camera tests. */
public final class ScanTestKit {
    private ScanTestKit() {
    }

    /** Runs the main looper until the condition holds, for up to 10 s (AsyncTasks run on real threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** A settings_provider configuration writing one Settings.Global value. */
    static String settings(String key, String value) {
        return "{\"settings_provider\":{\"settings_value_list\":[{\"which\":0,\"key\":\"" + key
                + "\",\"value\":\"" + value + "\"}]}}";
    }

    static String b6(String text) {
        return b6(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The inverse of CertInstall.decodeCerByB6toB8: 3 bytes to 4 chars of 6 bits + '0', '\\' written as '|'. */
    public static String b6(byte[] b) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < b.length; i += 3) {
            int n = Math.min(3, b.length - i), v = 0;
            for (int j = 0; j < 3; j++) {
                v = (v << 8) | (j < n ? b[i + j] & 0xff : 0);
            }
            for (int j = 0; j <= n; j++) {
                char c = (char) ('0' + ((v >> (18 - 6 * j)) & 63));
                out.append(c == '\\' ? '|' : c);
            }
        }
        return out.toString();
    }

    /** One part of a set whose last part is 'C': part letter, last letter, magic, 8-char group id, payload. */
    static String part(char letter, String group, String payload) {
        return "" + letter + 'C' + device.apps.scan2set.util.Utils.MULTI_QR_MAGIC_NUMBER + group + payload;
    }

    /** The grid's cells: '+' scanned, '-' not yet. */
    static String grid(RecyclerView grid) {
        idle();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            out.append(cell.findViewById(R.id.scannedMultiQR).getVisibility() == View.VISIBLE ? '+' : '-');
        }
        return out.toString();
    }

    /** Whether a receiver of that class (simple name) is registered with the application. */
    static boolean isRegistered(String simpleName) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (ShadowApplication.Wrapper w : app.getRegisteredReceivers()) {
            if (w.broadcastReceiver.getClass().getSimpleName().equals(simpleName)) {
                return true;
            }
        }
        return false;
    }
}
