// Stand-in for the removed platform keystore service (hidden android.security.KeyStore of older
// Android): entries held in memory per uid, keyed by prefix + alias.
package android.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class KeyStore {
    private static final KeyStore sInstance = new KeyStore();

    private final Map<Integer, TreeMap<String, byte[]>> mEntries = new HashMap<>();

    public static KeyStore getInstance() {
        return sInstance;
    }

    public synchronized boolean put(String key, byte[] value, int uid) {
        if (key == null || value == null) {
            return false;
        }
        mEntries.computeIfAbsent(uid, u -> new TreeMap<>()).put(key, value.clone());
        return true;
    }

    /** Aliases held under the prefix for the uid, with the prefix taken off. */
    public synchronized String[] list(String prefix, int uid) {
        ArrayList<String> names = new ArrayList<>();
        TreeMap<String, byte[]> entries = mEntries.get(uid);
        if (entries != null) {
            for (String key : entries.keySet()) {
                if (key.startsWith(prefix)) {
                    names.add(key.substring(prefix.length()));
                }
            }
        }
        return names.toArray(new String[0]);
    }
}
