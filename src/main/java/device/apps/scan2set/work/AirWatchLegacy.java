/*
 * Runs a staged enrollment sequence for an agent app, driven by a chain of Handler messages. The
 * constructor reads a credential file, two package addresses and a screen-timeout flag from a JSON
 * object, and registers a callback that watches for a validated network. Each stage posts the next
 * one: three downloads or local paths, install service, start it, install agent, start it, import
 * broadcast, enroll broadcast. Download threads block on the network callback, then share the
 * retry counter and file-path fields with the handler. PROGRESS_END releases the wake lock,
 * unregisters the callback and hands an error string, or null, to the next work item.
 */
package device.apps.scan2set.work;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import device.apps.scan2set.R;
import device.apps.scan2set.task.PackageInstallerTask;
import device.apps.scan2set.util.DeviceProvisionUtils;
import device.apps.scan2set.util.MediaFileScanner;
import device.apps.scan2set.util.Utils;
import device.sdk.Control;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AirWatchLegacy extends WorkingBase {

	private static final String TAG = AirWatchLegacy.class.getName();

	/* Object variables define */
	private Context mContext;
	/**
	 * Source of the four keys, read once in the constructor; later stages use only the copied
	 * fields.
	 */
	private JSONObject jsonObject;
	private ProgressDialog mProgressDialog;
	/**
	 * Acquired in PROGRESS_START and released in PROGRESS_END without a null check, so
	 * PROGRESS_END must only follow PROGRESS_START.
	 */
	private PowerManager.WakeLock mWakeLock;
	private NotificationManager mNM;
	/**
	 * Registered in the constructor and unregistered in PROGRESS_END; download threads wait on it
	 * before connecting.
	 */
	private final MyNetworkCallback mNetworkCallback;

	/* Variables for JSON Key-value */
	private String mCredentialAddress = null;
	private String mServiceAddress = null;
	private String mAgentAddress = null;
	/**
	 * Parsed with Boolean.parseBoolean, so only "true" in any letter case turns the step on; a
	 * missing key leaves null, which parses as false.
	 */
	private String mScreenTimeoutNever = null;

	/**
	 * Set by downloadFileIfUrl before any bytes arrive, then read by the install stages and by the
	 * import broadcast.
	 */
	private String mCredentialFilePath = null;
	private String mServiceFilePath = null;
	private String mAgentFilePath = null;

	/* Constants variables define */
	private static final String ACTION_ENROLL = "com.airwatch.agent.action.AUTO_ENROLL";
	private static final String ACTION_SERVICE = "com.airwatch.START_AIRWATCH_SERVICE";
	private static final String ACTION_IMPORT = "com.airwatch.agent.action.IMPORT_CREDENTIAL_XML";
	private static final String EXTRA_IMPORT_FILE = "file";
	private static final String EXTRA_AGENT_HIDEUI = "hideui";
	private static final String COMPONENT_AGENT_PACKAGE_NAME = "com.airwatch.androidagent";
	private static final String COMPONENT_AGENT_CLASS_NAME = "com.airwatch.agent.ui.activity.SplashActivity";

	private static final String ACTION_KILL_WELCOME = "device.apps.scan2set.action.KILL_WELCOME";

	/**
	 * Sent as arg1 of PROGRESS_END to choose which error text, if any, is shown and passed on.
	 */
	private static final int ERROR_INSTALL = -3;
	private static final int ERROR_DOWNLOAD = -1;
	private static final int SUCCESS_ALL_STAGE = 0;

	/* JSON Key define */
	// Order : Credential -> Service -> Agent
	private static final String KEY_CREDENTIAL = "al_credential";
	private static final String KEY_SERVICE = "al_service";
	private static final String KEY_AGENT = "al_agent";
	private static final String KEY_SCREEN_TIMEOUT_NEVER = "screen_timeout_never";

	/* Handler msg variables define */
	private static final int HANDLE_PROGRESS_START = 0x00;
	private static final int HANDLE_PROGRESS_END = 0x01;
	private static final int HANDLE_SET_SCREEN_TIMEOUT_NEVER = 0x09;
	private static final int HANDLE_DOWNLOAD_CREDENTIAL = 0x0a;
	private static final int HANDLE_DOWNLOAD_SERVICE = 0x0b;
	private static final int HANDLE_DOWNLOAD_AGENT = 0x0c;
	private static final int HANDLE_DOWNLOAD_RETRY = 0x0d;
	private static final int HANDLE_INSTALL_SERVICE = 0x0e;
	private static final int HANDLE_START_SERVICE_ACTIVITY = 0x0f;
	private static final int HANDLE_INSTALL_AGENT = 0x10;
	private static final int HANDLE_START_AGENT_ACTIVITY = 0x11;
	private static final int HANDLE_SEND_BROADCAST_IMPORT = 0x12;
	private static final int HANDLE_SEND_BROADCAST_ENROLL = 0x13;

	/* Notification variables define */
	private int mNotiId = 0;

	/**
	 * Wait before a failed download stage is posted again.
	 */
	private static final int DELAY_TIME_SEC = 5000;    // 5s

	/* Datasource Download variables define */
	private int mDownloadRetryCount = 0;
	private static final int DOWNLOAD_RETRY_CHECK_COUNT = 3;
	/**
	 * URL downloads are saved here under the last path segment of the URL.
	 */
	private static final String DOWNLOAD_PATH = "/storage/emulated/0/Download/";

	/**
	 * Each key is read in its own try, so a missing key leaves only that field null and the other
	 * fields still load.
	 */
	public AirWatchLegacy(Context context, JSONObject object) {
		super(context);
		mContext = context;
		jsonObject = object;
		mProgressDialog = Utils.getProgressDialog(mContext);
		mNM = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			mCredentialAddress = jsonObject.getString(KEY_CREDENTIAL);
		} catch (JSONException e) {
			Log.e(TAG, "getCredential Fail");
		}
		try {
			mServiceAddress = jsonObject.getString(KEY_SERVICE);
		} catch (JSONException e) {
			Log.e(TAG, "getOemService Fail");
		}
		try {
			mAgentAddress = jsonObject.getString(KEY_AGENT);
		} catch (JSONException e) {
			Log.e(TAG, "getAgent Fail");
		}
		try {
			mScreenTimeoutNever = jsonObject.getString(KEY_SCREEN_TIMEOUT_NEVER);
		} catch (JSONException e) {
			Log.e(TAG, "getScreenTimeoutNever Fail");
		}

		Log.e(TAG, "Credential : " + mCredentialAddress + "\n" +
				"OEMService : " + mServiceAddress + "\n" +
				"Agent :" + mAgentAddress + "ScreenTimeoutNever :" + mScreenTimeoutNever + "\n");

		// Only networks that report VALIDATED satisfy the request, so the callback waits for
		// working internet access, not just a link.
		final NetworkRequest request = new NetworkRequest.Builder()
				.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build();
		final ConnectivityManager connectivityManager = (ConnectivityManager)
				mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mNetworkCallback = new MyNetworkCallback();
		connectivityManager.registerNetworkCallback(request, mNetworkCallback);
	}

	/**
	 * Only shows the start of the chain; all real work happens later on the handler.
	 */
	public void doJsonParse() {
		Log.e(TAG, "++doJsonParse++");
		mHandler.sendEmptyMessage(HANDLE_PROGRESS_START);
		Log.e(TAG, "--doJsonParse--");
	}

	/**
	 * Resolves the file for one stage, records its path, then either downloads it on a new thread
	 * or, for a local path, posts nextStage after 1 s with no existence check.
	 */
	private void downloadFileIfUrl(String address, int currentStage, int nextStage) {
		boolean isUrl = Utils.checkUrl(address);
		File savedFile = null;

		if (isUrl) {
			String fileName = getFileName(address);
			savedFile = new File(DOWNLOAD_PATH + fileName);
		} else {
			savedFile = new File(address);
		}

		// The path is stored before the download starts, so later stages find it even though the
		// download runs on another thread.
		switch (currentStage) {
			case HANDLE_DOWNLOAD_CREDENTIAL:
				mCredentialFilePath = savedFile.getAbsolutePath();
				break;
			case HANDLE_DOWNLOAD_SERVICE:
				mServiceFilePath = savedFile.getAbsolutePath();
				break;
			case HANDLE_DOWNLOAD_AGENT:
				mAgentFilePath = savedFile.getAbsolutePath();
				break;
			default:
		}

		Log.e(TAG,
				"address: " + address + "\n" +
						"filename: " + savedFile.getName() + "\n" +
						"downloadedFile.getPath(): " + savedFile.getPath() + "\n" +
						"currentStage: " + currentStage + "\n" +
						"nextStage: " + nextStage + "\n");

		if (isUrl) {
			new Thread(new DownloadFilesTask(savedFile, address, currentStage, nextStage)).start();
		} else {
			mHandler.sendEmptyMessageDelayed(nextStage, 1000);
		}
	}

	/**
	 * Drops everything from the first '?' and keeps what follows the last '/'. Example:
	 * "h/x/cred.xml?t=2" becomes "h/x/cred.xml", then "cred.xml".
	 */
	private String getFileName(String address) {
		String fileName = null;

		if (isGetMethodTypeUrl(address)) {
			address = address.substring(0, address.indexOf("?"));
		}
		fileName = address.substring(address.lastIndexOf('/') + 1);
		return fileName;
	}

	/**
	 * Any '?' anywhere counts, not only one that starts a query.
	 */
	private boolean isGetMethodTypeUrl(String address) {
		return address.contains("?");
	}

	/**
	 * Returns true at once; success or failure is reported later through WorkingSet.nextWork in
	 * PROGRESS_END.
	 */
	@Override
	public boolean execute() {
		doJsonParse();
		return true;
	}

	/**
	 * Built with the Callback-only constructor, so it uses the Looper of the thread that creates
	 * this object; every stage, install included, runs on that thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLE_PROGRESS_START:
					PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
					mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
					mWakeLock.acquire();
					mProgressDialog.setTitle(mContext.getString(R.string.json_al_title));
					mProgressDialog.setMessage(mContext.getString(R.string.json_parsing_progressing));
					mProgressDialog.show();
					// The timeout step, when enabled, runs first and then waits 500 ms before the
					// credential stage.
					if(Boolean.parseBoolean(mScreenTimeoutNever)) {
						mHandler.sendEmptyMessage(HANDLE_SET_SCREEN_TIMEOUT_NEVER);
					} else {
						mHandler.sendEmptyMessage(HANDLE_DOWNLOAD_CREDENTIAL);
					}
					break;
				// arg1 holds the outcome; a value that matches no case leaves errorStr null, which
				// is treated like success.
				case HANDLE_PROGRESS_END:
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					mWakeLock.release();
					((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
							.unregisterNetworkCallback(mNetworkCallback);
					String errorStr = null;
					switch (msg.arg1) {
						case SUCCESS_ALL_STAGE:
							// Setup-wizard cleanup and the provisioned flag are applied only on
							// full success and only if the device is not yet provisioned.
							if (!DeviceProvisionUtils.isProvisioned(mContext)) {
								DeviceProvisionUtils.killSetupWizard(mContext);
								DeviceProvisionUtils.killWelcomeApp(mContext);
								DeviceProvisionUtils.setProvisioningCompleted(mContext);
							}
							break;
						case ERROR_DOWNLOAD:
							errorStr = mContext.getString(R.string.al_download_error);
							break;
						case ERROR_INSTALL:
							// For install failures the installer's own output string, carried in
							// obj, is shown.
							errorStr = (String)msg.obj;
							break;
					}
					if (errorStr != null) {
						Utils.showErrorMsgDialog(mContext, errorStr);
					}
					WorkingSet.get().nextWork(errorStr);
					break;
				case HANDLE_SET_SCREEN_TIMEOUT_NEVER:
					// After this call the chain goes on to the credential download.
					Control.getInstance().setScreenOffTimeout(-1);
					mHandler.sendEmptyMessageDelayed(HANDLE_DOWNLOAD_CREDENTIAL, 500);
					break;
				case HANDLE_DOWNLOAD_CREDENTIAL:
					// The credential file is only fetched and later passed in the import
					// broadcast; it is never installed.
					downloadFileIfUrl(mCredentialAddress, HANDLE_DOWNLOAD_CREDENTIAL,
							HANDLE_DOWNLOAD_SERVICE);
					break;
				case HANDLE_DOWNLOAD_SERVICE:
					downloadFileIfUrl(mServiceAddress, HANDLE_DOWNLOAD_SERVICE, HANDLE_DOWNLOAD_AGENT);
					break;
				case HANDLE_DOWNLOAD_AGENT:
					downloadFileIfUrl(mAgentAddress, HANDLE_DOWNLOAD_AGENT, HANDLE_INSTALL_SERVICE);
					break;
				// arg1 carries the failed stage's code; posting it again after 5 s reruns
				// downloadFileIfUrl for that stage.
				case HANDLE_DOWNLOAD_RETRY:
					Log.d(TAG, "mDownloadRetryCount= " + mDownloadRetryCount + ", message.arg1= " + msg.arg1);
					mHandler.sendEmptyMessageDelayed(msg.arg1, DELAY_TIME_SEC);
					break;
				case HANDLE_INSTALL_SERVICE:
					// Success is detected by the installer result containing the localized success
					// string; anything else ends the run with ERROR_INSTALL.
					String installResult = PackageInstallerTask.installPackage(mContext, mServiceFilePath);
					if (installResult.contains(mContext.getString(R.string.install_succeeded))) {
						mHandler.sendEmptyMessageDelayed(HANDLE_START_SERVICE_ACTIVITY, 2000);
					} else {
						mHandler.sendMessage(
								Message.obtain(mHandler, HANDLE_PROGRESS_END, ERROR_INSTALL, -1, installResult));
					}
					break;
				case HANDLE_START_SERVICE_ACTIVITY:
					// An implicit intent by action, so whichever activity handles it starts, if
					// any.
					Intent intent = new Intent(ACTION_SERVICE);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					mHandler.sendEmptyMessageDelayed(HANDLE_INSTALL_AGENT, 1000);
					break;
				case HANDLE_INSTALL_AGENT:
					installResult = PackageInstallerTask.installPackage(mContext, mAgentFilePath);
					if (installResult.contains(mContext.getString(R.string.install_succeeded))) {
						mHandler.sendEmptyMessageDelayed(HANDLE_START_AGENT_ACTIVITY, 2000);
					} else {
						mHandler.sendMessage(
								Message.obtain(mHandler, HANDLE_PROGRESS_END, ERROR_INSTALL, -1, installResult));
					}
					break;
				case HANDLE_START_AGENT_ACTIVITY:
					// Explicit component, with the hideui extra set to true.
					ComponentName comp = new ComponentName(COMPONENT_AGENT_PACKAGE_NAME, COMPONENT_AGENT_CLASS_NAME);
					intent = new Intent(Intent.ACTION_MAIN);
					intent.putExtra(EXTRA_AGENT_HIDEUI, true);
					intent.setComponent(comp);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					mHandler.sendEmptyMessageDelayed(HANDLE_SEND_BROADCAST_IMPORT, 2000);
					break;
				case HANDLE_SEND_BROADCAST_IMPORT:
					// Enroll is queued before the import broadcast is sent, so import always goes
					// out first.
					mHandler.sendEmptyMessage(HANDLE_SEND_BROADCAST_ENROLL);
					Intent broadcastIntent = new Intent(ACTION_IMPORT);
					broadcastIntent.putExtra(EXTRA_IMPORT_FILE, mCredentialFilePath);
					mContext.sendBroadcast(broadcastIntent);
					break;
				case HANDLE_SEND_BROADCAST_ENROLL:
					// PROGRESS_END is only queued here, so the enroll broadcast below is sent
					// before cleanup runs.
					mHandler.sendMessage(
							Message.obtain(mHandler, HANDLE_PROGRESS_END, SUCCESS_ALL_STAGE, -1, ""));
					broadcastIntent = new Intent(ACTION_ENROLL);
					mContext.sendBroadcast(broadcastIntent);
					break;
			}
			return false;
		}
	});

	/**
	 * Downloads one URL to a file, then decides between next stage, retry or failure in the
	 * finally block.
	 */
	private class DownloadFilesTask implements Runnable {
		private File storedFile;
		/**
		 * Stays -1 if the server gives no Content-Length, since getContentLength returns -1 when
		 * the length is unknown.
		 */
		private long fileSize = -1;
		private int currentStage = -1;
		private int nextStage = -1;
		private String address = null;
		private String exceptionStr = null;

		public DownloadFilesTask(final File file, final String address,
				final int currentStage, final int nextStage) {
			this.storedFile = file;
			this.address = address;
			this.currentStage = currentStage;
			this.nextStage = nextStage;
		}

		@Override
		public void run() {
			InputStream input = null;
			OutputStream output = null;
			String message = null;
			try {
				// Wait up to 30s for a validated network
				mNetworkCallback.get(30000);

				URL url = new URL(this.address);
				// This connection is used only to read the content length; the bytes come from a
				// second stream opened by url.openStream().
				URLConnection connection = url.openConnection();
				connection.connect();

				// Removes any earlier copy so a stale file cannot pass the length check.
				if (storedFile.exists()) {
					storedFile.delete();
				}

				this.fileSize = connection.getContentLength();
				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(storedFile);

				byte data[] = new byte[1024];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				output.flush();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				exceptionStr = e.getMessage();
			} finally {
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					exceptionStr = e.getMessage();
				}
				// Download OK check
				if (this.fileSize != -1 && this.fileSize == storedFile.length()) {
					mDownloadRetryCount = 0;
					message = mContext.getString(R.string.json_parsing_download_completed) + String.valueOf(this.fileSize);
					showNotification(mNotiId++, mContext.getString(R.string.al_noti_title),
							storedFile.getName() + " " + message);
					mHandler.sendEmptyMessageDelayed(nextStage, 1000);

					// Request a media scan of the downloaded file
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
						MediaFileScanner.newInstance(mContext).sendBroadcast(storedFile);
					} else {
						MediaScannerConnection.scanFile(mContext, new String[]{storedFile.getAbsolutePath()},
								null, new MediaScannerConnection.OnScanCompletedListener() {
									@Override
									public void onScanCompleted(String path, Uri uri) {
										// This is intentional.
									}
								});
					}
				} else if (this.fileSize == -1 && exceptionStr == null) {
					mDownloadRetryCount = 0;
					message = mContext.getString(R.string.json_parsing_download_completed) + storedFile.length();
					showNotification(mNotiId++, mContext.getString(R.string.al_noti_title),
							storedFile.getName() + " " + message);
					mHandler.sendEmptyMessageDelayed(nextStage, 1000);

					// Request a media scan of the downloaded file
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
						MediaFileScanner.newInstance(mContext).sendBroadcast(storedFile);
					} else {
						MediaScannerConnection.scanFile(mContext, new String[]{storedFile.getAbsolutePath()},
								null, new MediaScannerConnection.OnScanCompletedListener() {
									@Override
									public void onScanCompleted(String path, Uri uri) {
										// This is intentional.
									}
								});
					}
				} else {
					// Starting from 0, failures raise the count to 1, 2 and 3 with a retry each
					// time; a fourth failure ends the run with ERROR_DOWNLOAD.
					if (mDownloadRetryCount == DOWNLOAD_RETRY_CHECK_COUNT) {
						mDownloadRetryCount = 0;
						mHandler.sendMessage(Message.obtain(mHandler, HANDLE_PROGRESS_END, ERROR_DOWNLOAD, -1, ""));
					} else {
						mDownloadRetryCount++;
						mHandler.sendMessage(Message.obtain(mHandler, HANDLE_DOWNLOAD_RETRY, currentStage, -1, ""));
					}
				}
			}
		}
	}

	/**
	 * Ids come from mNotiId++, so each completed download gets its own notification; any builder
	 * or notify error cancels that id.
	 */
	private void showNotification(int notiId, String title, String text) {
		try {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);

			mBuilder.setSmallIcon(R.drawable.ic_check_noti)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
					.setContentTitle(title)
					.setContentText(text)
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(), 0));

			mNM.notify(notiId, mBuilder.build());

		} catch(Exception e) {
			e.printStackTrace();
			mNM.cancel(notiId);
		}
	}

	/**
	 * A one-shot gate: get blocks the caller until a validated network is seen or the timeout
	 * passes.
	 */
	private static class MyNetworkCallback extends ConnectivityManager.NetworkCallback {
		private final Object mLock = new Object();
		/**
		 * Uses the Looper of the constructing thread, so get must be called from another thread,
		 * or the timeout can never fire while the caller waits.
		 */
		private final Handler mTimeHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				return abort(false);
			}
		});
		private boolean mConnected = false;

		@Override
		public void onCapabilitiesChanged(final Network network, final NetworkCapabilities capabilities) {
			super.onCapabilitiesChanged(network, capabilities);
			// Once validation is seen, mConnected stays true; losing the network later does not
			// reset it.
			if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
				abort(true);
			}
		}

		/**
		 * Records the result and wakes every thread waiting in get; the timeout handler calls it
		 * with false.
		 */
		public boolean abort(boolean connected) {
			synchronized (mLock) {
				mConnected = connected;
				mLock.notifyAll();
				return mConnected;
			}
		}

		/**
		 * Returns at once if a validated network was already seen; otherwise it waits once for
		 * abort and returns the recorded state.
		 */
		public boolean get(int msec) {
			mTimeHandler.sendEmptyMessageDelayed(0, msec);
			synchronized (mLock) {
				try {
					if (!mConnected) {
						mLock.wait();
					}
					// Removes the pending timeout so a late abort(false) cannot clear mConnected
					// for later downloads.
					mTimeHandler.removeMessages(0);
				} catch (Exception e) {
				}
				return mConnected;
			}
		}
	}
}
