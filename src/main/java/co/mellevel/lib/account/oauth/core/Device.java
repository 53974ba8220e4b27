package co.mellevel.lib.account.oauth.core;

/**
 * One device bound to the account, as listed when the device limit is reached.
 */
public class Device {
    public int userId;
    public int appType;
    public String deviceName;
    public String deviceModel;
}
