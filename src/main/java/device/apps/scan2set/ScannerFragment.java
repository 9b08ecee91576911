/*
 * Drives a scanner through ScanManager from a tab fragment. When the tab becomes visible, a
 * background task registers a decode-state callback; when that callback reports state 2, the
 * decoder is configured and a receiver for "device.common.USERMSG" is registered. Each received
 * result is routed by its magic number: "PMSQR001" payloads are decrypted, multi-part sets are
 * collected until complete and then merged into WorkingSet, and anything else goes to WorkingSet
 * unchanged. Hiding or pausing tears the scanner down and restores the result type saved in
 * onResume.
 */
package device.apps.scan2set;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import device.apps.scan2set.util.Utils;
import device.apps.scan2set.util.multiqr.MultiQRImageAdapter;
import device.apps.scan2set.util.multiqr.MultiQRImageItem;
import device.apps.scan2set.util.multiqr.MultiQRItem;
import device.apps.scan2set.work.WorkingSet;
import device.common.DecodeResult;
import device.common.DecodeStateCallback;
import device.sdk.ScanManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScannerFragment extends Fragment {
  private static final String TAG = "ScanFragment";
  private static final int MSG_SCAN_START = 1;
  private static final int MSG_SCAN_STOP = 2;
  /**
   * What value 0 triggers in mHandler: it shows msg.obj, cast to String, in an error dialog, but
   * only while MainActivity.mThis is set.
   */
  private static final int TEST_MSG = 0;
  private static final String READ_FAIL = "READ_FAIL";
  private ToggleButton mStartBtn;
  private ImageView mScannerImage;
  private LinearLayout mMultiQRLayout;
  private TextView mTotalQRText;
  private RecyclerView mQRImageRecycler;
  private ScanManager mScanManager;
  private DecodeResult mDecodeResult;
  /**
   * The decoder result type read in onResume, which deInitScanner writes back after initScanner
   * has set it to 0; a read value of 0 is stored as 2 instead.
   */
  private int mSavedResultType = 2;
  /**
   * The receiver sets this flag and mKeyLock together, once; nothing in this class clears them, so
   * that receiver block runs at most once per fragment instance.
   */
  private boolean mFirstKeyLock = false;
  private boolean mKeyLock = false;
  private ScanResultReceiver mScanResultReceiver;
  /**
   * Mirrors the last setUserVisibleHint value, so onResume and AsyncResume register the state
   * callback only for the visible tab.
   */
  private boolean isVisible = true;
  /**
   * Parts of the multi-QR set in progress; null or empty means the next part starts a new set.
   */
  private ArrayList<MultiQRItem> mMultiQRItemList;
  /**
   * One grid cell per part of the set, indexed by the part letter's offset from 'A'.
   */
  private ArrayList<MultiQRImageItem> mMultiQRImageItemList;
  private MultiQRImageAdapter mMultiQRImageAdapter;

  public ScannerFragment() {
    Log.d(TAG, "ScannerFragment");
    mScanResultReceiver = null;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView");
    View v = inflater.inflate(R.layout.fragment_scan, container, false);
    mStartBtn = (ToggleButton) v.findViewById(R.id.scanBtn);
    mStartBtn.setOnClickListener(clickListener);
    mScannerImage = v.findViewById(R.id.scannerImage);
    mMultiQRLayout = v.findViewById(R.id.multiQRLayout);
    mTotalQRText = v.findViewById(R.id.totalQRText);
    mQRImageRecycler = v.findViewById(R.id.multiQRListView);
    // Four columns; the adapter is attached only when the first part of a multi-QR set arrives.
    GridLayoutManager gridLayoutManager = new GridLayoutManager(MainActivity.mThis, 4);
    mQRImageRecycler.setLayoutManager(gridLayoutManager);
    return v;
  }

  @Override
  public void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();
    int type = getScanManager().aDecodeGetResultType();
    // For example, a read type of 5 is kept as 5, while a read type of 0 is saved as 2.
    mSavedResultType = (type == 0) ? 2 : type;
    if (isVisible) {
      getScanManager().aRegisterDecodeStateCallback(mStateCallback);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.d(TAG, "onPause");
    // The button and decoding flag are reset directly here, not through mHandler, so they are
    // cleared before the fragment stops.
    deInitScanner();
    mStartBtn.setChecked(false);
    MainActivity.mThis.setDecodingFlag(false);
  }

  /**
   * Created lazily; deInitScanner nulls it, so the next call after a teardown builds a fresh
   * instance.
   */
  private ScanManager getScanManager() {
    if (mScanManager == null) {
      mScanManager = new ScanManager();
    }
    return mScanManager;
  }

  /**
   * Reused buffer that aDecodeGetResult fills on every broadcast; it is nulled with the manager on
   * teardown.
   */
  private DecodeResult getDecodeResult() {
    if (mDecodeResult == null) {
      mDecodeResult = new DecodeResult();
    }
    return mDecodeResult;
  }

  private void initScanner() {
    Log.d(TAG, "initScanner");
    if (MainActivity.mThis == null) return;
    try {
      // Each setting runs inside one try, so a failure skips the rest of the settings but still
      // lets the receiver be registered below.
      getScanManager().aDecodeSetTriggerMode(0);
      getScanManager().aDecodeSetResultType(0);
      getScanManager().aDecodeSetBeepEnable(1);
      getScanManager().aDecodeSymSetEnable(49, 1);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The null check keeps the receiver from being registered twice when state 2 is reported more
    // than once.
    if (mScanResultReceiver == null) {
      mScanResultReceiver = new ScanResultReceiver();
      MainActivity.mThis.registerReceiver(mScanResultReceiver, new IntentFilter("device.common.USERMSG"));
    }
  }

  private void deInitScanner() {
    Log.d(TAG, "deInitScanner");
    if (MainActivity.mThis == null) return;
    try {
      if (mScanResultReceiver != null) {
        MainActivity.mThis.unregisterReceiver(mScanResultReceiver);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      if (mScanManager != null) {
        // Order matters: stop the trigger and unregister the callback before restoring the saved
        // result type. After that, the references are dropped so the next visible cycle starts
        // from new objects.
        mScanManager.aDecodeSetTriggerOn(0);
        mScanManager.aUnregisterDecodeStateCallback(mStateCallback);
        mScanManager.aDecodeSetResultType(mSavedResultType);
        mScanResultReceiver = null;
        mScanManager = null;
        mDecodeResult = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // update the state of tab
  @Override
  public void setUserVisibleHint(boolean visible) {
    super.setUserVisibleHint(visible);
    isVisible = visible;
    // Both branches show the progress dialog; it is hidden either by the state callback (state 2)
    // or by AsyncPause.onPostExecute.
    if (visible) {
      showProgress(getActivity(), true);
      new AsyncResume().execute();
    } else {
      showProgress(getActivity(), true);
      new AsyncPause().execute();
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Log.d(TAG, "KeyCode : " + keyCode + " KeyEvent : " + event.getAction());
    switch (keyCode) {
      // Pressing one of these four key codes checks the button and raises the decoding flag; other
      // keys are not consumed.
      case 1010:
      case 1011:
      case 1012:
      case 1013:
        Log.d(TAG, "onKeyDown : updateUI");
        updateUI(true);
        return true;
      default:
        break;
    }
    return false;
  }

  public boolean onKeyUp(int keyCode, KeyEvent event) {
    Log.d(TAG, "KeyCode : " + keyCode + " KeyEvent : " + event.getAction());
    switch (keyCode) {
      case 1010:
      case 1011:
      case 1012:
      case 1013:
        Log.d(TAG, "onKeyUp : updateUI");
        // Releasing the key posts the opposite message, so the button is unchecked and the
        // decoding flag is cleared.
        updateUI(false);
        return true;
      default:
        break;
    }
    return false;
  }

  private void updateUI(boolean decoding) {
    // updateUI(true) posts MSG_SCAN_STOP, whose handler checks the button and sets decoding to
    // true; updateUI(false) does the reverse through MSG_SCAN_START.
    if (decoding) {
      mHandler.sendEmptyMessage(MSG_SCAN_STOP);
    } else {
      mHandler.sendEmptyMessage(MSG_SCAN_START);
    }
  }

  private ProgressDialog getProgressDialog(Context context) {
    // Non-cancelable both by back press and by outside touch, so the user waits until the scanner
    // finishes switching state.
    ProgressDialog progressDialog = new ProgressDialog(context);
    progressDialog.setCancelable(false);
    progressDialog.setMessage(context.getString(R.string.scanner_enable_message));
    progressDialog.setCanceledOnTouchOutside(false);
    return progressDialog;
  }

  public void showProgress(Activity context, boolean bShow) {
    MainActivity activity = (MainActivity) context;
    // getActivity() is null once the fragment is detached; in that case nothing is shown or
    // hidden.
    if (activity != null) {
      activity.showProgress(context, bShow);
    }
  }

  /**
   * Declared before mStateCallback because field initializers run in textual order; swapping them
   * would hand the callback a null handler.
   */
  private final Handler mScannerHandler = new Handler();

  private final DecodeStateCallback mStateCallback = new DecodeStateCallback(mScannerHandler) {

    @Override
    public void onChangedState(int state) {
      Log.d(TAG, "DecodeStateCallback : onChangedState : " + state);
      // State 2 (logged as STATE_ON) finishes the setup and hides the progress dialog, while
      // states 3 and 4 call aDecodeSetDecodeEnable(1).
      switch (state) {
        case 2:
          Log.d(TAG, "STATE_ON");
          initScanner();
          showProgress(getActivity(), false);
          break;
        case 3:
        case 4:
          Log.d(TAG, "STATE_OFF");
          getScanManager().aDecodeSetDecodeEnable(1);
          break;
        default:
          break;
      }
    }
  };

  private final Handler mHandler = new Handler(new Handler.Callback() {

    @Override
    public boolean handleMessage(Message msg) {
      // IllegalStateException from UI calls is caught so a late message cannot crash the handler;
      // every message counts as handled.
      try {
        switch (msg.what) {
          case MSG_SCAN_START:
            mStartBtn.setChecked(false);
            MainActivity.mThis.setDecodingFlag(false);
            break;
          case MSG_SCAN_STOP:
            mStartBtn.setChecked(true);
            MainActivity.mThis.setDecodingFlag(true);
            break;
          case TEST_MSG :
            if (MainActivity.mThis != null) {
              Utils.showErrorMsgDialog(MainActivity.mThis, (String) msg.obj);
            }
            break;
          default:
            break;
        }
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
      return true;
    }
  });

  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      switch (view.getId()) {
        case R.id.scanBtn:
          // By the time onClick runs, the ToggleButton has already flipped, so isChecked() gives
          // the new state: checked starts the trigger and unchecked stops it.
          if (mStartBtn.isChecked()) {
            updateUI(true);
            getScanManager().aDecodeSetTriggerOn(1);
          } else {
            updateUI(false);
            getScanManager().aDecodeSetTriggerOn(0);
          }
          break;
      }
    }
  };

  private class ScanResultReceiver extends BroadcastReceiver {

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
      // The result is fetched before the action is checked, so the shared buffer is filled for
      // every broadcast this receiver gets.
      getScanManager().aDecodeGetResult(getDecodeResult());
      String action = intent.getAction();
      if (action.equals("device.common.USERMSG")) {
        String decodeResult = getDecodeResult().toString();
        Log.d(TAG, "Received the result message :  " + decodeResult);
        try {
          if (intent.getBooleanExtra("EXTRA_USERMSG", false)) { // Decoding succeeded.
            String magicNumber = Utils.getMagicNumber(decodeResult);
            Log.d(TAG, "magicNumber= " + magicNumber);
            if (magicNumber.equals("PMSQR001")) {
              String result = decodeResult.substring(magicNumber.length());
              Utils.decrypt(context, result);
            } else if (magicNumber.contains(Utils.MULTI_QR_MAGIC_NUMBER)) {
              // Character codes are kept as numbers; for a magic number starting "BC", part 'B' is
              // 66 and the total is 'C' - 'A' + 1 = 3.
              int currentQRNumber = magicNumber.charAt(0);
              char qrTotalNumberChar = magicNumber.charAt(1);
              int qrTotalNumber = qrTotalNumberChar - 'A' + 1;
              // Characters 8 to 15 form the set id, which is compared across parts; the payload
              // starts at index 16.
              String codeId = decodeResult.substring(8, 16);
              String qrInnerResult = decodeResult.substring(16);
              Log.d(TAG, "currentQRNumber= " + currentQRNumber
                      + "\ntotalQRNumber= " + (int) qrTotalNumberChar
                      + "\ntotalLength= " + qrTotalNumber
                      + "\ncodeId= " + codeId
                      + "\ndecodeResult= " + qrInnerResult
                      + "\n"
              );
              if (mMultiQRItemList != null && mMultiQRItemList.size() > 0) {
                Log.d(TAG, "mMultiQRItemList.size()= " + mMultiQRItemList.size());
                // Check this QR code is another set
                if (Utils.isDifferentGroup(codeId, mMultiQRItemList)) {
                  Log.e(TAG, "This QR code is another group.");
                  Utils.showErrorMsgDialog(context, getString(R.string.dialog_msg_another_set_qrcode));
                } else if (Utils.isAlreadyScanned(currentQRNumber, mMultiQRItemList)) { // Check this QR code is already scanned
                  Log.e(TAG, "This QR code is already scanned");
                  Toast toast = Toast.makeText(MainActivity.mThis, R.string.dialog_msg_already_scanned_qrcode, Toast.LENGTH_LONG);
                  toast.show();
                } else { // Store the newly scanned part and mark it in the grid
                  mMultiQRItemList.add(new MultiQRItem(currentQRNumber, qrTotalNumberChar, codeId, qrInnerResult));

                  // For part 'B' (66), the position is 66 - 65 = 1, the second grid cell.
                  int itemPosition = currentQRNumber - 'A';
                  MultiQRImageItem qrImageItem = mMultiQRImageItemList.get(itemPosition);
                  qrImageItem.setScanned(true);

                  Log.d(TAG, "itemPosition= " + itemPosition + "\nqrImageItem.isScanned()= " + qrImageItem.isScanned() + "\n");
                  mMultiQRImageItemList.set(itemPosition, qrImageItem);
                  mMultiQRImageAdapter.notifyItemChanged(itemPosition);
                }
              } else {
                Log.d(TAG, "create mMultiQRItemList");
                mTotalQRText.setText(getString(R.string.the_number_of_qrcode) + " " + qrTotalNumber);
                mMultiQRItemList = new ArrayList<>();
                mMultiQRItemList.add(new MultiQRItem(currentQRNumber, qrTotalNumberChar, codeId, qrInnerResult));

                mMultiQRImageItemList = new ArrayList<>();
                int firstScannedQRIndex = currentQRNumber - 'A';
                Log.d(TAG, "firstScannedQRIndex= " + firstScannedQRIndex);
                // For a total of 3 with first part 'B', this builds cells numbered 1 to 3 with
                // only index 1 marked scanned.
                for (int i = 0; i < qrTotalNumber; i++) {
                  mMultiQRImageItemList.add(new MultiQRImageItem((i == firstScannedQRIndex), i + 1));
                }
                mMultiQRImageAdapter = new MultiQRImageAdapter(mMultiQRImageItemList);
                mQRImageRecycler.setAdapter(mMultiQRImageAdapter);
                mScannerImage.setVisibility(View.GONE);
                mMultiQRLayout.setVisibility(View.VISIBLE);
                mQRImageRecycler.setVisibility(View.VISIBLE);
              }
              // The set is complete once the number of stored distinct parts equals the total
              // parsed from the latest part.
              if (mMultiQRItemList.size() == qrTotalNumber) { // This QR code is last scanned code
                Log.d(TAG, "The all multi QR code is scanned successfully");
                // Sorting mMultiQRItemList by current QR scanned number
                Collections.sort(mMultiQRItemList, sortByCurrentQRNumberComparator);
                // Sorting first means the parts are merged in letter order, whatever order they
                // were scanned in.
                WorkingSet.get().setupWork(context, Utils.getMergedDecryptionDecodingResult(mMultiQRItemList));
                mMultiQRItemList = null; // the next part starts a new set
              }
            } else { // If it does not have the magic number
              WorkingSet.get().setupWork(context, decodeResult);
            }
          }

          // Posts a one-time checked-state message; the messages queued below are handled
          // afterwards, so the button still ends up unchecked.
          if (!mFirstKeyLock && !mKeyLock) {
            updateUI(true);
            mKeyLock = true;
            mFirstKeyLock = true;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // This runs after every USERMSG broadcast, whether the decode succeeded, failed or threw,
        // so the trigger is always released.
        getScanManager().aDecodeSetTriggerOn(0);
        updateUI(false);
      }
    }
  }

  /**
   * MultiQRItem sort by current QR number
   */
  private Comparator<MultiQRItem> sortByCurrentQRNumberComparator = new Comparator<MultiQRItem>() {
    @Override
    public int compare(MultiQRItem obj1, MultiQRItem obj2) {
      // Ascending order by part number, comparing directly without subtraction.
      if (obj1.getCurrentQRNumber() < obj2.getCurrentQRNumber()) {
        return -1;
      }
      if (obj1.getCurrentQRNumber() > obj2.getCurrentQRNumber()) {
        return 1;
      }
      return 0;
    }
  };

  /**
   * Runs the teardown off the main thread, then resets the UI and hides the progress dialog on the
   * main thread.
   */
  class AsyncPause extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
      deInitScanner();
      return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      mStartBtn.setChecked(false);
      MainActivity.mThis.setDecodingFlag(false);
      showProgress(getActivity(), false);
    }
  }

  class AsyncResume extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
      // Rechecks isVisible because the tab may have been hidden again before this task ran.
      if (isVisible) {
        getScanManager().aRegisterDecodeStateCallback(mStateCallback);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // The progress dialog is not hidden here; that is left to the state callback when it reports
      // state 2.
      super.onPostExecute(result);
    }
  }
}
