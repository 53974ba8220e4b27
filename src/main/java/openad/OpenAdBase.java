package openad;

import ad.BaseAd;

/**
 * An app-open ad that AdManager2 can drop (its loaded ad, ready flag and listener) on destroy.
 */
public abstract class OpenAdBase extends BaseAd {
    public abstract void resetOpenAd();
}
