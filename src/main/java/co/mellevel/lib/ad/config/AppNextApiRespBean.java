package co.mellevel.lib.ad.config;

import java.io.Serializable;
import java.util.List;

/**
 * Body of the AppNext offer api answer: the offered apps, best first.
 */
public class AppNextApiRespBean implements Serializable {
    private List<AppNextApiInnerBean> apps;

    public List<AppNextApiInnerBean> getApps() {
        return apps;
    }
}
