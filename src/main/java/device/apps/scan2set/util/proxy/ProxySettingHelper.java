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

    Object[] proxySettings;
    private Object None;
    private Object Menual;
    private Object PAC;

    public ProxySettingHelper (){
        try {
            Class cl = Class.forName("android.net.IpConfiguration$ProxySettings");
            proxySettings = cl.getEnumConstants();
            for (int i = 0; i < proxySettings.length; i++) {
                if(String.valueOf(proxySettings[i]).equals("NONE")) {
                    Log.d(TAG, String.valueOf(proxySettings[i]));
                    None = proxySettings[i];
                } else if(String.valueOf(proxySettings[i]).equals("STATIC")) {
                    Log.d(TAG, String.valueOf(proxySettings[i]));
                    Menual = proxySettings[i];
                } else if(String.valueOf(proxySettings[i]).equals("PAC")) {
                    Log.d(TAG, String.valueOf(proxySettings[i]));
                    PAC = proxySettings[i];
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

            if (mode == ProxySettings.NONE) {
                Utils.invokeFunction(config, "setProxySettings", new Object[]{None});
            } else if (mode == ProxySettings.STATIC) {
                Constructor constructors = proxyInfo.getConstructor(String.class, int.class, String.class);
                ProxyInfo info = (ProxyInfo) constructors.newInstance(getHost(host), port, exceptionList);
                Utils.invokeFunction(config, "setProxy", new Object[] {Menual, info});
            } else if (mode == ProxySettings.PAC) {
                Constructor constructors = proxyInfo.getConstructor(Uri.class);
                ProxyInfo info = (ProxyInfo) constructors.newInstance(Uri.parse(host));
                Utils.invokeFunction(config, "setProxy", new Object[] {PAC, info});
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

    private String getHost(String addr) {
        String host = "";

        if(addr != null && addr.length() > 0) {
            String[] strings = addr.split(":");
            host = strings[0];
        }
        return host;
    }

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
