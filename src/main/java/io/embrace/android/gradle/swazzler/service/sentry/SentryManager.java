package io.embrace.android.gradle.swazzler.service.sentry;

import io.embrace.android.gradle.swazzler.Context;
import io.sentry.Sentry;

/** Sends failures to the configured Sentry DSN, or to SENTRY_DSN where it is set. */
public final class SentryManager {

    private static SentryManager instance;

    private SentryManager(Context context) {
        Sentry.init(options -> {
            options.setDsn(context.getSwazzlerConfiguration().getSentryDsn());
            options.setEnableExternalConfiguration(true);
        });
    }

    public static synchronized SentryManager getInstance(Context context) {
        if (instance == null) {
            instance = new SentryManager(context);
        }
        return instance;
    }

    public void sendException(Exception exception) {
        Sentry.captureException(exception);
        Sentry.flush(5000);
    }
}
