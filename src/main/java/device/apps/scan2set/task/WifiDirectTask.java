/*
 * Joins an open Wi-Fi network named by a WifiDirectEntity, connects over TCP to the network's DHCP
 * server address, and downloads one file into sdcard/Download/Scan2Set while a progress dialog
 * shows each phase. doInBackground runs the Wi-Fi steps itself, then hands off to a chain of plain
 * threads: connect, send a command, and receive the file, with a timer thread reporting speed.
 * Every phase change goes through setStatus, which posts to the UI thread; there it updates both
 * the dialog and the volatile mStatus that doInBackground polls each second until a terminal
 * status appears. onPreExecute must run first, because it creates the WifiManager and dialog that
 * every later step uses; onPostExecute then reports the outcome to WorkingSet.
 */
package device.apps.scan2set.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import device.apps.scan2set.R;
import device.apps.scan2set.entity.WifiDirectEntity;
import device.apps.scan2set.util.Utils;
import device.apps.scan2set.work.WorkingSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WifiDirectTask extends AsyncTask<String, String, WifiDirectTask.Status> {

    /**
     * Per-instance log tag taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Binary units for parseSpeed, so each step up is a factor of 1024, not 1000.
     */
    private static final long B = 1;
    private static final long KB = 1024 * B;
    private static final long MB = 1024 * KB;
    private static final long GB = 1024 * MB;

    /**
     * Phases in the order the task passes through them; CONNECTION_FAIL_TO_WIFI,
     * CONNECTION_FAIL_TO_SERVER, DOWNLOAD_SUCCESS and DOWNLOAD_FAILED are the four values that end
     * the polling loop in doInBackground.
     */
    protected enum Status {
        READY_TO_CONNECT_WIFI,
        CONNECTING_TO_WIFI,
        CONNECTION_SUCCESS_TO_WIFI,
        CONNECTION_FAIL_TO_WIFI,
        READY_TO_CONNECT_SERVER,
        CONNECTING_TO_SERVER,
        CONNECTION_SUCCESS_TO_SERVER,
        CONNECTION_FAIL_TO_SERVER,
        READY_TO_DOWNLOAD,
        DOWNLOAD_PROCEEDING,
        DOWNLOAD_SUCCESS,
        DOWNLOAD_FAILED
    }

    private final Context mContext;
    private final Activity activity;
    private WifiManager mWifiManager;
    private WifiConfiguration mWifiConfiguration;
    private final WifiDirectEntity mEntity;
    private List<ScanResult> mWifiList;
    private int mNetworkId;
    private Socket socket;
    private BufferedReader mNetworkReader;
    private BufferedWriter mNetworkWriter;
    private ProgressDialog mProgressBar;
    /**
     * Written only on the UI thread inside setStatus and read from the background thread, so
     * volatile makes each new value visible to the polling loop.
     */
    private volatile Status mStatus = Status.READY_TO_CONNECT_WIFI;
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    /**
     * Progress counters shared by the reading thread, which raises receivedData and percent, and
     * the timer thread, which computes dataPerSec from the bytes gained since its previous tick.
     */
    private int percent = 0;
    private int previousData = 0;
    private int receivedData = 0;
    private int runningTime = 0;
    private int dataPerSec = 0;

    public WifiDirectTask(Context context, WifiDirectEntity entity) {
        // The cast requires the caller to pass an Activity, because setStatus needs runOnUiThread;
        // any other Context throws ClassCastException here.
        activity = (Activity) context;
        mContext = context;
        mEntity = entity;
    }

    /**
     * Returns true only when, after a Wi-Fi restart, a scan finds the SSID and the device reports
     * being associated with it within about 11 seconds; a null SSID, a failed enable, no scan
     * match or an interrupt all return false.
     */
    private boolean connectToWifi(String ssid) {
        boolean result = false;
        try {
            Log.d(TAG, "Connecting Wi-Fi...");
            setStatus(Status.CONNECTING_TO_WIFI);

            if (ssid == null) {
                Log.d(TAG, "SSID is null");
                return false;
            }

            // Passing true turns Wi-Fi off and waits until it is fully disabled, so the following
            // enable starts from a fresh radio state.
            if (!changeWiFiStatus(true)) {
                return false;
            }

            // enable
            if (!changeWiFiStatus(false)) {
                return false;
            }

            Log.d(TAG, "Server ssid : " + ssid);
            ScanResult resultScanResult = startScanWifi(ssid);

            if (resultScanResult != null) {
                Log.d(TAG, "Try to connect to PM_SERVER");
                mWifiConfiguration = new WifiConfiguration();
                // WifiConfiguration expects a plain-text SSID wrapped in double quotes.
                mWifiConfiguration.SSID = "\"".concat(resultScanResult.SSID).concat("\"");
                mWifiConfiguration.status = WifiConfiguration.Status.DISABLED;
                mWifiConfiguration.priority = 40;
                // KeyMgmt.NONE makes this an open network entry, so no passphrase is supplied.
                mWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                mWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                mWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                mWifiConfiguration.allowedAuthAlgorithms.clear();
                mWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                mWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                mWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                mWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                mWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                // addNetwork returns -1 on failure; that value also tells receiveFileFromServer
                // later that there is no network entry to disable.
                mNetworkId = -1;
                mNetworkId = mWifiManager.addNetwork(mWifiConfiguration);
                if (mNetworkId != -1) {
                    boolean retVal = mWifiManager.enableNetwork(mNetworkId, true);
                    Log.d(TAG, "enable network : " + retVal);
                }
                Thread.sleep(1000);

                // getSSID usually returns the name in quotes, so contains() rather than equals()
                // is used to match the bare scanned SSID.
                String connectedSsid = mWifiManager.getConnectionInfo().getSSID();
                // association takes a few seconds: the connected SSID is checked each second, 10 more times
                for (int i = 0; (i < 10) && !connectedSsid.contains(resultScanResult.SSID); i++) {
                    Thread.sleep(1000);
                    connectedSsid = mWifiManager.getConnectionInfo().getSSID();
                }

                if (connectedSsid.contains(resultScanResult.SSID)) {
                    result = true;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Despite the name, true means turn Wi-Fi off and false means turn it on. Disabling waits
     * without a limit for the DISABLED state; enabling gives up after about 10 seconds. An
     * interrupt returns false in both cases.
     */
    private boolean changeWiFiStatus(boolean bOff) {
        try {

            if (bOff) {
                if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ||
                        mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
                    mWifiManager.setWifiEnabled(false);

                    while (true) {
                        if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                            break;
                        } else {
                            Log.d(TAG, "Try to disable  Wi-Fi....");
                            Thread.sleep(1000);
                        }
                    }
                }
                return true;
            } else {
                if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED ||
                        mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING) {
                    mWifiManager.setWifiEnabled(true);
                }

                int i = 0;
                while (true) {
                    if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        break;
                    } else if (++i > 10) {
                        return false;
                    } else {
                        Log.d(TAG, "Try to enable Wi-Fi...");
                        Thread.sleep(1000);
                    }
                }
                return true;
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the first scan result whose SSID equals the given name exactly, or null after 11
     * attempts spaced 2 seconds apart. Starting from i = 0, the attempt that raises i to 11 ends
     * the loop.
     */
    private ScanResult startScanWifi(String ssid) {
        int i = 0;

        // an interrupted sleep resumes the scan with the current attempt count
        while (true) {
            try {
                do {
                    Log.d(TAG, "Searching sever...");
                    mWifiManager.startScan();

                    // getScanResults may return results from an earlier scan, because startScan
                    // only requests a new one; the repeated attempts give later scans time to
                    // complete.
                    mWifiList = mWifiManager.getScanResults();
                    if (mWifiList != null) {
                        for (ScanResult device : mWifiList) {
                            if (device.SSID.equals(ssid)) {
                                return device;
                            }
                        }
                    }

                    ++i;
                    Thread.sleep(2000);
                } while (i <= 10);
                return null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on its own thread so doInBackground can go straight to polling mStatus. Any IOException
     * or interrupt sets CONNECTION_FAIL_TO_SERVER, which ends that polling.
     */
    private void connectToServer(WifiDirectEntity entity) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                    Log.d(TAG, "Connecting to server...");
                    setStatus(Status.CONNECTING_TO_SERVER);

                    // The server address is the DHCP server reported for the joined network, so
                    // the file sender is expected to be the device that hands out addresses on it.
                    socket = new Socket(IpToString(mWifiManager.getDhcpInfo().serverAddress), entity.getPort());
                    Log.d(TAG, "getIP : " + IpToString(mWifiManager.getDhcpInfo().serverAddress) + " getPort : " + entity.getPort());
                    mNetworkWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    mNetworkReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                    if (socket != null) {
                        Log.d(TAG, "connected");
                        setStatus(Status.CONNECTION_SUCCESS_TO_SERVER);

                        // The command value goes out on a separate thread while receiving starts
                        // on another, so the two proceed in parallel over the same socket.
                        writeDataToServer(4097);
                        receiveFileFromServer(entity.getFileName(), entity.getFileSize());

                    } else {
                        Log.e(TAG, "connection fail");
                        setStatus(Status.CONNECTION_FAIL_TO_SERVER);

                        if (socket != null) {
                            socket.close();
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    setStatus(Status.CONNECTION_FAIL_TO_SERVER);
                    e.printStackTrace();
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Writer.write(int) sends a single character, so the server receives one char-encoded value
     * rather than four bytes. A write failure marks the download failed.
     */
    private void writeDataToServer(int cmd) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "write cmd : " + cmd);
                    mNetworkWriter.write(cmd);
                    mNetworkWriter.flush();
                } catch (IOException e) {
                    Log.d(TAG, "writeDataToServer failed");
                    setStatus(Status.DOWNLOAD_FAILED);
                    e.printStackTrace();
                }
            }
        };

        new Thread(r).start();
    }

    /**
     * Validates the target path, creates the file, receives fileSize bytes, and on success sends a
     * second command, closes the streams and socket, and drops the added network.
     */
    private void receiveFileFromServer(final String fileName, final long fileSize) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "receiving file thread started");
                setStatus(Status.READY_TO_DOWNLOAD);

                try {
                    File file = new File("sdcard/Download/Scan2Set/" + fileName);
                    File baseFolder = new File("sdcard/Download/Scan2Set").getCanonicalFile();
                    // Comparing canonical paths rejects any name that resolves outside the base
                    // folder, such as one containing "../"; the IOException is caught below and
                    // becomes DOWNLOAD_FAILED.
                    if (!file.getCanonicalPath().startsWith(baseFolder.getPath() + File.separator)) {
                        throw new IOException("Invalid file name : " + fileName);
                    }

                    // A name with subfolders gets those folders created; createNewFile leaves an
                    // existing file in place, and FileOutputStream in receiveFile truncates it
                    // anyway.
                    if (file.getParent() != null) {
                        File parentFolder = new File(file.getParent());
                        if (!parentFolder.exists()) {
                            parentFolder.mkdirs();
                        }
                    }
                    file.createNewFile();

                    Log.d(TAG, "== File Info ==");
                    Log.d(TAG, "file name : " + file.getName());
                    Log.d(TAG, "file size : " + fileSize);

                    boolean bResult = receiveFile(file, socket, fileSize);
                    Log.d(TAG, "receive file result : " + (bResult ? "true" : "false"));

                    if (bResult) {
                        // The command is written on another thread, and the 2 second sleep comes
                        // before closing the writer and socket that thread uses.
                        writeDataToServer(4098);

                        Thread.sleep(2000);
                        mInputStream.close();
                        mOutputStream.close();
                        mNetworkWriter.close();
                        socket.close();

                        // Disabling the entry added in connectToWifi keeps the device from staying
                        // on the file sender's network after the transfer.
                        if (mNetworkId != -1) {
                            boolean retVal = mWifiManager.disableNetwork(mNetworkId);
                            Log.d(TAG, "disable network : " + retVal);
                        }

                        setStatus(Status.DOWNLOAD_SUCCESS);

                    } else {
                        if (mOutputStream != null) {
                            mOutputStream.close();
                        }
                        setStatus(Status.DOWNLOAD_FAILED);
                    }
                } catch (IOException | InterruptedException e) {
                    setStatus(Status.DOWNLOAD_FAILED);
                    e.printStackTrace();
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Copies the socket stream into the file in chunks of up to 1024 bytes. It returns true as
     * soon as exactly fileSize bytes have arrived, without waiting for end of stream; otherwise
     * the result is whether the byte count matches when the stream ends or throws.
     */
    private boolean receiveFile(File receiveFile, Socket socket, long fileSize) {
        Log.d(TAG, "start receiving file");

        Timer timer = new Timer();
        // Runs at once and then every second on the timer thread. Each tick reports the bytes
        // gained since the previous tick as the speed, for example 30720 bytes gained shows as
        // 30.0 KB/s.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dataPerSec = receivedData - previousData;

                Log.d(TAG, "data per sec : " + dataPerSec);
                setStatus(Status.DOWNLOAD_PROCEEDING, receiveFile.getName(), percent, parseSpeed(dataPerSec, false));

                previousData = receivedData;
            }
        }, 0, 1000);

        byte[] buffer = new byte[1024];
        int len;

        try {
            mInputStream = socket.getInputStream();
            mOutputStream = new FileOutputStream(receiveFile);

            while ((len = mInputStream.read(buffer)) != -1) {
                Log.d(TAG, "receive file len : " + len);

                mOutputStream.write(buffer, 0, len);
                mOutputStream.flush();
                receivedData += len;
                Log.d(TAG, "received data : " + receivedData + "size : " + fileSize);

                // Once more bytes than fileSize have arrived, percent stops changing and the
                // method can no longer return true.
                if (receivedData <= fileSize) {
                    // The ratio is rounded to two decimals before scaling: 1000 of 1024 bytes
                    // gives 0.9765, formatted as "0.98", shown as 98. The ENGLISH locale keeps a
                    // dot as the decimal mark, so parseFloat can read it.
                    percent = (int) (Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", (float) receivedData / fileSize)) * 100);

                    setStatus(Status.DOWNLOAD_PROCEEDING, receiveFile.getName(), percent, parseSpeed(dataPerSec, false));

                    if (receivedData == fileSize) {
                        // The timer is cancelled on every exit path so its thread stops posting
                        // updates after the transfer ends.
                        timer.cancel();
                        return true;
                    }
                }
            }
            Log.d(TAG, "len is -1");
            timer.cancel();
            return receivedData == fileSize;

        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "exception occur while readingFile");

            timer.cancel();

            return receivedData == fileSize;
        }
    }

    /**
     * The status changes only when the UI thread runs the posted Runnable, so mStatus can briefly
     * lag behind the call.
     */
    private void setStatus(final Status status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatus = status;
                mProgressBar.setMessage(getStatusMessage(status));
            }
        });
    }

    /**
     * For DOWNLOAD_PROCEEDING the dialog shows the file name, then the percent and speed on a
     * second line; other statuses show only their message.
     */
    private void setStatus(final Status status, final String fileName, final int percent, final String speed) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatus = status;
                if (mStatus == Status.DOWNLOAD_PROCEEDING) {
                    mProgressBar.setMessage(getStatusMessage(status) + fileName + "\n" + percent + "%\t\t\t" + speed);
                } else {
                    mProgressBar.setMessage(getStatusMessage(status));
                }
            }
        });

    }

    /**
     * Maps each of the 12 statuses to its string resource; the empty default is never returned for
     * a non-null status.
     */
    private String getStatusMessage(final Status status) {
        String message = "";
        switch (status) {
            case READY_TO_CONNECT_WIFI:
                message = mContext.getString(R.string.ready_to_connect_wifi);
                break;
            case CONNECTING_TO_WIFI:
                message = mContext.getString(R.string.connecting_to_wifi);
                break;
            case CONNECTION_SUCCESS_TO_WIFI:
                message = mContext.getString(R.string.connection_success_to_wifi);
                break;
            case CONNECTION_FAIL_TO_WIFI:
                message = mContext.getString(R.string.connection_failed_to_wifi);
                break;
            case READY_TO_CONNECT_SERVER:
                message = mContext.getString(R.string.ready_to_connect_server);
                break;
            case CONNECTING_TO_SERVER:
                message = mContext.getString(R.string.connecting_to_server);
                break;
            case CONNECTION_SUCCESS_TO_SERVER:
                message = mContext.getString(R.string.connection_success_to_server);
                break;
            case CONNECTION_FAIL_TO_SERVER:
                message = mContext.getString(R.string.connection_failed_to_server);
                break;
            case READY_TO_DOWNLOAD:
                message = mContext.getString(R.string.ready_to_download);
                break;
            case DOWNLOAD_PROCEEDING:
                message = mContext.getString(R.string.download_proceeding);
                break;
            case DOWNLOAD_SUCCESS:
                message = mContext.getString(R.string.download_success);
                break;
            case DOWNLOAD_FAILED:
                message = mContext.getString(R.string.download_fail);
                break;
        }
        return message;
    }

    private String IpToString(int ip) {
        return ((ip) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /**
     * Scales a per-second byte count to the largest binary unit below it, for example 1536 becomes
     * "1.5 KB/s", or, with isBit, 12288 bits, "12.0 Kb/s". Gigabyte values get two decimals, the
     * others one.
     */
    public static String parseSpeed(double bytes, boolean isBit) {
        String retVal = "";

        if(isBit) {
            bytes *= 8;
        }

        if( bytes < KB) {
            retVal = String.format(Locale.getDefault(), "%.1f " + ((isBit) ? "b" : "B") + "/s", bytes);
        }else if( bytes < MB) {
            retVal = String.format(Locale.getDefault(), "%.1f K" +((isBit) ? "b" : "B") + "/s", (bytes/KB));
        }else if( bytes < GB) {
            retVal = String.format(Locale.getDefault(), "%.1f M" + ((isBit) ? "b" : "B") + "/s", (bytes/MB));
        }else {
            retVal = String.format(Locale.getDefault(), "%.2f G" + ((isBit) ? "b" : "B") + "/s", (bytes/GB));
        }

        return retVal;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The application context is used so the WifiManager is not tied to the activity.
        mWifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mProgressBar = new ProgressDialog(mContext);
        // The dialog cannot be dismissed by the user, so it stays up until onPostExecute.
        mProgressBar.setCancelable(false);
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.setTitle(mContext.getString(R.string.wifi_direct));
        // The first message is the enum name; later messages come from string resources through
        // setStatus.
        mProgressBar.setMessage(mStatus.toString());
        mProgressBar.show();
    }

    @Override
    protected WifiDirectTask.Status doInBackground(String... strings) {
        try {
            // A null entity returns the failure at once, without changing mStatus or the dialog
            // text.
            if (mEntity == null) {
                Log.d(TAG, "mEntity is null");
                return Status.CONNECTION_FAIL_TO_WIFI;
            }

            boolean resultOfWifiConnection = connectToWifi(mEntity.getSsid());
            if (resultOfWifiConnection) {
                setStatus(Status.CONNECTION_SUCCESS_TO_WIFI);
                connectToServer(mEntity);

            } else {
                setStatus(Status.CONNECTION_FAIL_TO_WIFI);
            }

            // Waits for a terminal status, which may come from the server, writer or receiver
            // thread, checking once a second.
            while (true) {
                if (mStatus == Status.CONNECTION_FAIL_TO_WIFI ||
                        mStatus == Status.CONNECTION_FAIL_TO_SERVER ||
                        mStatus == Status.DOWNLOAD_SUCCESS ||
                        mStatus == Status.DOWNLOAD_FAILED) {
                    break;
                } else {
                    Thread.sleep(1000);
                }
            }

            if(socket != null) {
                socket.close();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        // The status read last is returned; after an interrupt it may be a non-terminal phase.
        return mStatus;
    }

    @Override
    protected void onPostExecute(Status status) {
        super.onPostExecute(status);
        mProgressBar.dismiss();

        // The three failure statuses show an error dialog and pass the status name to nextWork;
        // any other status, normally DOWNLOAD_SUCCESS, calls nextWork with no argument.
        if (status == Status.CONNECTION_FAIL_TO_WIFI ||
            status == Status.CONNECTION_FAIL_TO_SERVER ||
            status == Status.DOWNLOAD_FAILED) {
            Utils.showErrorMsgDialog(mContext, status.toString());
            WorkingSet.get().nextWork(status.toString());
            return;
        }

        WorkingSet.get().nextWork();
    }
}
