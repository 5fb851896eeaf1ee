/*
 * Holds one receipt that Gson fills from the server's Receipts JSON. The keys StartDateTime and
 * EndDateTime land in the fields receiptStartDate and receiptEndDate, and the key Receipt in the
 * field receipt.
 */
package app.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A receipt as the server's Receipts feed sends it.
 */
public class Receipt implements Serializable {
    /**
     * A primitive long, so an absent key reads as 0.
     */
    @SerializedName("Id")
    private long id;
    @SerializedName("TransactionGuid")
    private String transactionGuid;
    @SerializedName("TransactionFlag")
    private String transactionFlag;
    @SerializedName("StartDateTime")
    private String receiptStartDate;
    @SerializedName("EndDateTime")
    private String receiptEndDate;
    @SerializedName("Receipt")
    private String receipt;

    public long getId() {
        return id;
    }

    public String getTransactionGuid() {
        return transactionGuid;
    }

    public String getTransactionFlag() {
        return transactionFlag;
    }

    public String getReceiptStartDate() {
        return receiptStartDate;
    }

    public String getReceiptEndDate() {
        return receiptEndDate;
    }

    public String getReceipt() {
        return receipt;
    }

    /** The receipt text, as the image renderer reads it. */
    public String getText() {
        // Reads the same field as getReceipt; both return null when the key was absent.
        return receipt;
    }
}
