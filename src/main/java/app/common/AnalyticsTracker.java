/*
 * Singleton analytics front that starts disabled: until enable() is called, every track method
 * does nothing. After that, pages and events are written as info log lines and exceptions as error
 * lines with their stack trace. enable() returns the instance so it can be chained, and
 * trackAppStart is trackPage with "/start".
 */
package app.common;

import android.content.Context;

/**
 * The app's analytics wrapper. No analytics service is reached: what is tracked goes to the log.
 */
public final class AnalyticsTracker {

    private static final String TAG = AnalyticsTracker.class.getName();

    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private boolean enabled;

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public AnalyticsTracker enable() {
        enabled = true;
        return this;
    }

    public void trackAppStart(Context context) {
        trackPage(context, "/start");
    }

    public void trackPage(Context context, String page) {
        if (enabled) {
            AppLog.info(TAG, "page " + page);
        }
    }

    public void trackEvent(Context context, String category, String action, String label, int value) {
        if (enabled) {
            // For example, category "ui", action "tap", label "menu" and value 3 log as "event
            // ui/tap/menu=3".
            AppLog.info(TAG, String.format("event %s/%s/%s=%s", category, action, label, value));
        }
    }

    public void trackException(Context context, Throwable throwable, String description) {
        if (enabled) {
            AppLog.errorWithCause(TAG, "exception " + description, throwable);
        }
    }
}
