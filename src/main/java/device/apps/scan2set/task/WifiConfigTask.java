/*
 * Builds a WifiConfiguration from a WifiConfigEntity, joins it, and waits on a background thread
 * until a broadcast receiver reports whether the device really connected. onPreExecute runs first
 * on the UI thread: it gets the managers, turns Wi-Fi on, applies time settings, shows the
 * progress dialog and registers NetworkStateReceiver. doInBackground then adds and enables the
 * network and blocks in the receiver's get() until abort() stores an outcome. The outcome becomes
 * an empty string on success or a failure message. onPostExecute or onCancelled then dismisses the
 * dialog, unregisters the receiver, shows the message and advances or clears the WorkingSet queue.
 */
package device.apps.scan2set.task;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.security.KeyStore;
import android.text.TextUtils;
import android.util.Log;

import device.apps.scan2set.R;
import device.apps.scan2set.dialog.WorkProgressDialog;
import device.apps.scan2set.entity.WifiConfigEntity;
import device.apps.scan2set.util.Utils;
import device.apps.scan2set.util.proxy.ProxySettingHelper;
import device.apps.scan2set.util.proxy.ProxySettings;
import device.apps.scan2set.work.WorkingSet;
import device.sdk.Control;
import device.sdk.Information;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public class WifiConfigTask extends AsyncTask<String, String, String> {
    // Debug
    private static final String TAG = WifiConfigTask.class.getName();

    /**
     * Used as the CA path only when no CA alias is given, system certificates are set to "enable"
     * and a domain is present.
     */
    private final static String SYSTEM_CA_STORE_PATH = "/system/etc/security/cacerts";

    private Context mContext;
    private WifiConfigEntity mEntity;

    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;
    private WorkProgressDialog mProgressBar;

    /**
     * Created and registered in onPreExecute; doInBackground blocks on it, and both end callbacks
     * unregister it.
     */
    private NetworkStateReceiver mReceiver;

    public WifiConfigTask(Context context,
                          WifiConfigEntity entity) {
        mContext = context;
        mEntity = entity;
    }

    /**
     * The active network may be mobile or Ethernet and still pass this check, so the SSID match in
     * isCompleted is what ties success to the configured network.
     */
    private boolean isConnected() {
        NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
        return (ni != null)
                && ((ni.getType() == ConnectivityManager.TYPE_MOBILE)
                || (ni.getType() == ConnectivityManager.TYPE_WIFI)
                || (ni.getType() == ConnectivityManager.TYPE_ETHERNET))
                && ni.isConnected();
    }

    /**
     * WifiInfo reports the SSID in quotes, so the entity SSID is quoted before comparing; for
     * example an entity SSID of Office matches "\"Office\"". The supplicant must also be in
     * COMPLETED.
     */
    private boolean isCompleted() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return (info != null)
                && info.getSSID().equals("\"" + mEntity.getSsid() + "\"")
                && info.getSupplicantState().equals(SupplicantState.COMPLETED);
    }

    /**
     * Returns null when the SSID or security field is empty. "none", "wep", "802" and "ccx" must
     * match exactly; any value containing "wpa" (such as "wpa2") takes the PSK branch; "owe",
     * "sae", "eap" and "eap_suite_b" ignore case. An unknown security value leaves only the SSID
     * and status set. Proxy, hidden-SSID and NTP settings are applied whatever the security type.
     */
    private WifiConfiguration getConfiguration(WifiConfigEntity entity) {
        WifiConfiguration wc = new WifiConfiguration();

        boolean bEnterprise = false;

        String ssid = entity.getSsid();
        if (TextUtils.isEmpty(ssid)) {
            return null;
        }

        wc.SSID = "\"" + ssid + "\"";
        wc.status = WifiConfiguration.Status.ENABLED;
        try {
            // Copies the static USER_APPROVED constant into the public userApproved field by
            // reflection; if either is absent, the error is printed and building goes on.
            Field field = wc.getClass().getField("userApproved");
            field.setInt(wc, WifiConfiguration.class.getField("USER_APPROVED").getInt(null));
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }

        String security = entity.getSecurity();
        if (TextUtils.isEmpty(security)) {
            return null;
        }

        String passwd = entity.getPassword();
        if (security.equals("none")) {
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wc.allowedAuthAlgorithms.clear();
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else if (security.contains("wpa")) {
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wc.preSharedKey = "\"".concat(passwd).concat("\"");
        } else if (security.equals("wep")) {
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

            // A hex string of 10, 26 or 32 digits is stored raw as a hex key, for example
            // 0123456789; anything else, such as abcde, is quoted and treated as ASCII text.
            if (((passwd.length() == 10) || (passwd.length() == 26)
                    || (passwd.length() == 32)) && passwd.matches("[0-9A-Fa-f]*")) {
                wc.wepKeys[0] = passwd;
            } else {
                wc.wepKeys[0] = "\"" + passwd + "\"";
            }
            wc.wepTxKeyIndex = 0;
        } else if (security.equals("802")) {
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            bEnterprise = true;
            wc.status = WifiConfiguration.Status.ENABLED;
        } else if (security.equals("ccx")) {
            // Uses the key-management bit given by Utils.getWiFiCCKMIndex() and marks the network
            // as enterprise so the block below fills its credentials.
            wc.allowedKeyManagement.set(Utils.getWiFiCCKMIndex());
            bEnterprise = true;
            wc.status = WifiConfiguration.Status.ENABLED;
        } else if (security.equalsIgnoreCase("owe")) {
            // OWE and SAE are applied only on Android Q or later and only when the hardware
            // reports support; otherwise this method sets no key management for them.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) && mWifiManager.isEnhancedOpenSupported()) {
                wc.setSecurityParams(WifiConfiguration.SECURITY_TYPE_OWE);
            }
        } else if (security.equalsIgnoreCase("sae")) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) && mWifiManager.isWpa3SaeSupported()) {
                wc.setSecurityParams(WifiConfiguration.SECURITY_TYPE_SAE);
                wc.preSharedKey = "\"" + passwd + "\"";
            }
        } else if (security.equalsIgnoreCase("eap")) {
            // Below Q, bEnterprise stays false, so "eap" gets no enterprise configuration at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                bEnterprise = true;
                wc.setSecurityParams(WifiConfiguration.SECURITY_TYPE_EAP);
            }
        } else if (security.equalsIgnoreCase("eap_suite_b")) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) && mWifiManager.isWpa3SuiteBSupported()) {
                bEnterprise = true;
                wc.setSecurityParams(WifiConfiguration.SECURITY_TYPE_EAP_SUITE_B);
                // Writes "tls" back into the entity so that the EAP switch below picks TLS; this
                // must run before entity.getEap() is read.
                entity.setEap("tls");
            }
        }

        if (bEnterprise) {
            wc.enterpriseConfig = new WifiEnterpriseConfig();
            if (!TextUtils.isEmpty(passwd)) {
                wc.enterpriseConfig.setPassword(passwd);
            }
            String id = entity.getIdentity();
            if (!TextUtils.isEmpty(id)) {
                wc.enterpriseConfig.setIdentity(id);
            }
            String anonymouse_id = entity.getAnonymouse_identity();
            if (!TextUtils.isEmpty(anonymouse_id)) {
                wc.enterpriseConfig.setAnonymousIdentity(anonymouse_id);
            }
            String eap = entity.getEap();
            if (!TextUtils.isEmpty(eap)) {
                // The EAP name is matched case-sensitively; unmatched names fall to
                // Utils.getWiFiEapIndex, and a negative index leaves the method unset.
                switch (eap) {
                    case "ttls":
                        wc.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
                        break;
                    case "pwd":
                        wc.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PWD);
                        break;
                    case "peap":
                        wc.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
                        break;
                    case "tls":
                        wc.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
                        break;
                    default:
                        int index = Utils.getWiFiEapIndex(eap);
                        if (0 <= index) {
                            wc.enterpriseConfig.setEapMethod(index);
                        }
                        break;
                }
            }
            String pa2au = entity.getPa2au();
            if (!TextUtils.isEmpty(pa2au)) {
                // The phase-2 name is lower-cased first, so "MSCHAPV2" and "msc2" both select
                // MSCHAPV2; unknown names are ignored.
                String value = pa2au.toLowerCase(Locale.ROOT);
                switch (value) {
                    case "gtc":
                        wc.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);
                        break;
                    case "msc":
                    case "mschap":
                        wc.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP);
                        break;
                    case "msc2":
                    case "mschapv2":
                        wc.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                        break;
                    case "pap":
                        wc.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
                        break;
                    case "none":
                        wc.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
                        break;
                }
            }

            String use_system_certs = entity.getUse_system_certs();
            String domain_cn = entity.getDomain();
            String ocsp = entity.getOcsp();
            String ca_cer = entity.getCa_cer();
            // A named CA alias takes precedence over system certificates: the keystore entries
            // with the "CACERT_" prefix for the Wi-Fi uid are listed, and only an exact name match
            // sets the alias and domain suffix. If nothing matches, neither is set.
            if (!TextUtils.isEmpty(ca_cer)) {
                int uid = Utils.getWiFiUID();
                String[] cacerts = null;
                // From Android M the KeyStore list method is called directly; earlier releases
                // call the method named "saw" by reflection with the same prefix and uid.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 6.0
                    KeyStore keyStore = KeyStore.getInstance();
                    cacerts = keyStore.list("CACERT_", uid);
                } else { // < 6.0
                    KeyStore keyStore = KeyStore.getInstance();
                    cacerts = (String[]) Utils.invokeFunction(keyStore,
                            "saw", "CACERT_", uid);
                }
                if (cacerts != null && cacerts.length > 0) {
                    for (String name : cacerts) {
                        if (name.equals(ca_cer)) {
                            Utils.invokeFunction(wc.enterpriseConfig,
                                    "setCaCertificateAlias",
                                    name);
                            wc.enterpriseConfig.setDomainSuffixMatch(domain_cn);
                            Log.i(TAG, "setCaCertificateAlias: " + name);
                        }
                    }
                }
            } else {
                if ("enable".equalsIgnoreCase(use_system_certs)
                        && !TextUtils.isEmpty(domain_cn)) {
                    Utils.invokeFunction(wc.enterpriseConfig,
                            "setCaPath",
                            SYSTEM_CA_STORE_PATH);
                    wc.enterpriseConfig.setDomainSuffixMatch(domain_cn);
                } else {
                    // Without a CA alias or system certificates, OCSP is forced to "0", whatever
                    // the entity holds.
                    ocsp = "0";
                }
            }
            setEnterpriseOcsp(wc.enterpriseConfig, ocsp);

            String user_cer = entity.getUser_cer();
            // Client certificates are looked up the same way as CA certificates, but with the
            // "USRCERT_" prefix, and only the alias is set.
            if (!TextUtils.isEmpty(user_cer)) {
                int uid = Utils.getWiFiUID();
                String[] usercerts = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 6.0
                    KeyStore keyStore = KeyStore.getInstance();
                    usercerts = keyStore.list("USRCERT_", uid);
                } else { // < 6.0
                    KeyStore keyStore = KeyStore.getInstance();
                    usercerts = (String[]) Utils.invokeFunction(keyStore,
                            "saw", "USRCERT_", uid);
                }
                if (usercerts != null && usercerts.length > 0) {
                    for (String name : usercerts) {
                        if (name.equals(user_cer)) {
                            Utils.invokeFunction(wc.enterpriseConfig,
                                    "setClientCertificateAlias",
                                    name);
                            Log.i(TAG, "setClientCertificateAlias: " + name);
                        }
                    }
                }
            }
        }

        String proxy_mode = entity.getPr_mode();
        if (!TextUtils.isEmpty(proxy_mode)) {
            ProxySettingHelper helper = new ProxySettingHelper();
            // Only "none", "static" and "pac" change the proxy; any other mode leaves the
            // configuration's proxy untouched.
            switch (proxy_mode) {
                case "none":
                    helper.setProxySetting(wc, ProxySettings.NONE, "", 0, "");
                    break;
                case "static":
                    helper.setProxySetting(wc, ProxySettings.STATIC, entity.getPr_ad(), entity.getPr_port(), entity.getPr_by());
                    break;
                case "pac":
                    helper.setProxySetting(wc, ProxySettings.PAC, entity.getPr_ad(), 0, "");
                    break;
            }
        }

        Boolean hide = entity.getHide();
        if (hide) {
            wc.hiddenSSID = true;
        }

        Boolean dhcp = entity.getDhcp_ntp();
        try {
            // The DHCP NTP flag is pushed to the device unless the major number is 80. A static
            // NTP address is set only when DHCP NTP is off and an address is given. A
            // RemoteException is printed, and the configuration is still returned.
            int majorNumber = Information.getInstance().getMajorNumber();
            if (majorNumber != 80) {
                Control.getInstance().setDhcpNtpServer(dhcp);
            }
            String ntp_addr = entity.getNtp_addr();
            if (!dhcp && !TextUtils.isEmpty(ntp_addr)) {
                Control.getInstance().setNtpServer(ntp_addr);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return wc;
    }

    /**
     * Has an effect only on Android R or later. The type string is parsed as an int, and null,
     * empty or unparseable text becomes 0; for example "1" gives 1 and "abc" gives 0. setOcsp is
     * then called by reflection, and any failure is printed.
     */
    private void setEnterpriseOcsp(WifiEnterpriseConfig config, String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int value = 0;
            if ((type != null) && !type.isEmpty()) {
                try {
                    value = Integer.parseInt(type);
                } catch (NumberFormatException e) { }
            }
            try {
                Method setOcsp = config.getClass().getMethod("setOcsp", int.class);
                setOcsp.setAccessible(true);
                setOcsp.invoke(config, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The Wi-Fi manager comes from the application context. Wi-Fi is switched on here when it
        // is disabled or disabling, before the network is added in the background.
        mWifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int state = mWifiManager.getWifiState();
        if ((state == WifiManager.WIFI_STATE_DISABLED)
                || (state == WifiManager.WIFI_STATE_DISABLING)) {
            mWifiManager.setWifiEnabled(true);
        }

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            String time_zone = mEntity.getTime_zone();
            if (!TextUtils.isEmpty(time_zone)) {
                am.setTimeZone(time_zone);
            }
            Long local_time = mEntity.getLocal_time();
            // The clock is set only for a non-null, non-zero time, so 0 means "leave the time
            // alone".
            if ((local_time != null) && (local_time != 0)) {
                am.setTime(local_time);
            }
        }
        String internet_access_check = mEntity.getInternet_access_check();
        if (!TextUtils.isEmpty(internet_access_check)) {
            // Any value containing "enable" turns the check on; for example "enabled" gives true,
            // and "disable" gives false because it lacks that substring.
            Control.getInstance().setInternetAccessCheck(internet_access_check.contains("enable"));
        }

        mProgressBar = new WorkProgressDialog(mContext);
        mProgressBar.setCancelable(false);
        mProgressBar.setTitle(mContext.getString(R.string.json_wifi_title));
        mProgressBar.setMessage(mContext.getString(R.string.json_wifi_connecting));
        mProgressBar.setIndeterminate(true);

        if (!Utils.isAmazon()) {
            // This listener is installed only when Utils.isAmazon() is false. It first releases
            // the background thread blocked in get() with a failed outcome, then cancels the task.
            mProgressBar.setOnCancelListener(dialog -> {
                if (mReceiver != null) {
                    mReceiver.abort(false);
                }

                cancel(true);
            });
        }
        mProgressBar.show();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        mReceiver = new NetworkStateReceiver();
        // Registration must finish here because doInBackground calls mReceiver.get() right away,
        // and AsyncTask runs onPreExecute before doInBackground.
        mContext.registerReceiver(mReceiver, filter);
    }

    @Override
    protected String doInBackground(String... strings) {
        // Reads strings[0], so execute must be given at least one argument.
        Log.d(TAG, "doInBackground: " + strings[0]);
        WifiConfiguration config = getConfiguration(mEntity);
        // Disconnects first so that the reassociate below attaches to the newly added network.
        // addNetwork returns -1 on failure; in that case enable and save are skipped, but
        // reassociate still runs.
        mWifiManager.disconnect();
        int networkId = mWifiManager.addNetwork(config);
        Log.i(TAG, "doInBackground: network ID is " + networkId);
        if (networkId > -1) {
            mWifiManager.enableNetwork(networkId, true);
            mWifiManager.saveConfiguration();
        }
        mWifiManager.reassociate();

        // Blocks this worker thread until the receiver stores an outcome. A true outcome returns
        // an empty string, which the end callbacks treat as success.
        if (mReceiver.get()) {
            return "";
        }

        return mContext.getString(R.string.json_wifi_fail);
    }

    @Override
    protected void onPostExecute(String msg) {
        mProgressBar.dismiss();
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
        Utils.showErrorMsgDialog(mContext, msg);
        // An empty message counts as success, so null is passed on and the next queued work runs;
        // otherwise the failure text is passed along.
        WorkingSet.get().nextWork(msg.isEmpty() ? null : msg);

        mContext = null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.d(TAG, "onCancelled");

        mProgressBar.dismiss();
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }

        Utils.showErrorMsgDialog(mContext, "Cancel");
        // Cancellation drops the remaining queued work instead of advancing it, unlike
        // onPostExecute.
        WorkingSet.get().clearWork();

        mContext = null;
    }

    /**
     * Turns connectivity broadcasts into a single outcome for the waiting worker thread; mLock
     * guards mConnected and mAborted between the UI thread and that worker.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {
        private final Object mLock = new Object();
        private Handler mHandler = null;
        private boolean mConnected = false;
        private boolean mAborted = false;
        /**
         * Each non-success broadcast uses one retry. When a broadcast arrives with no retries
         * left, the attempt fails.
         */
        private int mRetry = 30;

        NetworkStateReceiver() {
            // The handler is built on the thread that creates the receiver, the UI thread in
            // onPreExecute. Any message it receives aborts with failure.
            mHandler = new Handler(msg -> abort(false));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (mLock) {
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())
                        || ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    // Success needs both the SSID and supplicant check and an active connected
                    // network. Otherwise a retry is used, and the 3-minute failure timer is
                    // restarted, so the wait fails after 3 minutes with no new broadcast or after
                    // 30 retries.
                    if (isCompleted() && isConnected()) {
                        abort(true);
                    } else {
                        if (0 >= mRetry) {
                            abort(false);
                        } else {
                            mRetry--;
                            Log.i(TAG, "Waiting Wi-Fi connection : " + mRetry);
                            // 3 min
                            mHandler.removeMessages(0);
                            mHandler.sendEmptyMessageDelayed(0, 3 * 60 * 1000);
                        }
                    }
                }
            }
        }

        /**
         * Stores the outcome and wakes the waiting thread. It returns the value it was given. An
         * outcome stored before get() waits is kept, so get() returns it at once.
         */
        public boolean abort(boolean connected) {
            synchronized (mLock) {
                Log.i(TAG, "Aborted Wi-Fi connection");
                mConnected = connected;
                mAborted = true;
                mLock.notifyAll();
                return mConnected;
            }
        }

        /**
         * Loops on mAborted so a wake-up without a stored outcome keeps waiting. An exception such
         * as an interrupt from cancel(true) ends the wait and returns mConnected, which stays
         * false unless abort(true) ran.
         */
        public boolean get() {
            synchronized (mLock) {
                try {
                    while (!mAborted) {
                        mLock.wait();
                    }
                } catch (Exception e) { }
                return mConnected;
            }
        }
    }
}
