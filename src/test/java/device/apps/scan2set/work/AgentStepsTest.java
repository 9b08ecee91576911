/*
 * Runs the em and al steps from JSON in a MainActivity through helpers statically imported from
 * StepHost. Each test sets the reply the install gets (installReply) and the agent version
 * installed in the shadow package manager. It also sets where the APKs come from: local files, an
 * HTTP server from serve(), an FTP server or a closed port. The test then waits for the step's end
 * event and checks the saved files, the error message, the screen timeout in Control,
 * notifications, and the activities and broadcasts that follow.
 */
package device.apps.scan2set.work;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;

import device.apps.scan2set.MainActivity;
import device.apps.scan2set.R;
import device.apps.scan2set.util.DeviceProvisionUtils;
import device.sdk.Control;

import org.apache.ftpserver.FtpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import static device.apps.scan2set.work.StepHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The em and al steps: agent APKs fetched or local, installed, then their activities and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AgentStepsTest {
    /**
     * Also the prefix of the installer's extra keys, as assertInstallerStarted shows.
     */
    private static final String EM_PACKAGE = "ex.dev.tool.eminstaller";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;
    private HttpServer server;

    @Before
    public void setUp() {
        activity = start();
        // A known positive value, so reading -1 later shows that the step set the screen to never
        // turn off.
        Control.getInstance().setScreenOffTimeout(30000);
    }

    @After
    public void tearDown() {
        stop();
        // server is only created by serve(), so tests that never call it leave it null.
        if (server != null) {
            server.stop(0);
        }
    }

    private void installedAgent(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = EM_PACKAGE;
        info.versionCode = versionCode;
        // Tests pass 3, older than the built APK's version 5, so that the step installs it, or
        // pass 5 to match em_apk_version.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    private static int screenOffTimeout() {
        // mScreenOffTimeout is private, so reflection reads the value the step left.
        return ReflectionHelpers.getField(Control.getInstance(), "mScreenOffTimeout");
    }

    /**
     * Checks the installer intent: its action as written and the config URL and JSON under
     * EM_PACKAGE-prefixed extras, either of which may be null. It also checks that the activity is
     * finishing with no work running.
     */
    private void assertInstallerStarted(String configUrl, String configJson) {
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals("ex.dev.tool.eminstller.EMINSTALLER", started.getAction());
        assertEquals(configUrl, started.getStringExtra(EM_PACKAGE + ".EXTRA_DOWNLOAD_URL"));
        assertEquals(configJson, started.getStringExtra(EM_PACKAGE + ".EXTRA_LOCAL_FILE"));
        assertTrue(activity.isFinishing());
        assertFalse(WorkingSet.get().isRunning());
    }

    @Test
    public void emDownloadsAndInstallsANewerAgentThenStartsTheInstaller() throws Exception {
        installedAgent(3);
        validatedNetwork();
        File saved = deviceFile("PMDMAgent.apk");
        byte[] apk = Files.readAllBytes(apk(tmp.getRoot(), EM_PACKAGE, 5).toPath());
        installReply = "INSTALL_SUCCEEDED";
        // The APK URL ends in a query, yet the download is saved as PMDMAgent.apk, whose length is
        // compared below.
        run(activity, "{\"em\":{\"em_apk\":\"http://127.0.0.1/agent/PMDMAgent.apk?dl=1\",\"em_config\":\"http://127.0.0.1/em.json\","
                + "\"em_config_json\":\"{}\",\"screen_timeout_never\":\"true\"}}");
        // Checked before the download finishes, so the timeout is applied when the step starts.
        assertEquals(-1, screenOffTimeout());
        await(() -> completeDownloads(apk) > 0);
        await(() -> finished.contains("clear"));
        assertEquals(apk.length, saved.length());
        assertInstallerStarted("http://127.0.0.1/em.json", "{}");
    }

    @Test
    public void emFailuresShowTheirMessageAndMoveOn() throws Exception {
        installedAgent(3);
        File apk = apk(tmp.getRoot(), EM_PACKAGE, 5);
        installReply = "INSTALL_FAILED_INVALID_APK: bad";
        // em_apk is a local path here, so there is no download; the failing reply becomes both the
        // end event and the error message.
        run(activity, "{\"em\":{\"em_apk\":\"" + apk + "\",\"em_config_json\":\"{}\"}}");
        awaitFinished("EmInstaller:" + installReply);
        assertEquals(installReply, errorMessage());

        validatedNetwork();
        run(activity, "{\"em\":{\"em_apk\":\"http://127.0.0.1/PMDMAgent.apk\",\"em_config_json\":\"{}\"}}");
        // The download is completed with null in place of bytes, and the step reports
        // download_fail.
        await(() -> completeDownloads(null) > 0);
        awaitFinished("EmInstaller:" + activity.getString(R.string.download_fail));

        installedAgent(5);
        // The installed version equals em_apk_version and neither em_config nor em_config_json is
        // given, so the step fails with eminstaller_extra_fail and starts no activity.
        run(activity, "{\"em\":{\"em_apk_version\":\"5\"}}");
        String noConfig = activity.getString(R.string.eminstaller_extra_fail);
        awaitFinished("EmInstaller:" + noConfig);
        assertEquals(noConfig, errorMessage());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void emWithOnlyAConfigUrlStartsTheInstallerWithIt() throws Exception {
        installedAgent(5);
        run(activity, "{\"em\":{\"em_apk_version\":\"5\",\"em_config\":\"http://127.0.0.1/em.json\"}}");
        await(() -> finished.contains("clear"));
        // With no em_config_json, the local-file extra is null.
        assertInstallerStarted("http://127.0.0.1/em.json", null);
    }

    @Test
    public void emFetchesTheAgentOverFtpAsTheUserInItsUrl() throws Exception {
        File root = tmp.newFolder("ftp");
        Files.copy(apk(tmp.getRoot(), EM_PACKAGE, 5).toPath(), new File(root, "PMDMAgent.apk").toPath());
        FtpServer ftp = ftp(root, "me@example.com", null);
        try {
            installedAgent(3);
            validatedNetwork();
            deviceFile("PMDMAgent.apk");
            installReply = "INSTALL_SUCCEEDED";
            // The user name itself contains @, so the host is what follows the last @; the FTP
            // server is set up with that user, and port(ftp) supplies its port.
            run(activity, "{\"em\":{\"em_apk\":\"ftp://me@example.com@127.0.0.1:" + port(ftp)
                    + "/PMDMAgent.apk\",\"em_config_json\":\"{}\"}}");
            await(() -> finished.contains("clear"));
            assertInstallerStarted(null, "{}");
        } finally {
            // Stopped in finally so that a failed assert does not leave the FTP server running.
            ftp.stop();
        }
    }

    private String serve(String name, byte[] body) throws Exception {
        if (server == null) {
            // Created once, on the first call, at port 0 so the system picks a free port; later
            // calls only add a context.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext("/" + name, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Test
    public void alInstallsServiceAndAgentThenEnrolls() throws Exception {
        File cred = deviceFile("cred.xml");
        deviceFile("service.apk");
        String credUrl = serve("cred.xml", "<credential/>".getBytes());
        // The service APK is served over HTTP while the agent stays a local file, so one run
        // covers both sources.
        String serviceUrl = serve("service.apk", Files.readAllBytes(apk(tmp.getRoot(), "com.example.service", 2).toPath()));
        File agent = apk(tmp.getRoot(), "com.airwatch.androidagent", 9);
        validatedNetwork();
        installReply = "INSTALL_SUCCEEDED";
        run(activity, "{\"al\":{\"al_credential\":\"" + credUrl + "\",\"al_service\":\"" + serviceUrl
                + "\",\"al_agent\":\"" + agent + "\",\"screen_timeout_never\":\"true\"}}");
        awaitFinished("AirWatchLegacy:null");
        assertEquals("<credential/>", Files.readString(cred.toPath()));
        assertEquals(-1, screenOffTimeout());
        List<Notification> notes = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, notes.size());
        // The agent's activity is started before the service action: the first started activity is
        // kept, and the next one is checked for the action.
        Intent agentStart = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.airwatch.START_AIRWATCH_SERVICE", shadowOf(app()).getNextStartedActivity().getAction());
        assertEquals("com.airwatch.agent.ui.activity.SplashActivity", agentStart.getComponent().getClassName());
        assertTrue(agentStart.getBooleanExtra("hideui", false));
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // get() throws if no import broadcast was sent, which fails the test.
        Intent imported = sent.stream().filter(i -> "com.airwatch.agent.action.IMPORT_CREDENTIAL_XML".equals(i.getAction())).findFirst().get();
        assertEquals(cred.getPath(), imported.getStringExtra("file"));
        assertTrue(sent.stream().anyMatch(i -> "com.airwatch.agent.action.AUTO_ENROLL".equals(i.getAction())));
        assertTrue(DeviceProvisionUtils.isProvisioned(app()));
    }

    @Test
    public void alFailuresEndTheStepWithTheirMessage() throws Exception {
        // Binding to port 0 and then closing the socket yields a local port that nothing listens
        // on, so the service download is refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        File apk = apk(tmp.getRoot(), "com.example.service", 2);
        validatedNetwork();
        deviceFile("service.apk");
        // The credential and agent are local paths; only the service URL points at the closed
        // port.
        run(activity, "{\"al\":{\"al_credential\":\"" + apk + "\",\"al_service\":\"http://127.0.0.1:" + closed
                + "/service.apk\",\"al_agent\":\"" + apk + "\"}}");
        String downloadError = activity.getString(R.string.al_download_error);
        awaitFinished("AirWatchLegacy:" + downloadError);
        assertEquals(downloadError, errorMessage());

        installReply = "INSTALL_FAILED_OLDER_SDK: too new";
        // All three sources are local this time, so the install reply is what fails the step, and
        // the device stays unprovisioned.
        run(activity, "{\"al\":{\"al_credential\":\"" + apk + "\",\"al_service\":\"" + apk + "\",\"al_agent\":\"" + apk + "\"}}");
        awaitFinished("AirWatchLegacy:" + installReply);
        assertEquals(installReply, errorMessage());
        assertFalse(DeviceProvisionUtils.isProvisioned(app()));
    }
}
