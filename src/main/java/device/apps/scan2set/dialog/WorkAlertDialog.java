/*
 * Builds a reusable alert with a title, a message, optional positive and negative buttons and a
 * close button, all in one inflated view. The fluent setters change that view directly and return
 * this, so calls can be chained before show(). setCancellable only stores a flag, which show()
 * applies to each dialog it creates. show() can be called repeatedly: it closes the prior dialog,
 * detaches the shared view from its old parent and builds a fresh dialog around it.
 */
package device.apps.scan2set.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import device.apps.scan2set.R;

public class WorkAlertDialog {

    private final Context mContext;
    private final View mView;
    private final AlertDialog.Builder mBuilder;
    /**
     * Defaults to true and is read only in show(), so a change takes effect at the next show().
     */
    private boolean mCancelable = true;
    private AlertDialog mDialog = null;

    public WorkAlertDialog(Context context) {
        mContext = context;

        mView = View.inflate(mContext, R.layout.dialog_alert, null);
        // The close button always dismisses the dialog; showCloseButton only sets it visible.
        mView.findViewById(R.id.button_close).setOnClickListener(v -> dismiss());

        mBuilder = new AlertDialog.Builder(mContext);
        mBuilder.setView(mView);
    }

    public WorkAlertDialog setTitle(int id) {
        ((TextView) mView.findViewById(R.id.title)).setText(id);

        return this;
    }

    public WorkAlertDialog setTitle(CharSequence title) {
        ((TextView) mView.findViewById(R.id.title)).setText(title);

        return this;
    }

    public WorkAlertDialog setMessage(int id) {
        TextView tvMessage = mView.findViewById(R.id.message);
        tvMessage.setText(id);

        return this;
    }

    public WorkAlertDialog setMessage(CharSequence message) {
        TextView tvMessage = mView.findViewById(R.id.message);
        tvMessage.setText(message);

        return this;
    }

    public WorkAlertDialog setPositiveButton(int id,
                                             View.OnClickListener listener) {
        // getText returns the resource as a CharSequence, keeping any styling, and the text
        // overload does the rest.
        setPositiveButton(mContext.getText(id), listener);

        return this;
    }

    public WorkAlertDialog setPositiveButton(CharSequence label,
                                             View.OnClickListener listener) {

        Button btn = mView.findViewById(R.id.button_positive);
        // A null label hides the button and leaves any earlier listener in place. A non-null label
        // sets the text and listener but does not make a previously hidden button visible again.
        if (label != null) {
            btn.setText(label);
            btn.setOnClickListener(listener);
        } else {
            btn.setVisibility(View.GONE);
        }

        return this;
    }

    public WorkAlertDialog setNegativeButton(int id,
                                             View.OnClickListener listener) {
        setNegativeButton(mContext.getText(id), listener);

        return this;
    }

    public WorkAlertDialog setNegativeButton(CharSequence label,
                                             View.OnClickListener listener) {
        Button btn = mView.findViewById(R.id.button_negative);

        // Same rule as the positive button: a null label hides it, and a non-null label does not
        // unhide it.
        if (label != null) {
            btn.setText(label);
            btn.setOnClickListener(listener);
        } else {
            btn.setVisibility(View.GONE);
        }

        return this;
    }

    public WorkAlertDialog setCancellable(boolean cancellable) {
        mCancelable = cancellable;

        return this;
    }

    public WorkAlertDialog showCloseButton() {
        mView.findViewById(R.id.button_close).setVisibility(View.VISIBLE);

        return this;
    }

    /**
     * Null until the first show(). After that it is the most recently created dialog, which may
     * already be dismissed.
     */
    public AlertDialog getDialog() {
        return mDialog;
    }

    public boolean isShowing() {
        // False before any show() and after the current dialog is dismissed or cancelled.
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * Each call dismisses the previous dialog and creates a new one from the same builder and
     * view, applying the current cancelable setting to both back press and outside touch.
     */
    public void show() {
        dismiss();
        // A view can have only one parent, and the previous dialog still holds this one after
        // dismissal. Detaching it first lets the new dialog add it; otherwise a second show()
        // would fail with an IllegalStateException.
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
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
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
