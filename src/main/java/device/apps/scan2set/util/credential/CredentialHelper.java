/*
 * Collects the non-empty byte-array extras of an intent, opens the PKCS#12 among them with a
 * password and writes the key material it finds into android.security.KeyStore for a chosen uid.
 * The calls go in this order: construction, an optional setName and setInstallAsUid,
 * extractPkcs12, then installIfAvailable. The extract step fills mUserKey, mUserCert, mCaCerts
 * and, when no name was given, mName; the install step only reads them. Nothing reaches the
 * keystore before installIfAvailable, and it writes nothing when extraction found neither a key
 * nor a CA certificate.
 */
package device.apps.scan2set.util.credential;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Takes the raw credential data of a KeyChain install intent, opens its PKCS#12 and installs the
 * private key, user certificate and CA certificates into the platform keystore for one uid, under
 * the prefixes WifiConfigTask lists.
 */
public class CredentialHelper {
    private static final String TAG = CredentialHelper.class.getSimpleName();

    private static final String USER_PRIVATE_KEY = "USRPKEY_";
    private static final String USER_CERTIFICATE = "USRCERT_";
    private static final String CA_CERTIFICATE = "CACERT_";

    /**
     * Every byte-array extra with at least one byte, keyed by its extra name; extractPkcs12 reads
     * only the KeyChain.EXTRA_PKCS12 entry.
     */
    private final HashMap<String, byte[]> mRawData = new HashMap<>();
    /**
     * Holds the chain certificates after the first and the standalone certificate entries, in the
     * order the PKCS#12 lists them, with duplicates kept out by addCaCert.
     */
    private final List<Certificate> mCaCerts = new ArrayList<>();
    private PrivateKey mUserKey;
    private Certificate mUserCert;
    private String mName;
    /**
     * Passed unchanged to every keystore put; stays -1 unless setInstallAsUid is called.
     */
    private int mUid = -1;

    public CredentialHelper(Intent intent) {
        // A null intent, or one without extras, leaves mRawData empty, so containsAnyRawData
        // returns false and the constructor throws nothing.
        Bundle extras = (intent == null) ? null : intent.getExtras();
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if ((value instanceof byte[]) && (((byte[]) value).length > 0)) {
                mRawData.put(key, (byte[]) value);
            }
        }
    }

    public boolean containsAnyRawData() {
        return !mRawData.isEmpty();
    }

    public boolean hasPkcs12KeyStore() {
        return mRawData.containsKey(KeyChain.EXTRA_PKCS12);
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setInstallAsUid(int uid) {
        mUid = uid;
    }

    /**
     * Loads the PKCS#12 with the password. Returns false when it cannot be opened (wrong password
     * or broken data). Without a given name, the user certificate's CN or its entry alias is used.
     */
    public boolean extractPkcs12(String password) {
        try {
            // A null password, or missing EXTRA_PKCS12 data, throws here or in load, and the catch
            // below turns that into false.
            char[] passwd = password.toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(mRawData.get(KeyChain.EXTRA_PKCS12)), passwd);
            String keyAlias = null;
            for (String alias : Collections.list(ks.aliases())) {
                // Only the first key entry that gives a private key with a non-empty chain is
                // kept, with chain[0] as the user certificate. Later key entries are not
                // certificate entries either, so the else branch skips them.
                if ((mUserKey == null) && ks.isKeyEntry(alias)) {
                    Key key = ks.getKey(alias, passwd);
                    Certificate[] chain = ks.getCertificateChain(alias);
                    if ((key instanceof PrivateKey) && (chain != null) && (chain.length > 0)) {
                        mUserKey = (PrivateKey) key;
                        mUserCert = chain[0];
                        keyAlias = alias;
                        for (int i = 1; i < chain.length; i++) {
                            addCaCert(chain[i]);
                        }
                    }
                } else if (ks.isCertificateEntry(alias)) {
                    addCaCert(ks.getCertificate(alias));
                }
            }
            // The name falls back to the CN of the user certificate, then to the CN of the first
            // CA certificate, then to the kept key's alias, which is null when there was none; a
            // name set through setName is never replaced.
            if (TextUtils.isEmpty(mName)) {
                Certificate cert = (mUserCert != null) ? mUserCert
                        : (mCaCerts.isEmpty() ? null : mCaCerts.get(0));
                String cn = commonName(cert);
                mName = (cn != null) ? cn : keyAlias;
            }
            Log.d(TAG, "extractPkcs12: key=" + (mUserKey != null) + ", ca=" + mCaCerts.size());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failure to extract PKCS#12 : " + e);
            return false;
        }
    }

    /**
     * Installs what the PKCS#12 held under USRPKEY_, USRCERT_ and CACERT_ plus the name for the
     * uid. Returns false when there is nothing to install or a write fails.
     */
    public boolean installIfAvailable(Context context) throws CertificateEncodingException {
        // Example: a name of "wifi" with a key gives writes under USRPKEY_wifi and USRCERT_wifi,
        // plus CACERT_wifi when there are CA certificates.
        if (TextUtils.isEmpty(mName) || ((mUserKey == null) && mCaCerts.isEmpty())) {
            return false;
        }
        android.security.KeyStore keyStore = android.security.KeyStore.getInstance();
        boolean installed = true;
        if (mUserKey != null) {
            // The && stops at the first failed put, so a failed key write skips the certificate
            // write and also the CA write below. mUserCert is non-null here because extractPkcs12
            // sets it together with mUserKey.
            installed = keyStore.put(USER_PRIVATE_KEY + mName, mUserKey.getEncoded(), mUid)
                    && keyStore.put(USER_CERTIFICATE + mName, mUserCert.getEncoded(), mUid);
        }
        if (installed && !mCaCerts.isEmpty()) {
            // All CA certificates go under one alias, their encodings written back to back in
            // mCaCerts order.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Certificate cert : mCaCerts) {
                byte[] encoded = cert.getEncoded();
                out.write(encoded, 0, encoded.length);
            }
            // With no user key, installed is still true here, so the result is just the outcome of
            // this one CA write.
            installed = keyStore.put(CA_CERTIFICATE + mName, out.toByteArray(), mUid);
        }
        Log.d(TAG, "installIfAvailable: " + mName + ", uid=" + mUid + ", installed=" + installed);
        return installed;
    }

    private void addCaCert(Certificate cert) {
        // Certificate.equals compares encodings, so a CA that appears both in a chain and as its
        // own entry is stored once.
        if ((cert != null) && !mCaCerts.contains(cert)) {
            mCaCerts.add(cert);
        }
    }

    private static String commonName(Certificate cert) {
        if (cert instanceof X509Certificate) {
            // getName() gives the RFC 2253 form with no spaces after commas: "CN=Device
            // 1,O=Example" splits into "CN=Device 1" and "O=Example" and yields "Device 1". A
            // subject without a CN, or a certificate that is not X.509, gives null.
            String dn = ((X509Certificate) cert).getSubjectX500Principal().getName();
            for (String rdn : dn.split(",")) {
                if (rdn.startsWith("CN=")) {
                    return rdn.substring(3);
                }
            }
        }
        return null;
    }
}
