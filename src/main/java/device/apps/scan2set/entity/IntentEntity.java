/*
 * Describes one intent to be sent, as Gson reads it from JSON: where it goes, its action, data,
 * component, user, flags, categories and typed extras. Every field is a string or a list, so
 * numbers and constant names in user_handle and flags stay text for whoever reads this object to
 * resolve. There are no setters, so the values come only from the JSON.
 */
package device.apps.scan2set.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/* Usage:
{
 "target": "activity",
 "action": "android.intent.action.VIEW",
 "data": "https://example.com",
 "package_name": "com.example.app",
 "component_class": "com.example.app.MainActivity",
 "user_handle": "0",
 "flags": ["FLAG_ACTIVITY_NEW_TASK", "32768"],
 "categories": ["android.intent.category.DEFAULT"],
 "extra_list": [{"type": "string", "key": "name", "value": "text"}]
}
target: activity, service, serviceStop or broadcast. user_handle and each flag are a number or the
name of a UserHandle / Intent field.
 */
@SuppressWarnings ("CanBeFinal")
public class IntentEntity {

    @SerializedName("target")
    @Expose
    private String target;
    @SerializedName("action")
    @Expose
    private String action;
    @SerializedName("data")
    @Expose
    private String data;
    @SerializedName("package_name")
    @Expose
    private String package_name;
    @SerializedName("component_class")
    @Expose
    private String component_class;
    @SerializedName("user_handle")
    @Expose
    private String user_handle;
    // Entries are plain text whether they hold a number or an Intent field name. When the key is
    // missing, Gson leaves the list null rather than empty, so readers must check for null.
    @SerializedName("flags")
    @Expose
    private ArrayList<String> flags;
    @SerializedName("categories")
    @Expose
    private ArrayList<String> categories;
    // Each element is parsed as a nested IntentExtraEntity. The list is null when the JSON has no
    // extra_list.
    @SerializedName("extra_list")
    @Expose
    private ArrayList<IntentExtraEntity> extra_list;

    public String getTarget() {
        return target;
    }

    public String getAction() {
        return action;
    }

    public String getData() {
        return data;
    }

    public String getPackageName() {
        return package_name;
    }

    public String getComponentClass() {
        return component_class;
    }

    public String getUserHandle() {
        return user_handle;
    }

    public ArrayList<String> getFlags() {
        return flags;
    }

    public ArrayList<String> getCategories() {
        return categories;
    }

    public ArrayList<IntentExtraEntity> getExtra_list() {
        return extra_list;
    }

    @Override
    public String toString() {
        // The lists print through ArrayList.toString, so each extra appears as its own toString
        // text, and any null field prints as null.
        return "IntentEntity{" +
                "target='" + target + '\'' +
                ",action='" + action + '\'' +
                ",data='" + data + '\'' +
                ",package_name='" + package_name + '\'' +
                ",component_class='" + component_class + '\'' +
                ",user_handle='" + user_handle + '\'' +
                ",flags=" + flags +
                ",categories=" + categories +
                ",extra_list=" + extra_list +
                '}';
    }
}
