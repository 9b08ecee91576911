/*
 * Integer codes for the proxy mode, which ProxySettingHelper.setProxySetting maps onto the
 * framework's proxy enum.
 */
package device.apps.scan2set.util.proxy;

public class ProxySettings {
    public static final int NONE = 0;
    public static final int STATIC = 1;
    public static final int PAC = 2;
}
