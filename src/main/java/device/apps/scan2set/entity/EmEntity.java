/*
 * Plain holder of five string values, all set together by the constructor and each readable and
 * replaceable through its own getter and setter. It carries no Gson annotations and does no
 * checking, so nulls pass through unchanged.
 */
package device.apps.scan2set.entity;

public class EmEntity {

    private String em_apk;
    private String em_apk_version;
    private String em_config;
    private String em_config_json;
    /**
     * Held as a string rather than a boolean, so readers compare its text.
     */
    private String screen_timeout_never;

    /**
     * Arguments follow field order: em_apk, em_apk_version, em_config, em_config_json,
     * screen_timeout_never. All are strings, so swapping two of them is not caught.
     */
    public EmEntity(String em_apk, String em_apk_version, String em_config, String em_config_json, String screen_timeout_never) {
        this.em_apk = em_apk;
        this.em_apk_version = em_apk_version;
        this.em_config = em_config;
        this.em_config_json = em_config_json;
        this.screen_timeout_never = screen_timeout_never;
    }

    public String getEm_apk() {
        return em_apk;
    }

    public void setEm_apk(String em_apk) {
        this.em_apk = em_apk;
    }

    public String getEm_apk_version() {
        return em_apk_version;
    }

    public void setEm_apk_version(String em_apk_version) {
        this.em_apk_version = em_apk_version;
    }

    public String getEm_config() {
        return em_config;
    }

    public void setEm_config(String em_config) {
        this.em_config = em_config;
    }

    public String getEm_config_json() {
        return em_config_json;
    }

    public void setEm_config_json(String em_config_json) { this.em_config_json = em_config_json; }

    public String getScreen_timeout_never() {
        return screen_timeout_never;
    }

    public void setScreen_timeout_never(String screen_timeout_never) {
        this.screen_timeout_never = screen_timeout_never;
    }
}
