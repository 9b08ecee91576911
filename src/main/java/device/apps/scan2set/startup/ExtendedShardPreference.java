/*
 * Wraps one named SharedPreferences file with typed put, get, remove and getAll calls. Every call
 * fetches the preferences again from the stored context, and writes go through commit. The getters
 * swallow any exception and return the caller's default instead. The context field is static, so
 * every instance uses the context passed to the most recently constructed one.
 */
package device.apps.scan2set.startup;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class ExtendedShardPreference {
    //Preference File Name
    private String PREF_NAME;
    static Context mContext;

    public ExtendedShardPreference(Context context, String pref_name) {
        mContext = context;
        PREF_NAME = pref_name;
    }

    public void put(String key, String value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor localSharedPreferencesEditor = pref.edit();
        localSharedPreferencesEditor.putString(key, value);
        // commit writes synchronously on the calling thread; its success flag is ignored, so a
        // failed write goes unnoticed.
        localSharedPreferencesEditor.commit();
    }

    public void put(String key, boolean value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor localSharedPreferencesEditor = pref.edit();
        localSharedPreferencesEditor.putBoolean(key, value);
        localSharedPreferencesEditor.commit();
    }

    public void put(String key, int value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor localSharedPreferencesEditor = pref.edit();
        localSharedPreferencesEditor.putInt(key, value);
        localSharedPreferencesEditor.commit();
    }

    public String getValue(String key, String dftValue) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            // A key stored with another type makes getString throw ClassCastException, which lands
            // here: after put(key, 5), getValue(key, "x") returns "x".
            return pref.getString(key, dftValue);
        } catch (Exception e) {
            return dftValue;
        }
    }

    public int getValue(String key, int dftValue) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            return pref.getInt(key, dftValue);
        } catch (Exception e) {
            return dftValue;
        }
    }

    public boolean getValue(String key, boolean dftValue) {
        // Unlike the other calls, this opens the file with MODE_MULTI_PROCESS, so boolean reads
        // use a different mode from the writes.
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        try {
            return pref.getBoolean(key, dftValue);
        } catch (Exception e) {
            return dftValue;
        }
    }

    public void remove(String key) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(key);
        edit.commit();
    }

    public Map<String, ?> getAll() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            return pref.getAll();
        } catch (Exception e) {
            // Returns null rather than an empty map on failure, so callers must check for it.
            return null;
        }
    }
}
