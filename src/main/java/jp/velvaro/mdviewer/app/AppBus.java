/*
 * Holds one process-wide EventBus, a separate instance from EventBus.getDefault(), and exposes
 * static post, register and unregister calls on it.
 */
package jp.velvaro.mdviewer.app;

import org.greenrobot.eventbus.EventBus;

public class AppBus {
	private AppBus() {
	}

	private static final EventBus eventBus = new EventBus();

	public static EventBus getEventBus() {
		return eventBus;
	}

	public static void postEvent(Object event) {
		eventBus.post(event);
	}

	public static void registerSubscriber(Object subscriber) {
		eventBus.register(subscriber);
	}

	public static void unregisterSubscriber(Object subscriber) {
		eventBus.unregister(subscriber);
	}

}
