/*
 * Holds the decoded AliveModel and the package time in milliseconds; ConfigDecoder marks every
 * config it returns as valid.
 */
package app.dnsconfig;

import co.mellevel.lib.serverguard.AliveModel;

public class DecodedConfig {
    private AliveModel model;
    private long time;
    private boolean valid = false;

    public AliveModel getModel() {
        return model;
    }

    public long getTime() {
        return time;
    }

    public void setModel(AliveModel model) {
        this.model = model;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
