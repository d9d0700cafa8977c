/*
 * Handles messages on the main looper, diverting them into a list while paused and replaying them
 * in arrival order on resume. Subclasses put their work in processMessage, which handleMessage
 * wraps.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A handler that holds its messages while paused and handles them in order once resumed.
 */
public abstract class PauseHandler extends Handler {
    private final List<Message> queue = new ArrayList<>();
    private boolean paused;

    protected PauseHandler() {
        super(Looper.getMainLooper());
    }

    public void resume() {
        paused = false;
        // Rechecking paused lets processMessage pause again mid-replay; the rest stay queued for
        // the next resume.
        while (!paused && !queue.isEmpty()) {
            processMessage(queue.remove(0));
        }
    }

    public void pause() {
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public final void handleMessage(Message message) {
        if (paused) {
            Message copy = Message.obtain();
            // The looper recycles a message once handleMessage returns, so a queued message must
            // be a copy.
            copy.copyFrom(message);
            queue.add(copy);
        } else {
            processMessage(message);
        }
    }

    protected abstract void processMessage(Message message);
}
