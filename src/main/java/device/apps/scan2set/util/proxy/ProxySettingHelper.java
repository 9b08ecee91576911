/*
 * Applies a proxy choice to a WifiConfiguration through reflection on framework classes. The
 * constructor looks up the IpConfiguration.ProxySettings enum by name and keeps its NONE, STATIC
 * and PAC constants. setProxySetting then maps the app's integer mode from ProxySettings onto one
 * of those constants, builds a ProxyInfo when needed, and calls the configuration's setter by name
 * through Utils.invokeFunction. If the enum class cannot be found, all three constants stay null.
 */
package device.apps.scan2set.util.proxy;

import android.net.ProxyInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.util.Log;

import device.apps.scan2set.util.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ProxySettingHelper {
    private static final String TAG = "ProxySettingHelper";

    /**
     * Filled from getEnumConstants, and stays null if the class lookup fails.
     */
    Object[] proxySettings;
    private Object none;
    private Object manual;
    private Object pac;

    public ProxySettingHelper (){
        try {
            Class cl = Class.forName("android.net.IpConfiguration$ProxySettings");
            proxySettings = cl.getEnumConstants();
            for (int i = 0; i < proxySettings.length; i++) {
                // Constants are matched by their string form, so the order of the enum does not
                // matter.
                if(String.valueOf(proxySettings[i]).equals("NONE")) {
                    Log.d(TAG, String.valueOf(proxySettings[i]));
                    none = proxySettings[i];
                } else if(String.valueOf(proxySettings[i]).equals("STATIC")) {
                    Log.d(TAG, String.valueOf(proxySettings[i]));
                    manual = proxySettings[i];
                } else if(String.valueOf(proxySettings[i]).equals("PAC")) {
                    Log.d(TAG, String.valueOf(proxySettings[i]));
                    pac = proxySettings[i];
                }
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setProxySetting (WifiConfiguration config, int mode, String host, int port, String exceptionList) {
        Log.d(TAG, "setProxySetting");

        try {
            Class proxyInfo = Class.forName("android.net.ProxyInfo");

            // Any mode other than the three ProxySettings codes matches no branch and leaves the
            // configuration unchanged.
            if (mode == ProxySettings.NONE) {
                Utils.invokeFunction(config, "setProxySettings", new Object[]{none});
            } else if (mode == ProxySettings.STATIC) {
                Constructor constructor = proxyInfo.getConstructor(String.class, int.class, String.class);
                // Any ':port' suffix is stripped from the host, and the port comes from the
                // separate argument. For example, host "myhost:3128" with port 8080 gives a proxy
                // at myhost on port 8080.
                ProxyInfo info = (ProxyInfo) constructor.newInstance(getHost(host), port, exceptionList);
                Utils.invokeFunction(config, "setProxy", new Object[] {manual, info});
            } else if (mode == ProxySettings.PAC) {
                Constructor constructor = proxyInfo.getConstructor(Uri.class);
                // In PAC mode the host argument is read as the script URI, and the port and
                // exception list are ignored.
                ProxyInfo info = (ProxyInfo) constructor.newInstance(Uri.parse(host));
                Utils.invokeFunction(config, "setProxy", new Object[] {pac, info});
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text before the first ':'. An address with no ':' is returned whole, and null or
     * empty input gives an empty string.
     */
    private String getHost(String addr) {
        String host = "";

        if(addr != null && addr.length() > 0) {
            String[] strings = addr.split(":");
            host = strings[0];
        }
        return host;
    }

    /**
     * Returns the number after the first ':'. It falls back to 8080 when there is no port part,
     * when that part is not numeric, or when the input is null or empty.
     */
    private int getPort(String addr) {
        int port = 8080;

        if(addr != null && addr.length() > 0) {
            String[] strings = addr.split(":");
            try {
                port = Integer.valueOf(strings[1]);
            } catch (Exception e) {
                e.printStackTrace();
                port = 8080;
            }
        }

        return port;
    }
}
