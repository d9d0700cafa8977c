/*
 * Relays bookmark and highlight removals through a private EventBus instance, separate from the
 * default bus. Subscribers must register here to receive these events. Each post builds a new
 * event object and delivers it to the handlers registered for that event type.
 */
package jp.velvaro.mdbooks.viewer.model;

import org.greenrobot.eventbus.EventBus;

public class StorageProxy {

    public static class BookmarkRemoveEvent {
        public Bookmark bookmark;
        /**
         * The constructor is package-private, so only this package can create the event;
         * subscribers just read it.
         */
        BookmarkRemoveEvent(Bookmark bookmark) {
            this.bookmark = bookmark;
        }
    }
    public static class HighlightRemoveEvent {
        public String highlightId;
        HighlightRemoveEvent(String id) {
            highlightId = id;
        }
    }

    /**
     * A separate bus, so subscribers registered on EventBus.getDefault() never see these posts.
     */
    private static EventBus eventBus = new EventBus();

    public static void register(Object subscriber) {
        eventBus.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        eventBus.unregister(subscriber);
    }

    public static void postBookmarkRemoved(Bookmark removedBookmark) {
        eventBus.post(new BookmarkRemoveEvent(removedBookmark));
    }

    public static void postHighlightRemoved(String id) {
        eventBus.post(new HighlightRemoveEvent(id));
    }
}
