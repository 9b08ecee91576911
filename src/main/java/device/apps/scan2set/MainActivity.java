/*
 * Hosts the device setup screen: it asks for storage and camera permissions, reads the setup
 * configuration from the launch intent and hands it to WorkingSet, then builds a scanner tab
 * and/or a camera tab, depending on the hardware. Tab positions are handed out in the order the
 * tabs are added and stored in FRAGMENT_SCAN and FRAGMENT_CAMERA. The pager adapter uses those
 * positions to pick a fragment. Key events go to the scanner fragment first. While a scan is
 * decoding, setDecodingFlag locks tab switching and the settings menu. On destroy, an
 * unprovisioned device hands control to ProvisionService.
 */
package device.apps.scan2set;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import device.apps.scan2set.dialog.AppInfoDialog;
import device.apps.scan2set.entity.EmEntity;
import device.apps.scan2set.entity.EmInstallerEntity;
import device.apps.scan2set.util.DeviceProvisionUtils;
import device.apps.scan2set.util.Utils;
import device.apps.scan2set.work.WorkingSet;

public class MainActivity extends BaseActivity {
	private static final String TAG = "MainActivity";
	/**
	 * Static handle to the latest created instance, assigned in onCreate before any branch passes
	 * it to WorkingSet or AsyncInitSync.
	 */
	public static MainActivity mThis = null;
	public CameraFragment cameraFragment;
	public ScannerFragment scannerFragment;
	/**
	 * A value of -1 means the tab was not added, so no pager position matches it. Otherwise it
	 * holds the position assigned in init.
	 */
	public int FRAGMENT_SCAN = -1;
	public int FRAGMENT_CAMERA = -1;
	/**
	 * Counts the tabs that init has added and serves as the adapter's page count. It is reset only
	 * in onDestroy on an unprovisioned device.
	 */
	private int TOTAL_COUNT_FRAGMENT = 0;
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;
	String[] PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA
	};
	private static final int PERMISSION_REQUEST_CODE = 1;
	private void requestNecessaryPermissions(String[] permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(permissions, PERMISSION_REQUEST_CODE);
		}
	}
	private boolean hasPermissions(String[] permissions) {
		for(String permission: permissions) {
			if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean allowed = true;
		switch(requestCode) {
			case PERMISSION_REQUEST_CODE:
				if(grantResults.length > 0) {
					// The indexes follow the order of the PERMISSIONS array: 1 is write storage
					// and 2 is camera. The read-storage result at 0 is not checked. If either
					// checked permission is refused, the activity closes.
					final boolean cameraAccepted    = grantResults[2] == PackageManager.PERMISSION_GRANTED;
					final boolean writeStorageAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (! (cameraAccepted && writeStorageAccepted))
						{
							allowed = false;
						}
						if(!allowed){
							finish();
						}
					}
				}
				break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		keepScreenOn();
		if (!hasPermissions(PERMISSIONS)) {
			requestNecessaryPermissions(PERMISSIONS);
		}
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mThis = this;
		// The dialog must exist before the showProgress call in the last branch below.
		mProgress = new ProgressDialog(this);

		Intent intent= getIntent();
		String strConfig = intent.getStringExtra(Utils.SCAN2SET_CONFIG);
		String strApkUrl = intent.getStringExtra(Utils.EM_APK_URL);
		String strApkVersion = intent.getStringExtra(Utils.EM_APK_VERSION);
		String strConfigFile = intent.getStringExtra(Utils.EM_CONFIG_FILE);
		String strConfigJson = intent.getStringExtra(Utils.EM_CONFIG_JSON);

		// The branches are tried in order. A raw config string goes straight to WorkingSet.
		// Otherwise separate EM extras are wrapped into an installer entity and serialized to
		// JSON. Otherwise the tabs are built at once if start is already enabled, or else after
		// waiting in the background.
		if(null != strConfig && strConfig.length() > 0) {
			init();
			WorkingSet.get().setupWork(mThis, strConfig);
		} else if(null != strConfigJson && strConfigJson.length() > 0) {
			init();
			// Missing extras become empty strings, so the entity never holds null for them.
			if(null == strApkUrl) strApkUrl = "";
			if(null == strConfigFile) strConfigFile = "";
			if(null == strApkVersion) strApkVersion = "";
			EmEntity emEntity = new EmEntity(strApkUrl, strApkVersion, strConfigFile, strConfigJson, "false");
			EmInstallerEntity emInstallerEntity = new EmInstallerEntity(emEntity);
			Gson gson = new Gson();
			String strJson = gson.toJson(emInstallerEntity);

			WorkingSet.get().setupWork(mThis, strJson);
		}
		else if(Utils.isStartEnable(getApplicationContext())) {
			init();
		}
		else {
			showProgress(mThis, true);

			new AsyncInitSync().execute();
		}

		// A launch from the provisioning service tells that service to broadcast to the scanner.
		if( null != intent && "PROVISION_SERVICE_CALL_SCAN2SET".equals(intent.getAction())){
			Intent newIntent = new Intent(this, ProvisionService.class);
			newIntent.setAction("PROVISION_SERVICE_BROADCAST_SCANNER");
			startService(newIntent);
		}
		Utils.setEnabledMobileDataForProvisioning(this, true);
	}
	class AsyncInitSync extends AsyncTask<Void, Void, Boolean> {
		private int count = 0;
		@Override
		protected Boolean doInBackground(Void... voids) {
			// Polls once a second until start is enabled, giving up after about a minute
			while(!Utils.isStartEnable(mThis)) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}

				// count is checked before it is incremented, so the loop breaks on the sleep where
				// count is 61. That makes at most 62 one-second waits.
				if(count > 60) break;
				count++;
			}

			// The result is always true, and onPostExecute builds the tabs whether or not start
			// became enabled.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			showProgress(mThis, false);
			init();
		}
	}
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume(+++)");
		super.onResume();
	}

	private void init() {
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		
		try {
			// A failing hardware check skips only that tab. For example, with a 2D scanner and a
			// camera, FRAGMENT_SCAN is 0, FRAGMENT_CAMERA is 1 and the count is 2. With a camera
			// only, FRAGMENT_CAMERA is 0 and FRAGMENT_SCAN stays -1.
			if(Utils.hasScanner() && Utils.is2DScanner()) {
				FRAGMENT_SCAN = TOTAL_COUNT_FRAGMENT;
				tabLayout.addTab(tabLayout.newTab().setText(R.string.fragment_scan));
				TOTAL_COUNT_FRAGMENT++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if(Utils.hasCamera(this)) {
				FRAGMENT_CAMERA = TOTAL_COUNT_FRAGMENT;
				tabLayout.addTab(tabLayout.newTab().setText(R.string.fragment_camera));
				TOTAL_COUNT_FRAGMENT++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		// Keeps every page alive, so switching tabs does not destroy the scanner or camera
		// fragment.
		mViewPager.setOffscreenPageLimit(tabLayout.getTabCount());
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// A spinner appears before each tab switch. showProgress(false) is what hides it.
				showProgress(MainActivity.this, true);
				super.onTabSelected(tab);
			}
		});

		decodingToast = Toast.makeText(this, getString(R.string.wait_scanner_decoding_complete), Toast.LENGTH_SHORT );
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause(+++)");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy(+++)");
		// An unprovisioned device hands off to ProvisionService. The action depends on the
		// service's state: a service that is already running only registers its receiver,
		// otherwise it is created.
		if( false == DeviceProvisionUtils.isProvisioned(this)){
			Intent intent = new Intent(this, ProvisionService.class);
			if( Utils.isServiceRunning(this, ProvisionService.class.getSimpleName())){
				intent.setAction("PROVISION_SERVICE_REGISTER_RECEIVER");
			}else{
				intent.setAction("PROVISION_SERVICE_CREATE");
			}
			startService(intent);
			TOTAL_COUNT_FRAGMENT = 0;
		}
		releaseScreenOn();
		WorkingSet.get().clearWork();

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// The scanner fragment gets each key first. It is null until the adapter has created it,
		// and then keys go to the default handling.
		if(null != scannerFragment && scannerFragment.onKeyDown(keyCode, keyEvent)) {
			return true;
		}
		
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		if(null != scannerFragment && scannerFragment.onKeyUp(keyCode, keyEvent)) {
			return true;
		}
		
		return super.onKeyUp(keyCode, keyEvent);
	}

	private boolean isDecoding = false;
	private Toast decodingToast = null;
	private TabLayout tabLayout = null;
	public  void setDecodingFlag(boolean decoding) {
		// The flag changes only while the first tab is selected. Tab clicks are locked only when
		// two tabs exist, and a touch listener that returns true swallows swipes on the pager.
		// With one tab, only the flag changes, and openSettings reads it.
		if(this.isDecoding != decoding && tabLayout.getSelectedTabPosition() == 0) {
			this.isDecoding = decoding;

			if(tabLayout.getTabCount() == 2) {
				tabLayout.getTabAt(0).view.setClickable(!isDecoding);
				tabLayout.getTabAt(1).view.setClickable(!isDecoding);
				if(isDecoding) {
					mViewPager.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							return true;
						}
					});
				} else {
					mViewPager.setOnTouchListener(null);
				}
			}
		}
	}

	private void keepScreenOn(){
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void releaseScreenOn(){
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		Log.d(TAG, "onCreateOptionsMenu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			openSettings();
			return true;
		}
		else if (id == R.id.action_info) {
			openInfo();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void openSettings() {
		// While decoding, settings are refused with a toast instead of launching.
		if(isDecoding) {
			decodingToast.show();
			return;
		}
		else {
			// The implicit settings intent may have no handler. Then startActivity throws, and an
			// error dialog is shown.
			Intent intent = new Intent("device.common.LAUNCH_SCAN_SETTING");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			try {
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				Utils.showErrorMsgDialog(this, getString(R.string.action_settings_waring));
			}
		}
	}

	public void openInfo() {
		AppInfoDialog appInfoDialog = new AppInfoDialog(this);
		appInfoDialog.setAppVersion("1.20.29")
				.setPrivacyPolicyUrl("https://www.device-maker.example/en/aboutus-privacypolicy")
				.show();
	}

	private ProgressDialog mProgress = null;
	/**
	 * Work is posted to the given activity's UI thread, but it always drives this activity's
	 * single dialog, so callers on background threads can use it. The style and message are set
	 * again on every call. Exceptions from show or dismiss are printed and swallowed.
	 */
	public void showProgress(final Activity activity, final boolean show) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgress.setMessage(getString(R.string.initializing));
				mProgress.setCancelable(false);
				try {
					if(show) mProgress.show();
					else     mProgress.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				Log.d(TAG, "onConfigurationChanged()::LANDSCAPE" );
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				Log.d(TAG, "onConfigurationChanged()::PORTRAIT" );
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while WorkingSet reports running work.
		if(!WorkingSet.get().isRunning()) {
			super.onBackPressed();
		}
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			// Positions are matched against the indexes stored in init. Scanner and camera
			// fragments are cached in the activity fields, so key forwarding reaches the same
			// instance the pager shows. Any other position gets an empty Fragment.
			if(position == FRAGMENT_SCAN) {
				if(scannerFragment == null) scannerFragment = new ScannerFragment();
				fragment = scannerFragment;
			} else if(position == FRAGMENT_CAMERA) {
				if(cameraFragment == null) cameraFragment = new CameraFragment();
				fragment = cameraFragment;
			} else {
				fragment = new Fragment();
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Reports how many tabs init added, so the page count matches the tab count.
			return TOTAL_COUNT_FRAGMENT;
		}
	}
}
