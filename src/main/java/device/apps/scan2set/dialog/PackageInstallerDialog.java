/*
 * Shows a non-cancelable dialog that describes one install or remove action as rows of subtitle
 * and contents. The constructor binds a SimpleAdapter to mInfoList, mapping each row's "subtitle"
 * and "contents" keys to the item layout's two text views. setInstallActionEntity then refills
 * that list and notifies the adapter. show() creates the dialog only once, so the entity can be
 * swapped while the dialog is open and the rows refresh in place.
 */
package device.apps.scan2set.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import device.apps.scan2set.R;
import device.apps.scan2set.entity.InstallActionEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class PackageInstallerDialog {

    private final Context mContext;
    private final AlertDialog.Builder mBuilder;
    private final TextView mTitle;
    /**
     * Backing data for mListAdapter. It must be changed in place and never replaced, because the
     * adapter holds this same list.
     */
    private final ArrayList<HashMap<String, String>> mInfoList = new ArrayList<>();
    private final SimpleAdapter mListAdapter;
    private AlertDialog mDialog = null;

    public PackageInstallerDialog(Context context) {
        mContext = context;

        View view =
                View.inflate(mContext, R.layout.dialog_package_installer, null);

        mBuilder = new AlertDialog.Builder(mContext);
        mBuilder.setView(view);
        // Neither back press nor a touch outside cancels it, so only dismiss() closes it.
        mBuilder.setCancelable(false);

        mTitle = view.findViewById(R.id.title);

        ListView infoList = view.findViewById(R.id.list_package_info);

        // These keys must match the ones makeInfoItem writes, or the rows show blank text.
        String[] from = new String[]{"subtitle", "contents"};
        int[] to = new int[]{R.id.subtitle, R.id.contents};
        mListAdapter = new SimpleAdapter(mContext, mInfoList,
                R.layout.item_package_info, from, to);
        infoList.setAdapter(mListAdapter);
    }

    public PackageInstallerDialog(Context context,
                                  InstallActionEntity installEntity) {
        this(context);
        setInstallActionEntity(installEntity);
    }

    public void setInstallActionEntity(InstallActionEntity installEntity) {
        // An entity with no action leaves the title and rows as they were.
        String action = installEntity.getAction();
        if (action == null) {
            return;
        }

        // The match ignores case, so "remove" and "REMOVE" both take this branch. An action that
        // matches neither constant changes nothing.
        if (action.equalsIgnoreCase(InstallActionEntity.ACTION_REMOVE)) {
            mTitle.setText(R.string.title_removing);

            // Clearing first stops rows from an earlier entity piling up when the same dialog is
            // reused.
            mInfoList.clear();
            mInfoList.add(makeInfoItem(R.string.subtitle_package_name,
                    installEntity.getPackage_name()));
            mListAdapter.notifyDataSetChanged();
        } else if (action.equalsIgnoreCase(InstallActionEntity.ACTION_INSTALL)) {
            mTitle.setText(R.string.title_installing);

            mInfoList.clear();
            mInfoList.add(makeInfoItem(R.string.subtitle_app_name,
                    installEntity.getAppName()));
            mInfoList.add(makeInfoItem(R.string.subtitle_description,
                    installEntity.getDescription()));
            mInfoList.add(makeInfoItem(R.string.subtitle_version_number,
                    installEntity.getVersion()));
            mInfoList.add(makeInfoItem(R.string.subtitle_download_size,
                    Formatter.formatFileSize(mContext, installEntity.getDownloadSize())));
            mInfoList.add(makeInfoItem(R.string.subtitle_provider_info,
                    installEntity.getProviderInfo()));
            mListAdapter.notifyDataSetChanged();
        }
    }

    private HashMap<String, String> makeInfoItem(int id, String content) {
        HashMap<String, String> item = new HashMap<>();
        item.put("subtitle", mContext.getString(id));
        // Null or empty values show the fixed text "Unknown", for example an install entity that
        // has no description.
        item.put("contents", TextUtils.isEmpty(content) ? "Unknown" : content);

        return item;
    }

    public void show() {
        // Once created, the dialog stays in mDialog even after dismiss(), so every later show()
        // returns here without building or showing anything.
        if (mDialog != null) {
            return;
        }

        mDialog = mBuilder.create();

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
