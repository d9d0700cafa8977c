package jp.velvaro.mdbooks.viewer.time;

import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

/**
 * Counts reading time down, a second a tick, while running. It posts itself on its bus on each
 * tick and when it stops.
 */
public class TimeConsumer {
    private static final EventBus eventBus = new EventBus();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            time--;
            eventBus.post(TimeConsumer.this);
            handler.postDelayed(this, 1000);
        }
    };
    private int time;
    private boolean running;

    /**
     * @param time the reading time left, in seconds
     */
    public TimeConsumer(int time) {
        this.time = time;
    }

    public static EventBus getEventBus() {
        return eventBus;
    }

    public static EventBus getInstance() {
        return eventBus;
    }

    /** The seconds left; below zero once exceeded. */
    public int getTime() {
        return time;
    }

    public long getRemainingTime() {
        return time;
    }

    /** The seconds to show: those left, or those read past the limit. */
    public int getSeconds() {
        return Math.abs(time);
    }

    public boolean isExceeded() {
        return time < 0;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(tick, 1000);
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        handler.removeCallbacks(tick);
        eventBus.post(this);
    }
}
