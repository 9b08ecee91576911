/*
 * Scans QR codes with the phone camera through a ZXing DecoratedBarcodeView and routes each
 * result. Decoding is armed one code at a time, by touch or by a handler message. Every result
 * beeps and goes to preParseJSON. A PMSQR001 prefix is decrypted by Utils. A multi-QR magic number
 * adds the code to a set shown as a grid of tiles, and a complete set is merged and passed to
 * WorkingSet. Any other text goes straight to WorkingSet. Camera pause and resume run through
 * AsyncTasks that post to the UI handler. MainActivity's progress indicator is shown before each
 * task and hidden when it finishes. isVisible decides whether a resume actually restarts the
 * camera.
 */
package device.apps.scan2set;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.ResultPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import device.apps.scan2set.util.Utils;
import device.apps.scan2set.util.multiqr.MultiQRImageAdapter;
import device.apps.scan2set.util.multiqr.MultiQRImageItem;
import device.apps.scan2set.util.multiqr.MultiQRItem;
import device.apps.scan2set.work.WorkingSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraFragment extends Fragment {
    private final static String TAG = "CameraFragment";
    /**
     * Handled by the handler below, a message with this code re-arms single decoding.
     */
    private static final int MSG_REPEAT_DECODE = 0x00;
    private static final int CONTINUE_DELAY = 1000;
    private DecoratedBarcodeView mBarcodeView;
    MediaPlayer mSuccessBeep;
    private RecyclerView mQRImageRecycler;
    /**
     * One tile per part of the current set, indexed by letter minus 'A', backing the grid adapter.
     */
    private ArrayList<MultiQRImageItem> mMultiQRImageItemList;
    /**
     * Parts scanned so far, in scan order; null when no set is in progress.
     */
    private ArrayList<MultiQRItem> mMultiQRItemList;
    private MultiQRImageAdapter mMultiQRImageAdapter;
    // text for showing "The total number of QR codes is {total QR number}"
    private String mTotalQRText = null;

    public CameraFragment() {
        Log.d(TAG, "CameraFragment");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // MainActivity.mThis is a static reference and may be null here. isVisible starts true
        // only when MainActivity's FRAGMENT_CAMERA field is 0; otherwise the camera waits for
        // setUserVisibleHint(true) before resuming.
        if (MainActivity.mThis == null) {
            return;
        }
        if (MainActivity.mThis.FRAGMENT_CAMERA == 0) {
            isVisible = true;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_camera, container, false);
        mBarcodeView = (DecoratedBarcodeView) rootview.findViewById(R.id.barcode_view);
        mBarcodeView.setStatusText(getString(R.string.camera_status));


        // The integrator only builds a scan intent limited to QR_CODE, which initializeFromIntent
        // applies to the embedded view; no separate scanner is launched.
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);

        integrator.setDesiredBarcodeFormats("QR_CODE");

        // decodeSingle delivers one result and then stops, so each further scan needs decoding
        // armed again.
        mBarcodeView.decodeSingle(barcodeCallback);
        mBarcodeView.initializeFromIntent(integrator.createScanIntent());

        mQRImageRecycler = (RecyclerView) rootview.findViewById(R.id.multiQRListView);
        // Progress tiles are laid out four per row.
        GridLayoutManager layoutManager = new GridLayoutManager(MainActivity.mThis, 4);
        mQRImageRecycler.setLayoutManager(layoutManager);

        mSuccessBeep = MediaPlayer.create(this.getContext(), R.raw.scan_success);

        // added for supporting touch to scan mode
        rootview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Touching anywhere re-arms decoding; returning false leaves the touch
                    // unconsumed.
                    mBarcodeView.decodeSingle(barcodeCallback);
                    return false;
                }
            }
        );
        return rootview;
    }

    private boolean isVisible = false;

    @Override
    public void setUserVisibleHint(boolean visible) {

        super.setUserVisibleHint(visible);
        // A hint that arrives before the view exists is ignored here, so isVisible keeps its
        // onAttach value.
        if (mBarcodeView != null) {
            isVisible = visible;
            if (visible) {
                // The progress indicator goes up before the task starts and is hidden in the
                // task's onPostExecute.
                showProgress(getActivity(), true);
                new AsyncResume().execute();
            } else {
                showProgress(getActivity(), true);
                new AsyncPause().execute();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // MediaPlayer.create gives null when the sound can't be loaded.
        if (mSuccessBeep != null) {
            mSuccessBeep.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        showProgress(getActivity(), true);
        new AsyncPause().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        showProgress(getActivity(), true);
        new AsyncResume().execute();
    }


    private final BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            Log.d(TAG, "barcodeCallback");

            // Rewinding first lets the beep restart even if the previous one is still playing.
            mSuccessBeep.seekTo(0);
            mSuccessBeep.start();
            // MainActivity.mThis is passed as the activity used for toasts.
            preParseJSON(MainActivity.mThis, getContext(), result.getText());
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == MSG_REPEAT_DECODE) {
                mBarcodeView.decodeSingle(barcodeCallback);
            }
            return false;
        }
    });

    public void preParseJSON(Activity activity, Context context, String decodedResult) {
		
        String magicNumber = Utils.getMagicNumber(decodedResult);
        Log.d(TAG, "magicNumber= " + magicNumber);
        // The encrypted-prefix test comes before the multi-QR test. substring(8) strips the
        // 8-character prefix.
        if (decodedResult.startsWith("PMSQR001")) {
            String encodedResult = decodedResult.substring(8); // 8 means a magic number("PMSQR001")
            Utils.decrypt(context, encodedResult);
        } else if (magicNumber.contains(Utils.MULTI_QR_MAGIC_NUMBER)){
            // The first two characters of the magic number give this part's letter and the last
            // letter. For example, magic "BC" gives currentQRNumber 66 ('B') and totalQRCount 3,
            // so this is part 2 of 3.
            int currentQRNumber = magicNumber.charAt(0);
            char totalQRNumber = magicNumber.charAt(1);
            int totalQRCount = totalQRNumber - 'A' + 1;
            // Rejects a count below 1, a letter before 'A', or a letter past the count ('D' with
            // count 3 gives 3 >= 3). It also rejects text shorter than 16 characters, which could
            // not hold the group id.
            if (totalQRCount < 1 || currentQRNumber < 'A'
                    || currentQRNumber - 'A' >= totalQRCount
                    || decodedResult.length() < 16) {
                Log.e(TAG, "Invalid multi QR code: currentQRNumber= " + currentQRNumber
                        + ", totalQRNumber= " + (int) totalQRNumber);
                return;
            }
            // Characters 8 to 15 identify the set; everything from 16 on is this part's payload.
            String codeId = decodedResult.substring(8, 16);
            String decodeResult = decodedResult.substring(16);
            Log.d(TAG, "currentQRNumber= " + currentQRNumber + "\n"
                    + "totalQRNumber= " + (int) totalQRNumber + "\n"
                    + "totalLength= " + totalQRCount + "\n"
                    + "codeId= " + codeId + "\n"
                    + "decodeResult= " + decodeResult + "\n"
            );
            // With a set in progress, a part is rejected if it has a different group id, a tile
            // count differing from its total, or a letter already scanned; only a part passing all
            // three checks is added.
            if (mMultiQRItemList != null && mMultiQRItemList.size() > 0) {
                Log.d(TAG, "mMultiQRItemList.size()= " + mMultiQRItemList.size());
                if (Utils.isDifferentGroup(codeId, mMultiQRItemList)) {
                    Log.e(TAG,"This QR code is another group.");
                    Utils.showErrorMsgDialog(context, context.getString(R.string.dialog_msg_another_set_qrcode));
                } else if (mMultiQRImageItemList == null
                        || mMultiQRImageItemList.size() != totalQRCount) {
                    Log.e(TAG, "This QR code has a different total number of QR codes.");
                    Utils.showErrorMsgDialog(context, context.getString(R.string.dialog_msg_another_set_qrcode));
                } else if (Utils.isAlreadyScanned(currentQRNumber, mMultiQRItemList)) {
                    Log.e(TAG,"This QR code is already scanned");
                    Toast.makeText(activity,
                            R.string.dialog_msg_already_scanned_qrcode,
                            Toast.LENGTH_SHORT).show();
                } else {
					mMultiQRItemList.add(new MultiQRItem(currentQRNumber, totalQRNumber, codeId, decodeResult));
					// set the image is scanned
					int itemPosition = currentQRNumber - 'A';
					MultiQRImageItem qrImageItem = mMultiQRImageItemList.get(itemPosition);
					qrImageItem.setScanned(true);
					Log.d(TAG, "itemPosition= " + itemPosition + "\n"
							+ "qrImageItem.isScanned()= " + qrImageItem.isScanned() + "\n");
					mMultiQRImageItemList.set(itemPosition, qrImageItem);
					mMultiQRImageAdapter.notifyItemChanged(itemPosition);
                }

            } else {
                // The first part starts a new set. It builds one tile per part, numbered 1 to
                // totalQRCount, and marks only the scanned letter's tile. A set whose total is 1
                // is complete immediately below.
                Log.d(TAG, "create mMultiQRItemList");
                mTotalQRText = context.getString(R.string.the_number_of_qrcode) + " " + totalQRCount;
                mMultiQRItemList = new ArrayList<>();
                mMultiQRItemList.add(new MultiQRItem(currentQRNumber, totalQRNumber, codeId, decodeResult));

                mMultiQRImageItemList = new ArrayList<>();
                int firstScannedQRIndex = currentQRNumber - 'A';
                Log.d(TAG, "firstScannedQRIndex= " + firstScannedQRIndex);
                for (int i = 0; i < totalQRCount; i++) {
                    mMultiQRImageItemList.add(new MultiQRImageItem((i == firstScannedQRIndex), i + 1));
                }

                mMultiQRImageAdapter = new MultiQRImageAdapter(mMultiQRImageItemList);
                mQRImageRecycler.setAdapter(mMultiQRImageAdapter);
                mQRImageRecycler.setVisibility(View.VISIBLE);
            }

            // Runs after every multi-part scan, rejected ones included. Once all parts are held
            // they are sorted by letter, merged and passed on, and the next part starts a new set.
            if (mMultiQRItemList.size() == totalQRCount) {
                Log.d(TAG, "The all multi QR code is scanned successfully");
                // The comparator orders parts by letter code so the payloads merge in A, B, C
                // order.
                Collections.sort(mMultiQRItemList, sortByCurrentQRNumberComparator); // sorts A, B, C, D...
                String mergedDecodedText = Utils.getMergedDecryptionDecodingResult(mMultiQRItemList);
                WorkingSet.get().setupWork(context, mergedDecodedText);
                // Only the parts list is reset; the grid keeps showing the finished set until the
                // next multi-QR scan replaces list, tiles and adapter.
                mMultiQRItemList = null;
            }
        } else {
            // Text without either marker is handed to WorkingSet unchanged.
            WorkingSet.get().setupWork(context, decodedResult);
        }

    }
	
    /**
     * Orders ascending by letter code; equal letters cannot both be present because duplicate
     * parts are rejected before being added.
     */
    private Comparator<MultiQRItem> sortByCurrentQRNumberComparator = new Comparator<MultiQRItem>() {
        @Override
        public int compare(MultiQRItem o1, MultiQRItem o2) {
            if (o1.getCurrentQRNumber() < o2.getCurrentQRNumber()) {
                return -1;
            } else if (o1.getCurrentQRNumber() > o2.getCurrentQRNumber()) {
                return 1;
            }
            return 0;
        }
    };

    public void showProgress(final Activity owner, boolean showProgress) {
        // getActivity returns null once the fragment is detached, in which case the progress call
        // is skipped.
        MainActivity mainActivity = (MainActivity) owner;

        if (mainActivity != null) {
            mainActivity.showProgress(owner, showProgress);
        }
    }

    private ProgressDialog getProgressDialog(Context context) {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setCancelable(false);
        progress.setMessage(context.getString(R.string.scanner_enable_message));
        progress.setCanceledOnTouchOutside(false);
        return progress;
    }

    class AsyncPause extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {

            // The background thread only posts the pause to the UI thread, through the fragment's
            // own handler since the activity may be gone by now. The Boolean result is always null.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mBarcodeView.pauseAndWait();
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // onPostExecute can run before the posted pause has executed, so the indicator may
            // disappear slightly before the camera actually stops.
            showProgress(getActivity(), false);
            super.onPostExecute(success);
        }
    }

    class AsyncResume extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {

            // isVisible is read on the background thread, and the camera is resumed only when the
            // fragment is marked visible.
            if (isVisible) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBarcodeView.resume();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The indicator is hidden even when no resume was posted because the fragment is not
            // visible.
            showProgress(getActivity(), false);
            super.onPostExecute(success);
        }
    }

}
