/*
 * Adapts the Google Mobile Ads query-generation callback to a QueryInfoListener, passing failures
 * straight through and adding the stored ad unit id to successes.
 */
package app.queryinfo;

import app.signal.QueryInfoListener;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

public class QueryInfoCallback extends QueryInfoGenerationCallback {
    private QueryInfoListener listener;
    private String adUnitId;

    public QueryInfoCallback(String unitId, QueryInfoListener l) {
        adUnitId = unitId;
        listener = l;
    }

    @Override
    public void onFailure(String error) {
        listener.onFailure(error);
    }

    @Override
    public void onSuccess(QueryInfo queryInfo) {
        // The listener gets the unit id captured at construction, the query string, and the whole
        // QueryInfo object.
        listener.onSuccess(adUnitId, queryInfo.getQuery(), queryInfo);
    }
}
