/*
 * Plain holder for one linked third-party account: bind count, platform type, social uid, task id
 * and account string, with getters, setters and a toString for logging. AccountStore fills it from
 * its key-value store and saves it back there.
 */
package account;

public class ThirdAccount {
    private int boundCount;
    private int type;
    private String socialUid;
    private String taskId;
    private String account;

    public int getBoundCount() {
        return boundCount;
    }

    public String getSocialUid() {
        return socialUid;
    }

    public String getTaskId() {
        return taskId;
    }

    public int getType() {
        return type;
    }

    public String getAccount() {
        return account;
    }

    public void setBoundCount(int boundCount) {
        this.boundCount = boundCount;
    }

    public void setSocialUid(String socialUid) {
        this.socialUid = socialUid;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Puts each field on its own line and quotes the strings, so a null field prints as 'null'.
     */
    @Override
    public String toString() {
        return "ThirdAccount{" +
                "\nboundCount=" + boundCount +
                ",\ntype=" + type +
                ",\nSocialUid='" + socialUid + '\'' +
                ",\ntaskId='" + taskId + '\'' +
                ",\naccount='" + account + '\'' +
                '}';
    }
}
