/*
 * Static harness for the download and install step tests. start() must come first: it resets the
 * shared state, registers the recording listener, launches the thread that answers the package
 * installer, grants storage and camera permissions and builds MainActivity. Tests then hand a
 * configuration to run and drive progress with await or awaitFinished. Meanwhile validatedNetwork,
 * completeDownloads and the installReply and removeReply fields stand in for the system's answers.
 * stop() must follow each test: it ends the answer thread, empties the queue, drops the listener
 * and deletes the files deviceFile handed out. All state is static, so only one test may use it at
 * a time.
 */
package device.apps.scan2set.work;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import device.apps.scan2set.HostInstaller;
import device.apps.scan2set.MainActivity;
import device.apps.scan2set.util.Utils;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's parts for the download and install steps: the main looper and its clock, the
 * validated network, DownloadManager, the package installer's answers, and the device's fixed
 * Download folder. Records what the queue reports as "Step:message".
 */
final class StepHost {
    /**
     * The trailing slash matters because deviceFile appends the file name directly to this string.
     */
    static final String DEVICE_DOWNLOADS = "/storage/emulated/0/Download/";
    /**
     * Holds "Step:message" entries and "clear"; start() empties it, and await reports it on
     * timeout.
     */
    static final List<String> finished = new ArrayList<>();
    /** The installer's STATUS_MESSAGE for sessions and for uninstalls; null holds the answer. */
    static volatile String installReply;
    /**
     * A reply containing "SUCCEEDED" is answered as STATUS_SUCCESS; any other text is answered as
     * STATUS_FAILURE.
     */
    static volatile String removeReply;
    /**
     * answerInstaller loops only while this field equals its own thread. Setting it to null in
     * stop, or replacing it in start, ends the old loop at its next check.
     */
    private static volatile Thread sInstaller;
    /**
     * Once set, await re-sends the active network's capabilities to every registered callback on
     * each pass, so callbacks registered later still hear about it.
     */
    private static boolean sNetwork;
    private static final List<File> sMade = new ArrayList<>();
    /** The topmost folder of DEVICE_DOWNLOADS that deviceFile made, or null. */
    private static File sMadeTop;
    /**
     * Unlike WorkStepTestBase, this listener records only finishes and clears; starts and
     * finish-all are ignored.
     */
    private static final WorkingSet.WorkingSetListener LISTENER = new WorkingSet.WorkingSetListener() {
        public void onStart(String what) { }
        public void onFinish(String what, String msg) { finished.add(what + ":" + msg); }
        public void onClear() { finished.add("clear"); }
        public void onFinishAll() { }
    };

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static MainActivity start() {
        finished.clear();
        // With null replies, the answer thread leaves sessions and uninstalls pending until a test
        // sets a reply.
        installReply = removeReply = null;
        sNetwork = false;
        WorkingSet.get().addWorkingSetListener(LISTENER);
        sInstaller = new Thread(StepHost::answerInstaller);
        // A daemon thread, so a test that never reaches stop() does not keep the JVM alive.
        sInstaller.setDaemon(true);
        sInstaller.start();
        Utils.setBootCompleteFlag(app(), true);
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        // FileProvider keeps each authority's roots in a static cache: drop the last test's storage folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void stop() {
        // answerInstaller sees the null at its next loop check and returns.
        sInstaller = null;
        WorkingSet.get().clearWork(false);
        WorkingSet.get().removeWorkingSetListener(LISTENER);
        // Files go first; HostInstaller.remove then gets the Download folder and the topmost
        // folder deviceFile made, which is null when every folder already existed.
        for (File file : sMade) {
            file.delete();
        }
        sMade.clear();
        HostInstaller.remove(new File(DEVICE_DOWNLOADS), sMadeTop);
        sMadeTop = null;
    }

    static void run(Context context, String json) {
        WorkingSet.get().setupWork(context, json);
    }

    /** Runs the main looper and its clock until the condition holds, for at most 20 s of real time. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The limit is 20 s of wall time, while each pass moves the looper's clock 500 ms ahead.
        // Delayed posts such as timeouts or retries therefore fire much faster than in real time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; finished " + finished, System.currentTimeMillis() < end);
            if (sNetwork) {
                ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
                // A copy of the callback list, so a callback that registers or unregisters while
                // being told does not disturb the iteration.
                for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
                    cb.onCapabilitiesChanged(cm.getActiveNetwork(), cm.getNetworkCapabilities(cm.getActiveNetwork()));
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // A real sleep lets other threads, such as the installer answer thread or a server,
            // make progress between looper passes.
            Thread.sleep(10);
        }
        // A last idle without moving the clock runs whatever the final step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void awaitFinished(String entry) throws InterruptedException {
        // Needs an exact entry, for example "Step:null" for a step that finished with no message.
        await(() -> finished.contains(entry));
    }

    /** The active network becomes validated, and callbacks registered for it are told so. */
    static void validatedNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities holding only VALIDATED are given to the active network.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        sNetwork = true;
    }

    /** Finishes each pending download: content written at its destination, or failed when null. */
    static int completeDownloads(byte[] content) {
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        int done = 0;
        // Only request ids 0 through 9 are scanned; a pending request with any other id is left as
        // it is.
        for (long id = 0; id < 10; id++) {
            DownloadManager.Request request = shadowOf(dm).getRequest(id);
            // Status 0 marks a request this method has not yet finished, since it always sets a
            // nonzero DownloadManager status.
            if (request != null && shadowOf(request).getStatus() == 0) {
                if (content != null) {
                    File file = new File(shadowOf(request).getDestination().getPath());
                    // The destination folder may not exist yet.
                    file.getParentFile().mkdirs();
                    try {
                        Files.write(file.toPath(), content);
                    } catch (java.io.IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                    // Total size equal to bytes so far makes the download look complete. For
                    // example, 3 bytes of content gives 3 of 3.
                    shadowOf(request).setTotalSize(content.length);
                    shadowOf(request).setBytesSoFar(content.length);
                }
                // Null content fails the request without writing a file, but it still counts
                // toward the returned number.
                shadowOf(request).setStatus(content != null ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
                done++;
            }
        }
        return done;
    }

    /** A file in the device's fixed Download folder, made (with the folder) here and removed in stop(). */
    /** A started FTP server on a free port of 127.0.0.1 (port(server)) with one user whose home is root. */
    static FtpServer ftp(File root, String name, String password) throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; port(server) reads back the one it bound.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(password);
        user.setHomeDirectory(root.getPath());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    static int port(FtpServer server) {
        // The cast reaches the listener registered as "default" in ftp. The port is the bound one
        // only after start.
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    static File deviceFile(String name) {
        // Taken before mkdirs, so it names the folders about to be created. The assertion allows
        // mkdirs to return false only when nothing was missing.
        File top = HostInstaller.missing(new File(DEVICE_DOWNLOADS));
        assertTrue(new File(DEVICE_DOWNLOADS).mkdirs() || top == null);
        // Later calls find the folders present and get null, which keeps the first recorded top
        // folder.
        if (top != null) sMadeTop = top;
        File file = new File(DEVICE_DOWNLOADS + name);
        // The check comes before the file is added to sMade, so a leftover is refused rather than
        // deleted by stop() as if this test had made it.
        assertTrue("left over: " + file, !file.exists());
        sMade.add(file);
        return file;
    }

    /** A minimal APK built by aapt. */
    static File apk(File dir, String pkg, int versionCode) throws Exception {
        // The APK is written to dir under the name pkg + ".apk".
        return HostInstaller.apk(dir, pkg + ".apk", pkg, versionCode);
    }

    /** The package installer's thread: answers each committed session and each uninstall once. */
    private static void answerInstaller() {
        // Senders already answered. Each pass sees the same sessions and uninstalls again, and
        // this set keeps any of them from being answered twice.
        Set<IntentSender> answered = ConcurrentHashMap.newKeySet();
        while (sInstaller == Thread.currentThread()) {
            try {
                PackageInstaller pi = app().getPackageManager().getPackageInstaller();
                List<IntentSender> senders = new ArrayList<>();
                // While installReply is null, session senders are not even collected. Committed
                // sessions wait and are answered on the first pass after a test sets a reply.
                if (installReply != null) {
                    // the sessions as the app opened them (opening one here could make a second object)
                    Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(shadowOf(pi), "sessions");
                    // A copy, since the app may open sessions while this thread iterates.
                    for (PackageInstaller.Session session : new ArrayList<>(sessions.values())) {
                        senders.add(ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver"));
                    }
                }
                for (IntentSender sender : senders) {
                    // A session whose statusReceiver is still null is skipped and looked at again
                    // on later passes.
                    if (sender != null && answered.add(sender)) {
                        reply(sender, installReply);
                    }
                }
                Set<String> removed = ReflectionHelpers.<Map<String, ?>>getField(shadowOf(pi), "uninstalledPackages").keySet();
                for (String pkg : new ArrayList<>(removed)) {
                    IntentSender sender = shadowOf(pi).getLastUninstalledStatusReceiver(pkg);
                    // removeReply is checked before answered.add, so an uninstall seen while no
                    // reply is set is not marked as answered and gets its answer once one is set.
                    if (removeReply != null && answered.add(sender)) {
                        reply(sender, removeReply);
                    }
                }
                Thread.sleep(20);
            } catch (Exception e) {
                // state read while the app changes it: try again
            }
        }
    }

    private static void reply(IntentSender sender, String message) throws Exception {
        // For example, the reply "SUCCEEDED" gives STATUS_SUCCESS, and any text without that word
        // gives STATUS_FAILURE.
        boolean ok = message.contains("SUCCEEDED");
        HostInstaller.answer(sender, ok ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE, message, null);
    }

    /** The message of the latest error dialog (Utils.showErrorMsgDialog). */
    static String errorMessage() {
        AlertDialog dialog = Utils.getErrorMsgDialog();
        // A dialog without a message gives the string "null", through String.valueOf.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** All texts of the latest dialog shown, list rows included. */
    static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without any dialog the result is an empty string, not null.
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and puts '|' after each TextView's text. For example, a
     * title "T" over list rows "a" and "b" gives "T|a|b|".
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // List rows are taken from the adapter's getView, not from the list's children, so
            // every row is included whether or not it is attached. The else-if keeps the children
            // of a ListView from being walked a second time.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.append(texts(list.getAdapter().getView(i, null, list)));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
