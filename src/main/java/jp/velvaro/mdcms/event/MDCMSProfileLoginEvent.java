package jp.velvaro.mdcms.event;

import jp.velvaro.mdcms.MDCMSProfile;

/**
 * Posted on the profile's bus when the logged-in account changes, logout included.
 */
public class MDCMSProfileLoginEvent {
    private final MDCMSProfile user;

    public MDCMSProfileLoginEvent(MDCMSProfile user) {
        this.user = user;
    }

    public MDCMSProfile getUser() {
        return user;
    }
}
