/*
 * Turns a scanned JSON payload into an Android managed-provisioning Intent and launches it.
 * execute runs doJsonParse, which takes the request code from the payload's "mode" value, builds
 * the Intent with the static getActionAndExtrasForProvisioningIntent, starts it from
 * MainActivity.mThis, and then posts HANDLE_FINISH so the handler clears the WorkingSet and
 * finishes that activity. The static builder picks the action through getActionFromMode and copies
 * extras key by key, with special handling for the admin component name, the admin extras bundle
 * and the Wi-Fi SSID. setActionAndExtrasForProvisioning is a second route that fills an Intent
 * from the mJsonData map and matches modes against string resources instead of fixed words.
 */
package device.apps.scan2set.work;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.util.Log;

import device.apps.scan2set.MainActivity;
import device.apps.scan2set.R;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload is fixed at construction; execute works from it without further input.
 */
public class Provisioning extends WorkingBase {
    private static final String TAG = Provisioning.class.getSimpleName();

    /**
     * Key looked up in mJsonData by setActionAndExtrasForProvisioning; getModeFromJson reads the
     * same name "mode" as a literal.
     */
    private static final String KEY_MODE = "mode";

    /**
     * Action used on SDKs below N (API 24) whenever trusted-source provisioning is chosen, in both
     * mode mappings, and for the explicit legacy mode.
     */
    static final String LEGACY_ACTION_PROVISION_MANAGED_DEVICE =
            "com.android.managedprovisioning.ACTION_PROVISION_MANAGED_DEVICE";
    public final String EXTRA_PROVISIONING_MAIN_COLOR =
            "android.app.extra.PROVISIONING_MAIN_COLOR";
    public final String EXTRA_PROVISIONING_SKIP_USER_SETUP =
            "android.app.extra.PROVISIONING_SKIP_USER_SETUP";
    public final String EXTRA_PROVISIONING_LOGO_URI =
            "android.app.extra.PROVISIONING_LOGO_URI";
    /**
     * Request codes passed to startActivityForResult: getRequestCodeFromMode gives 1 only for the
     * profile mode and 2 for every other mode, including a missing or unknown one.
     */
    public static final int REQUEST_PROVISION_MANAGED_PROFILE = 1;
    public static final int REQUEST_PROVISION_DEVICE_OWNER = 2;
    public static final String ACTION_PROVISION_MANAGED_DEVICE_FROM_TRUSTED_SOURCE =
            "android.app.action.PROVISION_MANAGED_DEVICE_FROM_TRUSTED_SOURCE";
    public static final String ACTION_PROVISION_MANAGED_USER =
            "android.app.action.PROVISION_MANAGED_USER";

    public static final String ACTION_PROVISION_MANAGED_SHAREABLE_DEVICE =
            "android.app.action.PROVISION_MANAGED_SHAREABLE_DEVICE";

    /**
     * Message what value for the finish request; the handler's switch does nothing for any other
     * value.
     */
    private final int HANDLE_FINISH = 0;

    private Context mContext;
    /**
     * The scanned payload, read by doJsonParse each time execute runs.
     */
    private JSONObject jsonObject;

    /**
     * Stores the payload only; nothing is parsed until execute, and mJsonData starts as an empty
     * map.
     */
    public Provisioning(Context context, JSONObject jsonObject) {
        super(context);
        mContext = context;
        this.jsonObject = jsonObject;
        mJsonData = new HashMap<String, Object>();
    }

    /**
     * Created while the object is constructed, so it binds to the constructing thread's Looper,
     * and Handler(Callback) throws if that thread has none. Returning false passes the message on
     * to Handler.handleMessage, which does nothing by default.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_FINISH:
                    // Clears the pending work in the WorkingSet singleton, then closes
                    // MainActivity.mThis; both run on the handler's thread after doJsonParse has
                    // returned.
                    WorkingSet.get().clearWork();
                    MainActivity.mThis.finish();
                    break;
            }
            return false;
        }
    });


    /**
     * Launching and teardown are separate: any exception while reading the mode, building the
     * Intent or starting it is printed and swallowed, and the finish message is still sent, so the
     * screen closes whether or not provisioning was started.
     */
    public void doJsonParse() {
        Log.d(TAG, "++doJsonParse++");

        try {
            // Request code depends on the mode alone, e.g. "Profile" gives 1 while "device",
            // "trust" or no mode gives 2. A mode that is not a string throws ClassCastException
            // here, which skips the launch.
            mRequestCode = getRequestCodeFromMode(getModeFromJson(jsonObject));
            // The builder reads the mode again itself, so action and request code are derived
            // independently from the same payload.
            Intent intent = getActionAndExtrasForProvisioningIntent(jsonObject);
            MainActivity.mThis.startActivityForResult(intent, mRequestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posted instead of run inline, so finishing happens only after this method and the
        // current message on the handler's thread return, with the provisioning activity already
        // requested.
        handler.sendEmptyMessage(HANDLE_FINISH);
        Log.d(TAG, "--doJsonParse--");
    }

    private final String KEY_ADMIN_BUNDLE_SERVER_URL = "serverurl";
    private final String KEY_ADMIN_BUNDLE_GROUP_ID = "gid";
    private final String KEY_ADMIN_BUNDLE_USER_NAME = "un";
    private final String KEY_ADMIN_BUNDLE_PASSWORD = "pw";
    /**
     * Source for setActionAndExtrasForProvisioning, keyed by "mode" and by DevicePolicyManager
     * extra names. Each value must already have the Java type its branch casts to (String,
     * Boolean, Integer or JSONObject), or a ClassCastException leaves the method.
     */
    private HashMap<String, Object> mJsonData = null;
    private int mMode = -1;

    /**
     * Fills the given Intent in place and records the chosen action and request code in mAction
     * and mRequestCode. Unlike the static builder, it checks a fixed list of known extras one by
     * one instead of copying every android.app.extra key.
     */
    private void setActionAndExtrasForProvisioning(Intent intent) {
        Log.v(TAG, "++ setActionAndExtrasForProvisioning ++");

        if (mJsonData.containsKey(KEY_MODE)) {
            Log.w(TAG, "set >> KEY_MODE");
            String modeStr = (String) mJsonData.get(KEY_MODE);
            Log.e(TAG, "modeStr= " + modeStr);

            // Modes are compared case-insensitively against string resources, so the accepted
            // words come from the app's resources, not from literals in this class.
            if (modeStr.equalsIgnoreCase(mContext.getString(R.string.mode_action_managed_device))) {
                mAction = DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE;
                mRequestCode = REQUEST_PROVISION_DEVICE_OWNER;
            } else if (modeStr.equalsIgnoreCase(mContext.getString(R.string.mode_action_managed_profile))) {
                mAction = DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE;
                mRequestCode = REQUEST_PROVISION_MANAGED_PROFILE;
            } else if (modeStr.equalsIgnoreCase(mContext.getString(R.string.mode_action_managed_device_from_trusted_source))) {
                mAction = ACTION_PROVISION_MANAGED_DEVICE_FROM_TRUSTED_SOURCE;
                mRequestCode = REQUEST_PROVISION_DEVICE_OWNER;
                // Trusted-source provisioning needs API 24 (N); older devices get the legacy
                // action with the same request code.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    mAction = LEGACY_ACTION_PROVISION_MANAGED_DEVICE;
                }
            } else if (modeStr.equalsIgnoreCase(mContext.getString(R.string.mode_action_managed_shareable_device))) {
                mAction = ACTION_PROVISION_MANAGED_SHAREABLE_DEVICE;
                mRequestCode = REQUEST_PROVISION_DEVICE_OWNER;
            } else if (modeStr.equalsIgnoreCase(mContext.getString(R.string.mode_action_managed_user))) {
                mAction = ACTION_PROVISION_MANAGED_USER;
                mRequestCode = REQUEST_PROVISION_DEVICE_OWNER;
            } else if (modeStr.equalsIgnoreCase(mContext.getString(R.string.mode_action_managed_legacy))) {
                mAction = LEGACY_ACTION_PROVISION_MANAGED_DEVICE;
                mRequestCode = REQUEST_PROVISION_DEVICE_OWNER;
            }
            intent.setAction(mAction);
        } else {
            // With no mode, the default matches getActionFromMode's fallback: trusted source on N
            // and later, the legacy action below.
            Log.w(TAG, "set >> default action");
            mAction = ACTION_PROVISION_MANAGED_DEVICE_FROM_TRUSTED_SOURCE;
            mRequestCode = REQUEST_PROVISION_DEVICE_OWNER;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mAction = LEGACY_ACTION_PROVISION_MANAGED_DEVICE;
            }
            intent.setAction(mAction);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME");
            String componentNameStr = (String) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME);
            Log.e(TAG, "componentNameStr= " + componentNameStr);
            // Expects the flattened "package/class" form; ComponentName.unflattenFromString
            // returns null for a string without a slash, and that null is what gets stored as the
            // extra.
            ComponentName cName = ComponentName.unflattenFromString(componentNameStr);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                    cName);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME");
            String adminPackageNameStr = (String) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME);
            Log.e(TAG, "adminPackageNameStr= " + adminPackageNameStr);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
                    adminPackageNameStr);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM");
            String signatureChecksumStr = (String) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM);
            Log.e(TAG, "signatureChecksumStr= " + signatureChecksumStr);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM,
                    signatureChecksumStr);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION");
            String adminPackageDownloadLocationStr = (String) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION);
            Log.e(TAG, "adminPackageDownloadLocationStr= " + adminPackageDownloadLocationStr);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION,
                    adminPackageDownloadLocationStr);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_COOKIE_HEADER)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_COOKIE_HEADER");
            String cookieHeaderStr = (String) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_COOKIE_HEADER);
            Log.e(TAG, "cookieHeaderStr= " + cookieHeaderStr);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_COOKIE_HEADER,
                    cookieHeaderStr);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_SKIP_ENCRYPTION");
            // Boolean casts accept only Boolean values in the map; the string "true" would throw
            // ClassCastException.
            Boolean skipEncryption = (Boolean) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION);
            Log.e(TAG, "skipEncryption= " + skipEncryption);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION,
                    skipEncryption);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_WIFI_SSID");
            String wifiSsid = (String) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID);
            Log.e(TAG, "wifiSsid= " + wifiSsid);
            // SSIDs are sent quoted: MyNet becomes "MyNet" with the quote characters in the
            // string, while a value already starting with a quote is left as it is.
            if (!wifiSsid.startsWith("\"")) wifiSsid = "\"" + wifiSsid + "\"";
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID, wifiSsid);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_WIFI_HIDDEN");
            Boolean wifiHidden = (Boolean) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN);
            Log.e(TAG, "wifiHidden= " + wifiHidden);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN,
                    wifiHidden);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_WIFI_SECURITY_TYPE");
            String wifiSecurityType = (String) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE);
            Log.e(TAG, "wifiSecurityType= " + wifiSecurityType);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE, wifiSecurityType);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_WIFI_PASSWORD");
            String wifiPassword = (String) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD);
            // The password itself is kept out of the log
            Log.e(TAG, "wifiPassword set= " + (wifiPassword != null));
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD,
                    wifiPassword);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_HOST)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_WIFI_PROXY_HOST");
            String wifiProxyHost = (String) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_HOST);
            Log.e(TAG, "wifiProxyHost= " + wifiProxyHost);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_HOST,
                    wifiProxyHost);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_PORT)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_WIFI_PROXY_PORT");
            // Casting an Object to int unboxes an Integer; a Long or String port throws
            // ClassCastException.
            int wifiProxyPort = (int) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_PORT);
            Log.e(TAG, "wifiProxyPort= " + wifiProxyPort);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_PORT, wifiProxyPort);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_BYPASS)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_WIFI_PROXY_BYPASS");
            String wifiProxyBypass = (String) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_BYPASS);
            Log.e(TAG, "wifiProxyBypass= " + wifiProxyBypass);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_BYPASS, wifiProxyBypass);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PAC_URL)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_WIFI_PAC_URL");
            String wifiProxyPacURL = (String) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PAC_URL);
            Log.e(TAG, "wifiProxyPacURL= " + wifiProxyPacURL);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PAC_URL, wifiProxyPacURL);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE");
            // Every value here is stored as a string because getString coerces numbers and
            // booleans, so {"count":3} becomes the string "3"; the static builder keeps the JSON
            // type instead.
            JSONObject adminExtrasJson = (JSONObject) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            PersistableBundle bundle = new PersistableBundle();
            try {
                Iterator<String> keys = adminExtrasJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = adminExtrasJson.getString(key);
                    bundle.putString(key, value);
                    Log.d(TAG, key + " = " + value);
                }

                // An empty bundle is not attached, so an empty admin extras object leaves the
                // extra absent.
                if (bundle.size() > 0) {
                    intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                            bundle);
                }

            } catch (Exception e){
                e.printStackTrace();
            }
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED)) {
            Log.w(TAG, "set >> PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED");
            // Unboxing cast: the map value must be a Boolean, and null would throw
            // NullPointerException.
            boolean enabled = (boolean) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED);
            Log.e(TAG, "enabled= " + enabled);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED,
                    enabled);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM");
            String adminPackageCheckSumStr = (String) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM);
            Log.e(TAG, "adminPackageCheckSumStr= " + adminPackageCheckSumStr);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM,
                    adminPackageCheckSumStr);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_TIME_ZONE");
            String timezoneStr = (String) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE);
            Log.e(TAG, "timezoneStr= " + timezoneStr);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE, timezoneStr);
        }

        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_LOCAL_TIME)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_LOCAL_TIME,");
            // Local time is expected as a numeric string and parsed to long; a non-numeric value
            // throws NumberFormatException, which nothing in this method catches.
            Long localTimeLong = Long.parseLong((String) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_LOCAL_TIME));
            Log.e(TAG, "localTimeLong= " + localTimeLong);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_LOCAL_TIME, localTimeLong);
        }

        // The locale string is passed through unchanged; no format check happens here.
        if (mJsonData.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE)) {
            Log.w(TAG, "set >> EXTRA_PROVISIONING_LOCALE");
            String localeStr = (String) mJsonData.get(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE);
            Log.e(TAG, "localeStr= " + localeStr);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE, localeStr);
        }

        Log.v(TAG, "-- setActionAndExtrasForProvisioning --");

    }

    /**
     * Always reports true; failures inside doJsonParse are only printed, never returned.
     */
    @Override
    public boolean execute() {
        doJsonParse();
        return true;
    }

    /**
     * Returns null when the payload has no "mode" key, because JSONObject.get throws JSONException
     * for a missing name; a value of another type throws ClassCastException to the caller instead.
     */
    private static String getModeFromJson(JSONObject json) {
        String mode = null;
        try {  mode = (String)json.get("mode"); } catch (JSONException e) {  e.printStackTrace(); }
        return mode;
    }

    /**
     * Maps the six mode words, ignoring case, to provisioning actions, e.g. "Profile" gives
     * ACTION_PROVISION_MANAGED_PROFILE and "trust" on API 23 gives the legacy action.
     */
    private static String getActionFromMode(String mode) {
        String action = null;
        if (mode != null && !mode.isEmpty()) {
            Log.w(TAG, "set >> KEY_MODE");
            Log.e(TAG, "mode= " + mode);
            if(mode.equalsIgnoreCase("device")){
                action = DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE;
            } else if(mode.equalsIgnoreCase("profile")){
                action = DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE;
            } else if(mode.equalsIgnoreCase("trust")){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    action = ACTION_PROVISION_MANAGED_DEVICE_FROM_TRUSTED_SOURCE;
                }else{
                    action = LEGACY_ACTION_PROVISION_MANAGED_DEVICE;
                }
            } else if(mode.equalsIgnoreCase("share")){
                action = ACTION_PROVISION_MANAGED_SHAREABLE_DEVICE;
            } else if(mode.equalsIgnoreCase("user")){
                action = ACTION_PROVISION_MANAGED_USER;
            } else if(mode.equalsIgnoreCase("legacy")){
                action = LEGACY_ACTION_PROVISION_MANAGED_DEVICE;
            }
        }

        // Null, empty and unrecognised modes all end here, so the result is never null: trusted
        // source on N and later, the legacy action below.
        if (action == null) {
            action = ACTION_PROVISION_MANAGED_DEVICE_FROM_TRUSTED_SOURCE;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                action = LEGACY_ACTION_PROVISION_MANAGED_DEVICE;
            }
        }

        Log.w(TAG, "set >> action=" + action);
        return action;
    }

    private String mAction = null;

    private int mRequestCode = -1;
    /**
     * Only "profile", in any case, selects 1; "device", "share", a misspelling or null all keep
     * the default 2.
     */
    private static int getRequestCodeFromMode(String mode) {
        int requestCode = REQUEST_PROVISION_DEVICE_OWNER;
        if (mode != null && !mode.isEmpty()) {
            if(mode.equalsIgnoreCase("profile")){
                requestCode = REQUEST_PROVISION_MANAGED_PROFILE;
            }
        }
        return requestCode;
    }

    /**
     * Returns null when the text is not valid JSON or when building fails.
     */
    public static Intent getActionAndExtrasForProvisioningIntent(String jsonData){
        Intent intent = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            intent = getActionAndExtrasForProvisioningIntent(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * Sets the action from the mode, then copies payload keys into extras; returns null if any
     * uncaught step throws.
     */
    public static Intent getActionAndExtrasForProvisioningIntent(JSONObject jsonData){
        try {
            Intent intent = new Intent();

            String mode = getModeFromJson(jsonData);
            String action = getActionFromMode(mode);
            intent.setAction(action);

            // Each key goes to the first branch it matches, so the three special keys never reach
            // the generic copy below even though they share its prefix.
            Iterator<String> keys = jsonData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Special keys are matched ignoring case but always stored under the canonical
                // DevicePolicyManager name.
                if (key.equalsIgnoreCase(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME)) {
                    ComponentName cName = ComponentName.unflattenFromString((String)jsonData.get(key));
                    intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                            cName);
                } else if (key.equalsIgnoreCase(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)) {
                    // This cast is outside the inner try, so an admin extras value that is not a
                    // JSON object makes the whole method return null.
                    JSONObject adminExtrasJson = (JSONObject)jsonData.get(key);
                    PersistableBundle pBundle = new PersistableBundle();
                    try {
                        Iterator<String> subKeys = adminExtrasJson.keys();
                        while (subKeys.hasNext()) {
                            String subKey = subKeys.next();
                            // Only String, Boolean, Integer and Long values are kept, with their
                            // types; decimals, nulls, arrays and nested objects are skipped
                            // without error.
                            if(adminExtrasJson.get(subKey) instanceof String){
                                pBundle.putString(subKey, adminExtrasJson.getString(subKey));
                            } else if(adminExtrasJson.get(subKey) instanceof Boolean){
                                pBundle.putBoolean(subKey, adminExtrasJson.getBoolean(subKey));
                            } else if(adminExtrasJson.get(subKey) instanceof Integer){
                                pBundle.putInt(subKey, adminExtrasJson.getInt(subKey));
                            } else if(adminExtrasJson.get(subKey) instanceof Long){
                                pBundle.putLong(subKey, adminExtrasJson.getLong(subKey));
                            }
                        }

                        if (pBundle.size() > 0) {
                            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                                    pBundle);
                        }

                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else if (key.equalsIgnoreCase(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID)) {
                    Log.w("AAAA", "set >> EXTRA_PROVISIONING_WIFI_SSID");
                    String wifiSsid = (String)jsonData.get(key);
                    Log.e("AAAA", "wifiSsid= " + wifiSsid);
                    // Same quoting rule as in setActionAndExtrasForProvisioning, applied here for
                    // the static path.
                    if (!wifiSsid.startsWith("\"")) wifiSsid = "\"" + wifiSsid + "\"";
                    intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID, wifiSsid);
                } else if (key.startsWith("android.app.extra")) {
                    Object value = jsonData.get(key);
                    // The Wi-Fi password value is kept out of the log
                    if (key.equalsIgnoreCase(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD)) {
                        Log.w(TAG, "set >> " + key);
                    } else {
                        Log.w(TAG, "set >> " + key + ", value=" + value);
                    }
                    // The extra keeps the JSON value's type: true becomes a boolean extra and 30
                    // an int extra, while values of other types are dropped.
                    if(value instanceof String){
                        intent.putExtra(key, (String) value);
                    } else if(value instanceof Boolean){
                        intent.putExtra(key, (boolean)value);
                    } else if(value instanceof Integer){
                        intent.putExtra(key, ((Integer) value).intValue());
                    } else if(value instanceof Long){
                        intent.putExtra(key, (long)value);
                    }
                }
            }
            // Returned even when no extras were added; the action is always set by this point.
            return intent;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null tells callers that building failed, for example through a mode or admin extras
        // value of the wrong type.
        return null;
    }
}
