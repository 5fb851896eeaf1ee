/*
 * Loads one page of news for the current mandator through an OData query and returns a LiveData
 * that its listeners fill once the reply arrives.
 */
package app.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.mtbwahr.mtbtankapp.R;

import app.model.response.NewsDto;
import app.model.response.Resource;
import com.zenvoto.mobile_terminal.utils.ApiConfig;
import com.zenvoto.mobile_terminal.utils.Prefs;
import com.terminal.app.utils.network.Network;

import java.util.List;

public final class NewsRepositoryImpl {

    public LiveData<Resource<List<NewsDto>>> getNews(Context context, int pageNum, int pageSize) {
        MutableLiveData<Resource<List<NewsDto>>> liveData = new MutableLiveData<>();
        // Pages are numbered from 1: the skip is (pageNum - 1) * pageSize, so page 3 of size 10
        // gives $top=10&$skip=20. The filter keeps only the News message type for the mandator
        // GUID stored in Prefs, newest StartDate first.
        final String url = ApiConfig.BASE_URL + "/odata/News?$top=" + pageSize + "&$skip=" + (pageNum - 1) * pageSize + "&$filter=(MandatorGuid eq '" + Prefs.getString(context, "mandator_guid_key") + "' and MessageType eq 'News')" + "&$orderBy=StartDate desc";

        NewsRequest request = new NewsRequest(context, url, liveData, Request.Method.GET, url,
                new NewsSuccessListener<>(liveData), new NewsErrorListener(liveData));
        // One attempt with the resource timeout in milliseconds, with no retry and no backoff.
        request.setRetryPolicy(new DefaultRetryPolicy
                (context.getResources().getInteger(R.integer.default_timeout),
                        0,
                        0.0F));
        Network.Companion.addRequest(context, request);

        return liveData;
    }
}
