/*
 * Fetches receipts for the user whose GUID is stored in Prefs, newest StartDateTime first, through
 * two entry points. getReceipts pages through the list and reports on a returned LiveData.
 * getLastReceipt asks for a single receipt and reports through a ReceiptSelectionListener callback
 * instead. Both send the stored token as a cookie, make one attempt with the resource timeout, and
 * pass the request to Network.addRequest.
 */
package app.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.zenvoto.mobile_terminal.activities.fragments.receipt_history.ReceiptSelectionListener;
import com.mtbwahr.mtbtankapp.R;

import app.model.response.Receipt;
import app.model.response.Resource;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.Prefs;
import com.terminal.app.utils.network.Network;

import kotlin.jvm.internal.Ref;

import java.util.List;

public final class ReceiptsRepositoryImpl {

    public LiveData<Resource<List<Receipt>>> getReceipts(Context context, int pageNum, int pageSize) {
        MutableLiveData<Resource<List<Receipt>>> liveData = new MutableLiveData<>();

        // The page number starts at 1, so pageNum 2 with pageSize 20 becomes $top=20&$skip=20. The
        // user filter and the ordering match getLastReceipt, so page 1 begins with the same
        // receipt that getLastReceipt returns.
        final String url = ApiConfig.BASE_URL + "/odata/Receipts?$top=" + pageSize + "&$skip=" + (pageNum - 1) * pageSize + "&$orderby=StartDateTime desc&$filter=UserId eq '" + Prefs.getString(context, "user_guid_key") + "'";

        ReceiptsRequest request = new ReceiptsRequest(context, url, liveData, Request.Method.GET, url,
                new ReceiptsSuccessListener<>(liveData), new ReceiptsErrorListener(liveData));
        request.setRetryPolicy(new DefaultRetryPolicy
                (context.getResources().getInteger(R.integer.default_timeout),
                        0,
                        0.0F));
        Network.Companion.addRequest(context, request);

        return liveData;
    }

    public void getLastReceipt(Context context, ReceiptSelectionListener mListener) {
        // The holder is shared with the success listener, which writes the newest receipt into it
        // before calling the callback.
        final Ref.ObjectRef<Receipt> receiptRef = new Ref.ObjectRef<>();
        // Fixed at one row with no skip, so the result is the newest receipt or an empty list.
        final String url = ApiConfig.BASE_URL + "/odata/Receipts?$top=1&$skip=0&$orderby=StartDateTime desc&$filter=UserId eq '" + Prefs.getString(context, "user_guid_key") + "'";

        LastReceiptRequest request = new LastReceiptRequest(context, url, receiptRef, mListener, Request.Method.GET, url,
                new LastReceiptSuccessListener<>(receiptRef, mListener), new LastReceiptErrorListener(mListener));
        // Same single-attempt policy as the paged call: the timeout comes from the resource, with
        // zero retries and no backoff.
        request.setRetryPolicy(new DefaultRetryPolicy
                (context.getResources().getInteger(R.integer.default_timeout),
                        0,
                        0.0F));
        Network.Companion.addRequest(context, request);
    }
}
