/*
 * Produces Google Mobile Ads query info for a Unity ad format. Each request builds a fresh
 * AdRequest from the injected factory, wraps the adapter and listener in a QueryInfoDispatcher
 * behind a QueryInfoCallback, and starts QueryInfo.generate; the result arrives later through that
 * callback rather than as a return value.
 */
package app.queryinfo;

import app.signal.BaseQueryInfoGenerator;
import app.signal.QueryCollectionListener;
import app.signal.QueryInfoDispatcher;
import app.signal.QueryInfoSource;

import app.adrequest.AdRequestFactory;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.scarads.UnityAdFormat;

public class QueryInfoGenerator extends BaseQueryInfoGenerator implements QueryInfoSource {

    private AdRequestFactory requestFactory;

    public QueryInfoGenerator(AdRequestFactory factory) {
        requestFactory = factory;
    }

    @Override
    public void generateQuery(Context ctx, UnityAdFormat format, com.unity3d.scar.adapter.common.a_2 adapter, QueryCollectionListener listener) {
        // Resolves the unit id with the inherited getUnitId, then takes the same path as a caller
        // that already knows the unit id.
        generateQueryForFormat(ctx, getUnitId(format), format, adapter, listener);
    }

    @Override
    public void generateQueryForFormat(Context ctx, String unitId, UnityAdFormat format, com.unity3d.scar.adapter.common.a_2 adapter, QueryCollectionListener listener) {
        AdRequest request = requestFactory.buildAdRequest();
        QueryInfoCallback c = new QueryInfoCallback(unitId, new QueryInfoDispatcher(adapter, listener));
        QueryInfo.generate(ctx, toAdFormat(format), request, c);
    }

    /**
     * Only BANNER and REWARDED get their own formats; INTERSTITIAL and any other enum value fall
     * through to INTERSTITIAL.
     */
    public AdFormat toAdFormat(UnityAdFormat format) {
        switch (format) {
            case BANNER :
                return AdFormat.BANNER;
            case REWARDED :
                return AdFormat.REWARDED;
            case INTERSTITIAL :
            default :
                return AdFormat.INTERSTITIAL;
        }
    }
}
