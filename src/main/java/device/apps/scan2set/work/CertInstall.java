/*
 * Installs a certificate described by a JSON work item, as one step in the WorkingSet sequence.
 * The constructor maps the JSON onto a CertificateEntity with Gson. execute either skips to the
 * next work when that mapping failed or calls parseAndInstallCertificate. The certificate bytes
 * come from a file path first and otherwise from a p12 string, which decodeCerByB6toB8 decodes. On
 * success a CertificateInstallerTask is added; on an error a dialog is shown and the handler posts
 * a finish message that advances WorkingSet with the error text.
 */
package device.apps.scan2set.work;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import device.apps.scan2set.R;
import device.apps.scan2set.entity.CertificateEntity;
import device.apps.scan2set.task.CertificateInstallerTask;
import device.apps.scan2set.util.Utils;

import java.io.File;

import org.json.JSONObject;

public class CertInstall extends WorkingBase {
    private final String TAG = CertInstall.class.getName();

    /**
     * Stays null when Gson parsing throws; execute checks for this before anything reads it.
     */
    private CertificateEntity mEntity;
    private final int HANDLE_FINISH = 0;
    private final Context mContext;

    public CertInstall(Context context, JSONObject json) {
        super(context);
        mContext = context;

        try {
            mEntity = new Gson().fromJson(json.toString(), CertificateEntity.class);
            Log.d(TAG, mEntity.toString());
        } catch (Exception e) {
            Log.e(TAG, "Invalid CertificateEntity : " + e);
        }
    }

    /**
     * Advancing through a posted message, rather than a direct call, lets
     * parseAndInstallCertificate return before the next work starts.
     */
    private final Handler handler = new Handler((msg) -> {
        switch (msg.what) {
            case HANDLE_FINISH:
                String err_msg = (String) msg.obj;
                WorkingSet.get().nextWork(err_msg);
                break;
        }
        return false;
    });

    public void parseAndInstallCertificate() {
        Log.d(TAG, "++parseAndInstallCertificate++");
        String cer_path = mEntity.getPath();
        String p12 = mEntity.getP12();
        String password = mEntity.getPassword();
        byte[] datas = null;
        String err_msg = null;

        if (!TextUtils.isEmpty(cer_path)) {
            Log.d(TAG, "cer_path= " + cer_path);

            File file = new File(cer_path);
            // A missing file is not an error here. It only leaves datas null, so the p12 string is
            // tried next.
            if (file.exists()) {
                datas = Utils.file2Bytes(file);
            }
        }

        if (datas == null && !TextUtils.isEmpty(p12)) {
            Log.d(TAG, "cer_p12= " + p12);
            datas = decodeCerByB6toB8(p12);
        }

        if (datas != null) {
            // An empty password passes this check; only a null one is rejected.
            if (password != null) {
                Log.d(TAG, "cer_pass= ****");
                mEntity.setBytes(datas);
                addTask(new CertificateInstallerTask(mContext, mEntity).execute(
                        new String[]{TAG}));
            } else {
                err_msg = mContext.getString(R.string.json_cer_password_null);
            }
        } else {
            err_msg = mContext.getString(R.string.json_cer_invalid_data);
        }

        // Only the two error branches post the finish message here; the success branch sends
        // nothing from this method.
        if (err_msg != null) {
            Utils.showErrorMsgDialog(mContext, err_msg);

            Message msg = handler.obtainMessage();
            msg.what = HANDLE_FINISH;
            msg.obj = err_msg;
            handler.sendMessage(msg);
        }
        Log.d(TAG, "--parseAndInstallCertificate--");
    }

    /**
     * Turns each group of four characters into three bytes. Each character's value is its code
     * minus '0'. The output is sized src.length() * 3 / 4, so 8 characters give 6 bytes. A final
     * group of 2 or 3 characters yields 1 or 2 bytes, and a single leftover character adds
     * nothing.
     */
    public static byte[] decodeCerByB6toB8(String src) {
        byte[] _8 = new byte[src.length() * 3 / 4];
        int _8Indx = 0, _6Indx = 0;
        int srcLength = src.length();

        while (srcLength > 0) {
            if (srcLength > 3) {
                byte[] _6 = B6toB8(src.substring(_6Indx, _6Indx + 4), 4);

                for (int i = 0; i < 3; i++) {
                    _8[_8Indx++] = _6[i];
                }
            } else { // srcLength == 2 or 3
                byte[] _6 = B6toB8(src.substring(_6Indx, _6Indx + srcLength), srcLength);

                for (int i = 0; i < srcLength - 1; i++) {
                    _8[_8Indx++] = _6[i];
                }
            }
            // Steps by a full group even after a short final group, which makes srcLength zero or
            // negative and ends the loop.
            srcLength -= 4;
            _6Indx += 4;
        }
        return _8;
    }

    /**
     * Packs 6-bit values a, b, c, d into the bytes a<<2|b>>4, (b&0xf)<<4|c>>2 and (c&3)<<6|d. For
     * "1234" this gives 4, 32 and 196, which is stored as byte -60. Unused trailing slots stay
     * zero, and any len other than 2, 3 or 4 returns three zero bytes.
     */
    private static byte[] B6toB8(String src, int len) {
        byte[] res8 = new byte[3];
        byte _6Bit5, _6Bit4, _6Bit3, _6Bit2;
        byte _8Bit4, _8Bit3, _8Bit2;

        if (len == 2) {
            _6Bit4 = replaceVerticalBarToReverseSlash((byte) src.charAt(0));
            _6Bit3 = replaceVerticalBarToReverseSlash((byte) src.charAt(1));

            _8Bit4 = (byte) ((_6Bit4 << 2));
            res8[0] = (byte) (_8Bit4 | _6Bit3 >> 4);

        } else if (len == 3) {
            _6Bit5 = replaceVerticalBarToReverseSlash((byte) src.charAt(0));
            _6Bit4 = replaceVerticalBarToReverseSlash((byte) src.charAt(1));
            _6Bit3 = replaceVerticalBarToReverseSlash((byte) src.charAt(2));

            _8Bit4 = (byte) (_6Bit5 << 2);
            _8Bit3 = (byte) ((_6Bit4 & 0xf) << 4);
            res8[0] = (byte) (_8Bit4 | _6Bit4 >> 4);
            res8[1] = (byte) (_8Bit3 | _6Bit3 >> 2);

        } else if (len == 4) {
            _6Bit5 = replaceVerticalBarToReverseSlash((byte) src.charAt(0));
            _6Bit4 = replaceVerticalBarToReverseSlash((byte) src.charAt(1));
            _6Bit3 = replaceVerticalBarToReverseSlash((byte) src.charAt(2));
            _6Bit2 = replaceVerticalBarToReverseSlash((byte) src.charAt(3));

            _8Bit4 = (byte) (_6Bit5 << 2);
            _8Bit3 = (byte) ((_6Bit4 & 0xf) << 4);
            _8Bit2 = (byte) ((_6Bit3 & 0x3) << 6);
            res8[0] = (byte) (_8Bit4 | _6Bit4 >> 4);
            res8[1] = (byte) (_8Bit3 | _6Bit3 >> 2);
            res8[2] = (byte) (_8Bit2 | _6Bit2);

        }
        return res8;
    }

    @Override
    public boolean execute() {
        // Returns false when there is nothing to run, after already moving WorkingSet on.
        if (mEntity == null) {
            WorkingSet.get().nextWork();
            return false;
        } else {
            parseAndInstallCertificate();
            return true;
        }
    }

    /**
     * Maps '|' to the backslash character before subtracting '0', so both characters decode to the
     * same value.
     */
    private static byte replaceVerticalBarToReverseSlash(byte src) {
        if (src == ('|')) {
            src = '\\';
        }
        return (byte) (src - '0');
    }
}
