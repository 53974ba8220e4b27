package co.mellevel.lib.vip.control;

public interface SubsViewCloseListener {
    /**
     * Lifecycle states reported through onClose.
     */
    enum  SubsState {NON, SHOW, LAUNCHING, VERIFYING, SUCCESS, FAIL, CANCEL};

    void onClose(SubsState state);
}
