/*
 * Holder mapped by Gson for a list of IntentEntity under "intent_list"; the list is null when the
 * key is missing.
 */
package device.apps.scan2set.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

@SuppressWarnings ("CanBeFinal")
public class IntentProviderEntity {

    @SerializedName("intent_list")
    @Expose
    private ArrayList<IntentEntity> intent_list;

    public ArrayList<IntentEntity> getIntent_list() {
        return intent_list;
    }

    public void setIntent_list(ArrayList<IntentEntity> intent_list) {
        this.intent_list = intent_list;
    }

    @Override
    public String toString() {
        // String concatenation prints "null" for a missing list, and otherwise each element's own
        // text inside brackets.
        return "IntentProviderEntity{" +
                "intent_list=" + intent_list +
                '}';
    }
}
