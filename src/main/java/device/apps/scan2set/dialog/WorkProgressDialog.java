/*
 * Shows a progress dialog whose inflated view holds a title, a message, a progress bar and a
 * cancel button. The cancel button stays hidden until a listener is set. Callers drive the bar
 * through getIndicator() or setIndeterminate(), and setCancelable stores a flag that show()
 * applies to back press and outside touch on each new dialog.
 */
package device.apps.scan2set.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import device.apps.scan2set.R;

public class WorkProgressDialog {

    private final ProgressBar mProgressBar;
    private final Button mCancelButton;
    private final View mView;
    private final AlertDialog.Builder mBuilder;
    private AlertDialog mDialog = null;
    /**
     * Defaults to false, so unless it is changed the dialog ignores back press and outside
     * touches. It is read only in show().
     */
    private boolean mCancelable = false;

    public WorkProgressDialog(Context context) {

        mView = View.inflate(context, R.layout.dialog_work_progress, null);

        mCancelButton = mView.findViewById(R.id.button_cancel);
        mCancelButton.setVisibility(View.GONE);

        mProgressBar = mView.findViewById(R.id.progress);

        mBuilder = new AlertDialog.Builder(context);
        mBuilder.setView(mView);
    }

    /**
     * Returns the bar itself, so callers can set progress values directly while the dialog is
     * shown.
     */
    public ProgressBar getIndicator() {
        return mProgressBar;
    }

    public WorkProgressDialog setTitle(int label) {
        ((TextView) mView.findViewById(R.id.title)).setText(label);

        return this;
    }

    public WorkProgressDialog setTitle(CharSequence title) {
        ((TextView) mView.findViewById(R.id.title)).setText(title);

        return this;
    }

    public WorkProgressDialog setMessage(int label) {
        ((TextView) mView.findViewById(R.id.message)).setText(label);

        return this;
    }

    public WorkProgressDialog setMessage(CharSequence message) {
        ((TextView) mView.findViewById(R.id.message)).setText(message);

        return this;
    }

    public void setIndeterminate(boolean isIndeterminate) {
        // Each branch runs only when the mode actually changes, so repeated calls with the same
        // value do nothing. Switching to indeterminate hides the bar, changes the mode, then shows
        // it again.
        if (isIndeterminate && !mProgressBar.isIndeterminate()) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mProgressBar.setIndeterminate(true);
            mProgressBar.setVisibility(View.VISIBLE);
        } else if (!isIndeterminate && mProgressBar.isIndeterminate()) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setIndeterminate(false);
        }
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        // A null listener hides the button but leaves the earlier listener attached.
        if (listener != null) {
            mCancelButton.setOnClickListener(listener);
            mCancelButton.setVisibility(View.VISIBLE);
        } else {
            mCancelButton.setVisibility(View.GONE);
        }
    }

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
    }

    public void show() {
        // A new dialog is created on each call. The field tracks only the latest one, which is
        // what dismiss() closes.
        mDialog = mBuilder.create();
        mDialog.setCancelable(mCancelable);
        mDialog.setCanceledOnTouchOutside(mCancelable);

        Window window = mDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        mDialog.show();
    }

    public void dismiss() {
        // Skips the case where show() never ran and dialogs that are already closed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

}
