/*
 * Installs a PKCS#12 certificate from a CertificateEntity on a background thread, then moves the
 * shared WorkingSet on. doInBackground puts the entity's bytes into a KeyChain install intent
 * under "PKCS12" and passes it to CredentialHelper. It then checks for data and a PKCS#12
 * keystore, applies the alias, unlocks with the password and installs under the Wi-Fi UID. Each
 * outcome becomes a Result. onPostExecute, on the main thread, calls nextWork and then shows the
 * message.
 */
package device.apps.scan2set.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.security.KeyChain;
import android.util.Log;

import device.apps.scan2set.R;
import device.apps.scan2set.entity.CertificateEntity;
import device.apps.scan2set.util.Utils;
import device.apps.scan2set.util.credential.CredentialHelper;
import device.apps.scan2set.work.WorkingSet;

public class CertificateInstallerTask extends AsyncTask<String, Void, CertificateInstallerTask.Result> {

    private static final String TAG = CertificateInstallerTask.class.getSimpleName();
    private final Context mContext;
    private final CertificateEntity mEntity;

    public CertificateInstallerTask(Context context, CertificateEntity certificateEntity) {
        mContext = context;
        mEntity = certificateEntity;
    }

    /**
     * The constructor is private, so a Result comes only from the success and failure factories,
     * and its message is always meant for display.
     */
    public static class Result {
        private final boolean isSuccess;

        private final String message;

        private Result(boolean isSuccess, String message) {
            this.isSuccess = isSuccess;
            this.message = message;
        }

        private static Result success(String message) {
            return new Result(true, message);
        }

        private static Result failure(String message) {
            return new Result(false, message);
        }
    }

    /**
     * The String arguments are ignored; all input comes from the entity given to the constructor.
     * The checks run in order, and the first one that fails returns its localized message.
     */
    @Override
    protected Result doInBackground(String... strings) {
        Log.d(TAG ,"cerBytes.length= "+mEntity.getBytes().length);
        byte[] certificateBytes = mEntity.getBytes();
        String alias = mEntity.getAlias();
        String password = mEntity.getPassword();
        Intent intent = KeyChain.createInstallIntent();
        intent.putExtra("PKCS12", certificateBytes);
        try {
            Log.d(TAG, "createCredentialHelper");
            CredentialHelper helper = new CredentialHelper(intent);
            if (!helper.containsAnyRawData()) {
                return Result.failure(mContext.getString(R.string.json_cer_no_to_saved));
            } else {
                if (!helper.hasPkcs12KeyStore()) {
                    return Result.failure(mContext.getString(R.string.json_cer_not_exist_p12));
                } else {
                    // A null or empty alias keeps the helper's existing name, which is then used
                    // in the success message.
                    if ((alias != null) && !alias.isEmpty()) {
                        helper.setName(alias);
                    }
                    // A false result here is always reported as a wrong password, whatever made
                    // extraction fail.
                    if (!helper.extractPkcs12(password)) {
                        return Result.failure(mContext.getString(R.string.json_cer_password_invalid));
                    }

                    helper.setInstallAsUid(Utils.getWiFiUID());
                    if (helper.installIfAvailable(mContext)) {
                        String msg = mContext.getString(R.string.json_cer_install_success, helper.getName());
                        Log.d(TAG, "credential is added: " + helper.getName());
                        return Result.success(msg);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failure to install a certificate : " + e);
            return Result.failure("Failure to install a certificate (" + e.getMessage() + ")");
        }
        // This is reached only when installIfAvailable returns false.
        return Result.failure(mContext.getString(R.string.unknown));
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // Only failures pass their message to nextWork; the dialog is shown for both outcomes.
        if (result.isSuccess) {
            WorkingSet.get().nextWork();
        } else {
            WorkingSet.get().nextWork(result.message);
        }
        Utils.showErrorMsgDialog(mContext, result.message);
    }
}
