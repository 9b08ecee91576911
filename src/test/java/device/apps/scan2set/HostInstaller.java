package device.apps.scan2set;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test-only: plays the host's package tools. Builds an APK with Debian's aapt and gives the
 * installer's status answer (Robolectric's own answer never reaches an in-process IIntentSender).
 */
public final class HostInstaller {
    private HostInstaller() {
    }

    /** A minimal APK with this package name and versionCode. */
    public static File apk(File dir, String name, String pkg, int versionCode) throws Exception {
        File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\""
                + versionCode + ".0\"><application android:label=\"Agent\"/></manifest>")
                .getBytes());
        File apk = new File(dir, name);
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        manifest.delete();
        manifest.getParentFile().delete();
        return apk;
    }

    /** Waits for the index-th committed install session and answers it with success for pkg. */
    public static void answerSession(int index, String pkg) throws Exception {
        PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        // The sessions the app opened, read without openSession: opening one here while the app's
        // thread opens it too would leave the app committing a session the installer does not hold.
        Map<Integer, PackageInstaller.Session> open = ReflectionHelpers.getField(shadowOf(installer), "sessions");
        IntentSender status = await(() -> {
            List<PackageInstaller.SessionInfo> sessions = new ArrayList<>(installer.getAllSessions());
            sessions.sort(Comparator.comparingInt(PackageInstaller.SessionInfo::getSessionId));
            PackageInstaller.Session session = sessions.size() <= index ? null
                    : open.get(sessions.get(index).getSessionId());
            return session == null ? null : ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver");
        });
        answer(status, PackageInstaller.STATUS_SUCCESS, "INSTALL_SUCCEEDED", pkg);
    }

    public static void answer(IntentSender status, int code, String message, String pkg) throws Exception {
        status.getTarget().send(0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, code)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg), null, null, null, null, null);
    }

    /** Runs the main looper and the clock (background handlers wait on it) until there is a value, at most 10 s. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        T result = value.get();
        for (int i = 0; i < 200 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            result = value.get();
        }
        assertNotNull(result);
        return result;
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        await(() -> done.getAsBoolean() ? done : null);
    }

    /** The topmost of the folder and its parents that is missing now, or null: what {@link #remove} may delete. */
    public static File missing(File dir) {
        File top = null;
        for (File d = dir; d != null && !d.exists(); d = d.getParentFile()) top = d;
        return top;
    }

    /** Deletes the folder and its parents up to top while each is empty; nothing when top is null (all was there). */
    public static void remove(File dir, File top) {
        for (File d = dir; top != null && d.delete() && !d.equals(top); d = d.getParentFile()) ;
    }
}
