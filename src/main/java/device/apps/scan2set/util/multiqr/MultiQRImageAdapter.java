/*
 * Binds a list of MultiQRImageItem entries into a RecyclerView, with one cell per entry built from
 * the multiqr_item_view layout. Each cell shows exactly one of two images, chosen by the entry's
 * scanned flag, plus the entry's number as text. The adapter keeps the caller's list by reference,
 * so changes to that list appear once the RecyclerView is notified.
 */
package device.apps.scan2set.util.multiqr;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import device.apps.scan2set.R;

import java.util.ArrayList;

public class MultiQRImageAdapter extends RecyclerView.Adapter<MultiQRImageAdapter.ViewHolder>{
    /**
     * Shared with the caller, not copied. getItemCount and onBindViewHolder read it directly, so
     * it has to be set through the list constructor before the adapter is attached.
     */
    private ArrayList<MultiQRImageItem> multiQRImageItemList = null;
    private LayoutInflater layoutInflater;

    public MultiQRImageAdapter() {}

    public MultiQRImageAdapter(ArrayList<MultiQRImageItem> multiQRImageItemList) {
        super();
        this.multiQRImageItemList = multiQRImageItemList;
    }

    @Override
    public MultiQRImageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        layoutInflater = LayoutInflater.from(parent.getContext());
        View v = layoutInflater.inflate(R.layout.multiqr_item_view, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MultiQRImageAdapter.ViewHolder holder, int position) {
        MultiQRImageItem multiQRImage = multiQRImageItemList.get(position);
        boolean isScanned = multiQRImage.isScanned();
        // The two images are toggled as a pair so a recycled cell never keeps its previous item's
        // state. For example, a scanned entry shows scannedMultiQR and hides noScannedMultiQR.
        holder.scannedMultiQR.setVisibility(isScanned ? View.VISIBLE : View.GONE);
        holder.noScannedMultiQR.setVisibility(isScanned ?  View.GONE : View.VISIBLE);
        // String.valueOf is required here, because passing the int straight to setText would treat
        // it as a string resource id.
        holder.currentQRNumber.setText(String.valueOf(multiQRImage.getCurrentQRNumber()));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return multiQRImageItemList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView scannedMultiQR;
        ImageView noScannedMultiQR;
        TextView currentQRNumber;

        public ViewHolder(View view) {
            super(view);
            scannedMultiQR = (ImageView) view.findViewById(R.id.scannedMultiQR);
            noScannedMultiQR = (ImageView) view.findViewById(R.id.noScannedMultiQR);
            currentQRNumber = (TextView) view.findViewById(R.id.currentQRNumber);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        free();
        super.finalize();
    }

    /**
     * Clears the list in place, which also empties the caller's list because it is the same
     * object, then drops both references.
     */
    private void free() {
        if(multiQRImageItemList != null) {
            multiQRImageItemList.clear();
            multiQRImageItemList = null;
        }
        layoutInflater = null;
    }
}
