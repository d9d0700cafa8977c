package jp.velvaro.mdcms.event;

/**
 * Posted on the profile's bus when the need-update flag changes.
 */
public class MDCMSProfileNeedUpdateEvent {
    private final boolean needsUpdate;

    public MDCMSProfileNeedUpdateEvent(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public boolean needsUpdate() {
        return needsUpdate;
    }
}
