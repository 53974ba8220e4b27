package co.mellevel.lib.sign;

/**
 * The user's sign-in rewards as stored in the sign_data store: bonus balance and the rewarded
 * video counts.
 */
public class SignInfo {
    private int bonusBalance;
    public RewardedVideoInfo rewardedVideoInfo;

    public void setBonusBalance(int bonusBalance) {
        this.bonusBalance = bonusBalance;
    }
}
