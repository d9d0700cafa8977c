/*
 * Provides a static logMessage entry point whose body performs no work.
 */
package jp.velvaro.mdviewer.app;

public class FirebaseCrashlyticsManager {
    public static void logMessage(String message) {
    }
}
