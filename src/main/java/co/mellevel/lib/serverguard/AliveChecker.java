/*
 * Base of a chain of checkers that each pick a candidate, build a fetch url from it and start a
 * fetch, handing control to their parent when they have nothing left to try. dispatch asks
 * nextCandidate and then buildUrl; a null from either passes the same url to the parent, and the
 * chain's root reports onAllFailed. Fetch results come back through the FetchCallback methods and
 * are forwarded to the shared Listener, which setListener and clearListener push up the whole
 * chain. Each checker may take limit candidates per round; consume counts them and reset zeroes
 * the counts along the chain.
 */
package co.mellevel.lib.serverguard;

import app.fetch.FetchCallback;
import app.fetch.FetchTaskFactory;

import java.util.ArrayList;
import java.util.List;

public abstract class AliveChecker implements FetchCallback {
    private final AliveChecker parent;
    private Listener listener;
    private final int type;
    /**
     * Read by subclasses as strings; setCandidates replaces the whole content.
     */
    final List candidates = new ArrayList();
    /**
     * Candidates this checker may take per round; setLimit ignores values below 1, so it stays at
     * least 1.
     */
    private int limit = 1;
    private int count = 0;

    AliveChecker(int type, AliveChecker parent) {
        this.type = type;
        this.parent = parent;
    }

    private Listener getListener() {
        return this.listener;
    }

    void setListener(Listener listener) {
        this.listener = listener;
        if(parent != null) parent.setListener(listener);
    }

    void clearListener() {
        this.listener = null;
        if(this.parent != null) this.parent.clearListener();
    }

    public boolean allowsRetry() {
        return true;
    }

    public int getType() {
        return type;
    }

    @Override
    public void onSuccess(String url, byte[] receiveContent) {
        if (getListener() != null) {
            getListener().onRemoteData(this, url, receiveContent);
        }
    }

    @Override
    public void onError(String url, int errorCode) {
        if (getListener() != null) {
            getListener().onRequestResult(this, url, errorCode);
        }
    }

    boolean hasQuota() {
        return count < limit;
    }

    void consume() {
        count++;
    }

    /**
     * With no listener every ip counts as blocked, so a detached checker picks no candidates.
     */
    boolean isIpBlocked(String ip) {
        if (getListener() != null) {
            return getListener().isIpBlocked(ip);
        } else {
            return true;
        }
    }

    boolean isUrlBlocked(String url) {
        if (getListener() != null) {
            return getListener().isUrlBlocked(url);
        } else {
            return true;
        }
    }

    void setLimit(int limit) {
        if(limit > 0) this.limit = limit;
    }

    void setCandidates(List list) {
        candidates.clear();
        candidates.addAll(list);
    }

    /**
     * On fallback the url argument goes to the parent unchanged, so a child's failed target
     * reaches the next checker's buildUrl.
     */
    void dispatch(FetchTaskFactory dispatcher, String url) {
        String model = nextCandidate();

        if (model == null) {
            if (parent != null) {
                parent.dispatch(dispatcher, url);
            } else {
                if (getListener() != null) {
                    getListener().onAllFailed();
                }
            }
            return;
        }

        String fetchUrl = buildUrl(model, url);
        if (fetchUrl == null) {
            if (parent != null) {
                parent.dispatch(dispatcher, url);
            } else {
                if (getListener() != null) {
                    getListener().onAllFailed();
                }
            }
            return;
        }

        if (getListener() != null) {
            getListener().onFetchStart(this, fetchUrl);
        }
        dispatcher.createFetcher(getType(), fetchUrl, this).start();
    }

    /**
     * Zeroes the quota of this checker and each ancestor; without it hasQuota stays false after
     * the first round.
     */
    void reset() {
        count = 0;
        if (parent != null) {
            parent.reset();
        }
    }

    protected abstract String nextCandidate();

    protected abstract String buildUrl(String baseUrl, String arg);

    interface Listener {

        boolean isIpBlocked(String ip);

        boolean isUrlBlocked(String model);

        void onFetchStart(AliveChecker checker, String url);

        void onRemoteData(AliveChecker checker, String url, byte[] data);

        void onRequestResult(AliveChecker checker, String url, int code);

        void onAllFailed();
    }
}
