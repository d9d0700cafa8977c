package jp.velvaro.mdviewer.app;

import android.content.Intent;

/**
 * A dialog's result posted on AppBus when the dialog has no target fragment.
 */
public class ActivityResultEvent {
    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    public ActivityResultEvent(int requestCode, int resultCode) {
        this(requestCode, resultCode, null);
    }

    public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
