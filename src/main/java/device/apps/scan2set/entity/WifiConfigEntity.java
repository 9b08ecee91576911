/*
 * Holds one Wi-Fi provisioning record as a plain bean that Gson fills from JSON and that callers
 * read back through getters. Every field has an @SerializedName key identical to the field name,
 * so a Java field can be renamed without changing the JSON it reads or writes. @Expose keeps each
 * field included when Gson is built to exclude unannotated fields. Keys missing from the JSON
 * leave fields at their Java defaults: null for the strings, false for hide and dhcp_ntp, and 0
 * for pr_port and local_time.
 */
package device.apps.scan2set.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * No constructor is declared, so the implicit no-argument one is what Gson and callers use, and no
 * setter validates what it stores.
 */
public class WifiConfigEntity {

    /**
     * ssid and password are plain strings stored exactly as given, so null passes through the
     * setters and getters unchanged.
     */
    @SerializedName("ssid")
    @Expose
    private String ssid;

    @SerializedName("password")
    @Expose
    private String password;

    /**
     * Primitive, so an absent or null "hide" key reads as false and never as null.
     */
    @SerializedName("hide")
    @Expose
    private boolean hide;

    @SerializedName("security")
    @Expose
    private String security;

    @SerializedName("eap")
    @Expose
    private String eap;

    @SerializedName("pa2au")
    @Expose
    private String pa2au;

    @SerializedName("identity")
    @Expose
    private String identity;

    /**
     * The key is matched exactly as spelled, anonymouse_identity, and JSON using any other
     * spelling leaves this field null.
     */
    @SerializedName("anonymouse_identity")
    @Expose
    private String anonymouse_identity;

    @SerializedName("ca_cer")
    @Expose
    private String ca_cer;

    @SerializedName("user_cer")
    @Expose
    private String user_cer;

    @SerializedName("pr_mode")
    @Expose
    private String pr_mode;

    @SerializedName("pr_ad")
    @Expose
    private String pr_ad;

    /**
     * A missing key yields 0, which cannot be told apart from an explicit 0.
     */
    @SerializedName("pr_port")
    @Expose
    private int pr_port;

    @SerializedName("pr_by")
    @Expose
    private String pr_by;

    @SerializedName("dhcp_ntp")
    @Expose
    private boolean dhcp_ntp;

    @SerializedName("ntp_addr")
    @Expose
    private String ntp_addr;

    /**
     * Stored as a long with no unit enforced here; 0 also results when the key is absent.
     */
    @SerializedName("local_time")
    @Expose
    private long local_time;

    @SerializedName("time_zone")
    @Expose
    private String time_zone;

    @SerializedName("internet_access_check")
    @Expose
    private String internet_access_check;

    @SerializedName("domain")
    @Expose
    private String domain;

    @SerializedName("ocsp")
    @Expose
    private String ocsp;

    @SerializedName("use_system_certs")
    @Expose
    private String use_system_certs;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public String getEap() {
        return eap;
    }

    public void setEap(String eap) {
        this.eap = eap;
    }

    public String getPa2au() {
        return pa2au;
    }

    /**
     * The parameter name differs from the field, but the value still lands in pa2au and comes back
     * from getPa2au.
     */
    public void setPa2au(String auth) {
        this.pa2au = auth;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getAnonymouse_identity() {
        return anonymouse_identity;
    }

    public void setAnonymouse_identity(String anonymouse_identity) {
        this.anonymouse_identity = anonymouse_identity;
    }

    public String getCa_cer() {
        return ca_cer;
    }

    public void setCa_cer(String ca_cer) {
        this.ca_cer = ca_cer;
    }

    public String getUser_cer() {
        return user_cer;
    }

    public void setUser_cer(String user_cer) {
        this.user_cer = user_cer;
    }

    public String getPr_mode() {
        return pr_mode;
    }

    public void setPr_mode(String pr_mode) {
        this.pr_mode = pr_mode;
    }

    public String getPr_ad() {
        return pr_ad;
    }

    public void setPr_ad(String pr_ad) {
        this.pr_ad = pr_ad;
    }

    public int getPr_port() {
        return pr_port;
    }

    public void setPr_port(int pr_port) {
        this.pr_port = pr_port;
    }

    public String getPr_by() {
        return pr_by;
    }

    public void setPr_by(String pr_by) {
        this.pr_by = pr_by;
    }

    public boolean getDhcp_ntp() {
        return dhcp_ntp;
    }

    public void setDhcp_ntp(boolean dhcp_ntp) {
        this.dhcp_ntp = dhcp_ntp;
    }

    public String getNtp_addr() {
        return ntp_addr;
    }

    public void setNtp_addr(String ntp_addr) {
        this.ntp_addr = ntp_addr;
    }

    public long getLocal_time() {
        return local_time;
    }

    public void setLocal_time(long local_time) {
        this.local_time = local_time;
    }

    public String getTime_zone() {
        return time_zone;
    }

    public void setTime_zone(String time_zone) {
        this.time_zone = time_zone;
    }

    public String getInternet_access_check() {
        return internet_access_check;
    }

    public void setInternet_access_check(String internet_access_check) {
        this.internet_access_check = internet_access_check;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getOcsp() {
        return ocsp;
    }

    public void setOcsp(String ocsp) {
        this.ocsp = ocsp;
    }

    public String getUse_system_certs() {
        return use_system_certs;
    }

    public void setUse_system_certs(String use_system_certs) {
        this.use_system_certs = use_system_certs;
    }

    /**
     * Given ssid "Lab" and no password, this yields ssid='Lab',password='null', while any non-null
     * password, even an empty one, yields password='****'. The log therefore shows whether a
     * password was set without showing its text.
     */
    @Override
    public String toString() {
        // Every value, booleans and numbers included, is wrapped in single quotes, and a null
        // field prints as 'null'. The password is masked. domain, ocsp and use_system_certs are
        // not part of the output.
        return "WifiConfigEntity{" +
                "ssid='" + ssid + '\'' +
                ",password='" + (password != null ? "****" : null) + '\'' +
                ",hide='" + hide + '\'' +
                ",security='" + security + '\'' +
                ",eap='" + eap + '\'' +
                ",pa2au='" + pa2au + '\'' +
                ",identity='" + identity + '\'' +
                ",anonymouse_identity='" + anonymouse_identity + '\'' +
                ",ca_cer='" + ca_cer + '\'' +
                ",user_cer='" + user_cer + '\'' +
                ",pr_mode='" + pr_mode + '\'' +
                ",pr_ad='" + pr_ad + '\'' +
                ",pr_port='" + pr_port + '\'' +
                ",pr_by='" + pr_by + '\'' +
                ",dhcp_ntp='" + dhcp_ntp + '\'' +
                ",ntp_addr='" + ntp_addr + '\'' +
                ",local_time='" + local_time + '\'' +
                ",time_zone='" + time_zone + '\'' +
                ",internet_access_check='" + internet_access_check + '\'' +
                '}';
    }
}
