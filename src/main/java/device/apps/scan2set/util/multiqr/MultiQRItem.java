/*
 * Carries one decoded part of a multi-part QR set: its position, the total count, a code
 * identifier and the payload as read from the code. The constructor does not set the decrypted
 * payload, so it stays null until setDecryptedDecodeResult is called, and readers must handle that
 * case.
 */
package device.apps.scan2set.util.multiqr;

public class MultiQRItem {
    private int currentQRNumber;
    private int totalQRNumber;
    private String codeId;
    private String encryptedDecodeResult;
    private String decryptedDecodeResult;

    public MultiQRItem() {}

    /**
     * Takes only the encrypted payload; the decrypted form is filled in later through its setter.
     */
    public MultiQRItem(int currentQRNumber, int totalQRNumber, String codeId, String encryptedDecodeResult) {
        this.currentQRNumber = currentQRNumber;
        this.totalQRNumber = totalQRNumber;
        this.codeId = codeId;
        this.encryptedDecodeResult = encryptedDecodeResult;
    }

    public int getCurrentQRNumber() {
        return currentQRNumber;
    }

    public void setCurrentQRNumber(int currentQRNumber) {
        this.currentQRNumber = currentQRNumber;
    }

    public int getTotalQRNumber() {
        return totalQRNumber;
    }

    public void setTotalQRNumber(int totalQRNumber) {
        this.totalQRNumber = totalQRNumber;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getEncryptedDecodeResult() {
        return encryptedDecodeResult;
    }

    public void setEncryptedDecodeResult(String encryptedDecodeResult) {
        this.encryptedDecodeResult = encryptedDecodeResult;
    }

    public String getDecryptedDecodeResult() {
        return decryptedDecodeResult;
    }

    public void setDecryptedDecodeResult(String decryptedDecodeResult) {
        this.decryptedDecodeResult = decryptedDecodeResult;
    }
}
