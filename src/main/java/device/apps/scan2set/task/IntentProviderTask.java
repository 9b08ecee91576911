/*
 * Builds Android Intents from a list of intent descriptions and dispatches each one on a
 * background thread, stopping at the first one that fails. For each entry, sendIntent fills an
 * Intent from the action, data URI, package or component, flags, categories and typed extras. It
 * resolves an optional user handle, then starts an activity or service, stops a service, or sends
 * a broadcast, depending on the target string. A non-cancelable progress dialog is shown in
 * onPreExecute and dismissed in onPostExecute. onPostExecute then reports the overall outcome to
 * the user and to WorkingSet, passing null on success and "Failed" otherwise.
 */
package device.apps.scan2set.task;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.UserHandle;
import android.util.Log;

import device.apps.scan2set.R;
import device.apps.scan2set.entity.IntentEntity;
import device.apps.scan2set.entity.IntentExtraEntity;
import device.apps.scan2set.entity.IntentProviderEntity;
import device.apps.scan2set.util.Utils;
import device.apps.scan2set.work.WorkingSet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class IntentProviderTask extends AsyncTask<String, Long, Boolean> {

    private static final String TAG = IntentProviderTask.class.getSimpleName();
    private Context mContext;
    private ProgressDialog mProgressBar;
    private IntentProviderEntity mEntity;

    public IntentProviderTask(Context context, IntentProviderEntity entity) {
        this.mContext = context;
        this.mEntity = entity;
    }

    @Override
    protected void onPreExecute() {
        mProgressBar = new ProgressDialog(mContext);
        mProgressBar.setCancelable(false);
        mProgressBar.setCanceledOnTouchOutside(false);
        mProgressBar.setMessage(mContext.getString(R.string.json_parsing_progressing));
        mProgressBar.show();
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        // The caller must pass at least one argument, because urls[0] is read here. That value is
        // only logged; the intents come from mEntity.
        Log.d(TAG, "doInBackground: " + urls[0]);
        if (mEntity == null) {
            return false;
        }
        // With an empty list the loop never runs and the task reports success.
        boolean result = true;

        List<IntentEntity> list = mEntity.getIntent_list();
        for (IntentEntity intentEntity : list) {
            result = sendIntent(intentEntity);
            if (!result) {
                // Later entries are skipped once one fails, so the result is true only if every
                // entry was sent.
                break;
            }
        }
        return result;
    }

    /**
     * Returns false, without sending anything, on an unknown extra type, a missing or unknown
     * target, or any exception while building or dispatching. The exception cases include a
     * malformed number, a non-UserHandle field or an unresolvable intent.
     */
    private boolean sendIntent(IntentEntity intentEntity) {
        try {
            Intent intent = new Intent();

            String action = intentEntity.getAction();
            if (action != null && !action.isEmpty()) {
                intent.setAction(action);
            }

            String data = intentEntity.getData();
            if (data != null && !data.isEmpty()) {
                intent.setData(Uri.parse(data));
            }

            String packageName = intentEntity.getPackageName();
            if (packageName != null && !packageName.isEmpty()) {
                String componentClass = intentEntity.getComponentClass();
                // When a class is given, the intent becomes explicit, for example package "a.b"
                // with class "a.b.Main". With only a package, the intent stays implicit but is
                // limited to that package.
                if (componentClass != null && !componentClass.isEmpty()) {
                    intent.setComponent(new ComponentName(packageName, componentClass));
                } else {
                    intent.setPackage(packageName);
                }
            }

            // A null userHandle means the plain Context calls are used later; a resolved handle
            // switches them to the AsUser variants.
            UserHandle userHandle = null;
            String userhandleStr = intentEntity.getUserHandle();
            if (userhandleStr != null && !userhandleStr.isEmpty()) {
                int userhandleInt = parseNumber(userhandleStr);
                // A numeric string such as "10" becomes UserHandle.of(10). Anything parseNumber
                // rejects, including negative numbers, is treated as the name of a static
                // UserHandle field.
                if (userhandleInt > -1) {
                    userHandle = UserHandle.of(userhandleInt);
                } else {
                    Field[] fields = UserHandle.class.getDeclaredFields();
                    for (Field field : fields) {
                        if (field.getName().equals(userhandleStr)) {
                            try {
                                // The fields are static, so the argument to get is ignored. If the
                                // matching field is not a UserHandle, the cast throws, and the
                                // outer catch makes the whole entry fail.
                                userHandle = (UserHandle) field.get(UserHandle.class);
                            } catch (IllegalAccessException e) {
                                // An inaccessible field leaves userHandle null, so the intent is
                                // still sent for the default user.
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            }

            ArrayList<String> flags = intentEntity.getFlags();
            if (flags != null) {
                for (String flagStr : flags) {
                    if (flagStr == null || flagStr.isEmpty()) {
                        continue;
                    }

                    int flagInt = parseNumber(flagStr);
                    // A decimal value is added directly as a bit mask. Otherwise the string must
                    // match a constant name declared on Intent, and an unmatched name is silently
                    // ignored.
                    if (flagInt > -1) {
                        intent.addFlags(flagInt);
                    } else {
                        //get the value in Intent flags by name
                        Field[] fields = Intent.class.getDeclaredFields();
                        for (Field field : fields) {
                            if (field.getName().equals(flagStr)) {
                                try {
                                    // getInt throws IllegalArgumentException for a field that is
                                    // not an int. That exception reaches the outer catch and fails
                                    // the entry.
                                    int value = field.getInt(Intent.class);
                                    intent.addFlags(value);
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                }
            }

            ArrayList<String> categories = intentEntity.getCategories();
            if (categories != null) {
                for (String category : categories) {
                    if (category == null || category.isEmpty()) {
                        continue;
                    }
                    intent.addCategory(category);
                }
            }

            ArrayList<IntentExtraEntity> extra_list = intentEntity.getExtra_list();
            if (extra_list != null) {
                for (IntentExtraEntity extra : extra_list) {
                    String type = extra.getType();
                    String key = extra.getKey();
                    String value = extra.getValue();
                    // An extra missing any of type, key or value is skipped rather than failing
                    // the entry.
                    if (type == null || type.isEmpty() ||
                            key == null || key.isEmpty() ||
                            value == null || value.isEmpty()) {
                        continue;
                    }

                    switch (type) {
                        case "boolean":
                            intent.putExtra(key, Boolean.parseBoolean(value));
                            break;
                        case "byte":
                            intent.putExtra(key, Byte.parseByte(value));
                            break;
                        case "char":
                            // The value is URL-decoded first and only its first character is kept,
                            // so "%41bc" yields 'A'.
                            intent.putExtra(key, Uri.decode(value).charAt(0));
                            break;
                        case "double":
                            intent.putExtra(key, Double.parseDouble(value));
                            break;
                        case "float":
                            intent.putExtra(key, Float.parseFloat(value));
                            break;
                        case "int":
                            intent.putExtra(key, Integer.parseInt(value));
                            break;
                        case "long":
                            intent.putExtra(key, Long.parseLong(value));
                            break;
                        case "short":
                            intent.putExtra(key, Short.parseShort(value));
                            break;
                        case "string":
                            // Values are URL-decoded, so "a%2Fb" is stored as "a/b".
                            intent.putExtra(key, Uri.decode(value));
                            break;
                        case "componentName":
                            // The value is split at its first '/' into package and class.
                            // createRelative prepends the package when the class starts with '.',
                            // so "a.b/.Main" gives class "a.b.Main". A value without '/' makes
                            // substring throw, which fails the entry.
                            ComponentName componentName = ComponentName.createRelative(value.substring(0, value.indexOf('/')), value.substring(value.indexOf('/') + 1));
                            intent.putExtra(key, componentName);
                            break;
                        default:
                            // An unrecognised type aborts this entry before anything is
                            // dispatched.
                            return false;
                    }
                }
            }

            // The target must be exactly one of the four strings below; a null or any other value
            // fails the entry.
            String target = intentEntity.getTarget();
            if (target != null) {
                if (target.equals("activity")) {
                    if (userHandle == null) {
                        mContext.startActivity(intent);
                    } else {
                        mContext.startActivityAsUser(intent, userHandle);
                    }
                } else if (target.equals("service")) {
                    if (userHandle == null) {
                        mContext.startService(intent);
                    } else {
                        mContext.startServiceAsUser(intent, userHandle);
                    }
                } else if (target.equals("serviceStop")) {
                    if (userHandle == null) {
                        mContext.stopService(intent);
                    } else {
                        mContext.stopServiceAsUser(intent, userHandle);
                    }
                } else if (target.equals("broadcast")) {
                    if (userHandle == null) {
                        mContext.sendBroadcast(intent);
                    } else {
                        mContext.sendBroadcastAsUser(intent, userHandle);
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private int parseNumber(String str) {
        // -1 doubles as the "not a number" marker, so callers test for values above -1. As a
        // result, a genuinely negative input is also treated as non-numeric.
        int number = -1;
        try {
            number = Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            number = -1;
        }
        return number;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread after doInBackground returns.
        mProgressBar.dismiss();

        Utils.showErrorMsgDialog(mContext, result ? "Success" : "Failed");

        String error = result ? null : "Failed";
        // The error string tells WorkingSet whether this step succeeded; null means success.
        WorkingSet.get().nextWork(error);

        // Drops the Context reference so the finished task does not keep it alive.
        mContext = null;
    }

}
