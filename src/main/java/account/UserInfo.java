package account;

/**
 * The activated user, kept in user.dat as Gson JSON. VIP comes from the attached VipInfo.
 */
public class UserInfo {
    public String token;
    public int userId;
    public String activatedAt;
    public int activatedHours;
    /**
     * Reinstall state and hours since the reinstall (0 when not a reinstall).
     */
    public int reinstallStatus;
    public int reinstallHours;
    private VipInfo vipInfo;

    public VipInfo getVipInfo() {
        return vipInfo;
    }

    public void setVipInfo(VipInfo vipInfo) {
        this.vipInfo = vipInfo;
    }

    /**
     * VIP only while the attached VipInfo has not expired; no VipInfo means free.
     */
    public boolean isVip() {
        return vipInfo != null && vipInfo.isVip();
    }
}
