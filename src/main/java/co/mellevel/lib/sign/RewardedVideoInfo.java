/*
 * Holds a reward count and a reward time that can be passed between Android components as a
 * Parcelable.
 */
package co.mellevel.lib.sign;

import android.os.Parcel;
import android.os.Parcelable;

public class RewardedVideoInfo implements Parcelable {
    private int rewardCount;
    private int rewardTime;

    /**
     * Reads the fields in the order writeToParcel writes them, count then time; changing one order
     * without the other would swap the values.
     */
    protected RewardedVideoInfo(Parcel in) {
        rewardCount = in.readInt();
        rewardTime = in.readInt();
    }

    public RewardedVideoInfo() {
    }

    /**
     * Parcelable requires this static creator; it rebuilds instances through the protected Parcel
     * constructor.
     */
    public static final Creator<RewardedVideoInfo> CREATOR = new Creator<RewardedVideoInfo>() {
        @Override
        public RewardedVideoInfo createFromParcel(Parcel in) {
            return new RewardedVideoInfo(in);
        }

        @Override
        public RewardedVideoInfo[] newArray(int size) {
            return new RewardedVideoInfo[size];
        }
    };

    public void setRewardCount(int rewardCount) {
        this.rewardCount = rewardCount;
    }

    public void setRewardTime(int rewardTime) {
        this.rewardTime = rewardTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rewardCount);
        dest.writeInt(rewardTime);
    }

}
