package co.mellevel.lib.vip.control;

public interface SubsViewCloseListener {
    /**
     * Lifecycle states reported through onSubsStateChanged.
     */
    enum  SubsState {NON, SHOW, LAUNCHING, VERIFYING, SUCCESS, FAIL, CANCEL};

    void onSubsStateChanged(SubsState state);
}
