/*
 * Exercises the downloader and downloadfile steps against an Apache FtpServer that serves two
 * files from a temporary folder, and against http requests driven by the completeDownloads helper.
 * setUp starts the activity, and tearDown stops both the activity and the server. A test must call
 * validatedNetwork before a run, or the step ends with the no-network message, as the first run in
 * failuresEndTheStepWithTheirMessage shows. Results are read from the finished events,
 * errorMessage, dialogs and the files written to a target folder or the public downloads
 * directory.
 */
package device.apps.scan2set.work;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;

import device.apps.scan2set.MainActivity;
import device.apps.scan2set.R;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static device.apps.scan2set.work.StepHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The downloader and downloadfile steps: http through DownloadManager, ftp from a local FTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadStepsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;
    private FtpServer server;
    private int port;
    /**
     * The two contents differ, so an assertion can tell which remote file landed in a local file.
     */
    private final byte[] app = "ftp-app".getBytes();
    private final byte[] doc = "ftp-doc-2".getBytes();

    @Before
    public void setUp() throws Exception {
        File root = tmp.newFolder("ftp");
        new File(root, "pub").mkdirs();
        Files.write(new File(root, "pub/app.bin").toPath(), app);
        Files.write(new File(root, "pub/doc.txt").toPath(), doc);
        // The server accepts user "scan" with password "s3cret", the same credentials that
        // ftpEntry and the downloadfile runs send.
        server = ftp(root, "scan", "s3cret");
        port = port(server);
        activity = start();
    }

    @After
    public void tearDown() {
        stop();
        server.stop();
    }

    /**
     * Builds one url_list entry for the local FTP server. An empty localPath sends the file to the
     * public downloads directory, as the runs passing "" expect.
     */
    private String ftpEntry(String remotePath, String localPath) {
        return "{\"remote_url\":\"ftp://127.0.0.1\",\"local_path\":\"" + localPath + "\",\"ftp_info\":{\"port\":" + port
                + ",\"user\":\"scan\",\"pass\":\"s3cret\",\"remote_path\":\"" + remotePath + "\"}}";
    }

    private static File publicDownloads(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    @Test
    public void downloaderFetchesHttpIntoFolderAndFtpIntoDownloads() throws Exception {
        validatedNetwork();
        File folder = tmp.newFolder("target");
        run(activity, "{\"downloader\":{\"url_list\":[{\"remote_url\":\"http://127.0.0.1/files/page.bin\",\"local_path\":\""
                + folder + "\"}," + ftpEntry("/pub/app.bin", "") + "]}}");
        // The run waits until completeDownloads, given the http body, returns a positive count;
        // the page.bin contents checked below are that body.
        await(() -> completeDownloads("http-page".getBytes()) > 0);
        awaitFinished("Downloader:null");
        assertEquals("http-page", Files.readString(new File(folder, "page.bin").toPath()));
        // A local_path sends the http file only to that folder and not also to public downloads.
        assertFalse(publicDownloads("page.bin").exists());
        assertArrayEquals(app, Files.readAllBytes(publicDownloads("app.bin").toPath()));
        assertTrue(errorMessage().startsWith(activity.getString(R.string.json_parsing_download_completed)));
    }

    @Test
    public void downloaderRandomFetchesOneEntry() throws Exception {
        validatedNetwork();
        run(activity, "{\"downloader\":{\"random\":true,\"url_list\":[" + ftpEntry("/pub/app.bin", "")
                + "," + ftpEntry("/pub/doc.txt", "") + "]}}");
        awaitFinished("Downloader:null");
        // The inequality holds only when exactly one of the two files was fetched.
        assertTrue(publicDownloads("app.bin").exists() != publicDownloads("doc.txt").exists());
    }

    @Test
    public void existingTargetAsksFirst() throws Exception {
        validatedNetwork();
        File target = tmp.newFile("doc.txt");
        String json = "{\"downloader\":{\"url_list\":[" + ftpEntry("/pub/doc.txt", target.getPath()) + "]}}";
        // The declining pass runs first, while the new target is still empty, so a length of 0
        // shows nothing was written. The accepting pass must then leave all 9 bytes of doc.
        for (int button : new int[]{R.id.button_negative, R.id.button_positive}) {
            finished.clear();
            run(activity, json);
            await(() -> latestDialogText().contains(activity.getString(R.string.json_show_exsist_file_title)));
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            awaitFinished("Downloader:null");
            assertEquals(button == R.id.button_positive ? doc.length : 0, target.length());
        }
    }

    @Test
    public void failuresEndTheStepWithTheirMessage() throws Exception {
        String json = "{\"downloader\":{\"url_list\":[{\"remote_url\":\"http://127.0.0.1/files/gone.bin\"}]}}";
        run(activity, json);
        String noNetwork = activity.getString(R.string.unable_connect_network);
        // Without validatedNetwork the step ends with the no-network message, both as event and
        // error message.
        awaitFinished("Downloader:" + noNetwork);
        assertEquals(noNetwork, errorMessage());

        validatedNetwork();
        run(activity, json);
        // With a network, the request for gone.bin is driven by completeDownloads with null, and
        // the step must end with download_fail.
        await(() -> completeDownloads(null) > 0);
        String failed = activity.getString(R.string.download_fail);
        awaitFinished("Downloader:" + failed);
        assertEquals(failed, errorMessage());

        finished.clear();
        // A remote_url without a scheme also ends with download_fail.
        run(activity, "{\"downloader\":{\"url_list\":[{\"remote_url\":\"127.0.0.1/files/gone.bin\"}]}}");
        awaitFinished("Downloader:" + failed);
    }

    @Test
    public void downloadfileWithoutPathFetchesIntoDownloads() throws Exception {
        validatedNetwork();
        run(activity, "{\"downloadfile\":{\"address\":\"ftp://127.0.0.1\",\"port\":" + port
                + ",\"user\":\"scan\",\"password\":\"s3cret\",\"remoteFilePath\":\"/pub/doc.txt\"}}");
        awaitFinished("DownloadFile:null");
        assertArrayEquals(doc, Files.readAllBytes(publicDownloads("doc.txt").toPath()));
    }

    @Test
    public void removedDownloadEndsAsFailed() throws Exception {
        validatedNetwork();
        run(activity, "{\"downloader\":{\"url_list\":[{\"remote_url\":\"http://127.0.0.1/files/page.bin\"}]}}");
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Waiting for a recorded request makes sure there is an entry to remove.
        await(() -> shadowOf(dm).getRequestCount() > 0);
        dm.remove(0); // as when the user clears the entry from the system's downloads
        awaitFinished("Downloader:" + activity.getString(R.string.download_fail));
    }

    @Test
    public void downloadfileFetchesOneFileAndSkipsAddressesWithoutScheme() throws Exception {
        validatedNetwork();
        File target = new File(tmp.getRoot(), "out/app.bin");
        run(activity, "{\"downloadfile\":{\"address\":\"ftp://127.0.0.1\",\"path\":\"" + target + "\",\"port\":" + port
                + ",\"user\":\"scan\",\"password\":\"s3cret\",\"remoteFilePath\":\"/pub/app.bin\"}}");
        awaitFinished("DownloadFile:null");
        assertArrayEquals(app, Files.readAllBytes(target.toPath()));

        // An empty address, an address without a scheme and a missing address key must each finish
        // the step at once with null and open no dialog. finished is compared right after run with
        // no await, and reset keeps earlier dialogs out of the check.
        for (String address : new String[]{"\"address\":\"\",", "\"address\":\"127.0.0.1/pub/app.bin\",", ""}) {
            finished.clear();
            ShadowDialog.reset();
            run(activity, "{\"downloadfile\":{" + address + "\"path\":\"" + target + "\"}}");
            assertEquals("[DownloadFile:null]", finished.toString());
            assertEquals(null, ShadowDialog.getLatestDialog());
        }
    }
}
