/*
 * Reports which payment type a session used and whether it succeeded, read by Gson from the
 * PaymentType and Success keys. It compares and hashes on both fields.
 */
package app.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public final class SessionPaymentResponse implements Serializable {
    @SerializedName("PaymentType")
    private final String paymentType;
    @SerializedName("Success")
    private final boolean success;

    /**
     * Gson uses this default of null type and false success, then overwrites the fields that are
     * present in the JSON.
     */
    public SessionPaymentResponse() {
        this(null, false);
    }

    public SessionPaymentResponse(String paymentType, boolean success) {
        this.paymentType = paymentType;
        this.success = success;
    }

    public final String getPaymentType() {
        return paymentType;
    }

    public final boolean getSuccess() {
        return success;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SessionPaymentResponse)) {
            return false;
        }
        SessionPaymentResponse other = (SessionPaymentResponse) o;
        // The boolean is compared with == because it is a primitive, while the type string goes
        // through the null-tolerant Objects.equals.
        return Objects.equals(paymentType, other.paymentType) && success == other.success;
    }

    @Override
    public int hashCode() {
        // The hash is paymentType hash times 31 plus 1 for success, or plus 0 otherwise; a null
        // type with success true gives 1.
        int result = (paymentType != null ? paymentType.hashCode() : 0) * 31;
        return result + (success ? 1 : 0);
    }

    @Override
    public String toString() {
        return "SessionPaymentResponse(paymentType=" + paymentType + ", success=" + success + ")";
    }
}
