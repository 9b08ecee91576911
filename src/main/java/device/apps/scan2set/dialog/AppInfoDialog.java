/*
 * Shows an app-information dialog built from one inflated layout. The constructor wires the OK and
 * copy-link buttons and prepares the builder, the two setters fill the version and privacy-policy
 * text views, and show() builds and displays the AlertDialog. The copy button reads whatever text
 * the privacy-policy view holds when it is tapped, so setPrivacyPolicyUrl has to run before the
 * user copies.
 */
package device.apps.scan2set.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import device.apps.scan2set.R;

public class AppInfoDialog {

    private final Context mContext;
    private final View mView;
    private final AlertDialog.Builder mBuilder;
    /**
     * Null until show() runs, so calling dismiss() before any show() does nothing.
     */
    private AlertDialog mDialog = null;

    public AppInfoDialog(Context context) {
        mContext = context;

        mView = View.inflate(mContext, R.layout.dialog_app_info, null);

        mView.findViewById(
                R.id.button_ok).setOnClickListener(
                v -> dismiss());

        mView.findViewById(
                R.id.button_copy_link).setOnClickListener(
                v -> {
                    ClipboardManager clipboardManager =
                            (ClipboardManager) mContext.getSystemService(
                                    Context.CLIPBOARD_SERVICE);
                    // The label is only the clip's description. The copied text is read from the
                    // privacy-policy view at tap time, not when the dialog is built.
                    ClipData clipData = ClipData.newPlainText(
                            "Scan2Set Privacy Policy Link",
                            ((TextView) mView.findViewById(
                                    R.id.privacy_policy_url)).getText()
                                    .toString());
                    clipboardManager.setPrimaryClip(clipData);

                    Toast.makeText(mContext,
                            R.string.message_privacy_policy_link_copy,
                            Toast.LENGTH_LONG).show();

                });

        mBuilder = new AlertDialog.Builder(mContext);
        mBuilder.setView(mView);

    }

    public AppInfoDialog setAppVersion(CharSequence version) {
        ((TextView) mView.findViewById(
                R.id.app_version)).setText(version);

        return this;
    }

    public AppInfoDialog setPrivacyPolicyUrl(CharSequence url) {
        ((TextView) mView.findViewById(R.id.privacy_policy_url)).setText(url);

        return this;
    }

    public void show() {
        // Each call builds a new dialog from the same builder. The field then refers only to the
        // newest one, and that is the one dismiss() closes.
        mDialog = mBuilder.create();

        Window window = mDialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the inflated layout's own drawing
            // visible behind the content.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        mDialog.show();
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
