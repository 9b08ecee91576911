/*
 * Holds the display state of one cell in the multi-QR progress list: whether that code has been
 * scanned and its sequence number. MultiQRImageAdapter reads both when it binds a cell.
 */
package device.apps.scan2set.util.multiqr;

public class MultiQRImageItem {
    private boolean isScanned;
    private int currentQRNumber;

    public MultiQRImageItem() {}

    public MultiQRImageItem(boolean isScanned, int currentQRNumber) {
        this.isScanned = isScanned;
        this.currentQRNumber = currentQRNumber;
    }

    public boolean isScanned() {
        return isScanned;
    }

    public void setScanned(boolean scanned) {
        isScanned = scanned;
    }

    public int getCurrentQRNumber() {
        return currentQRNumber;
    }

    public void setCurrentQRNumber(int currentQRNumber) {
        this.currentQRNumber = currentQRNumber;
    }
}
