package app.remote.log;

import android.content.Context;

/**
 * The context that RemoteServiceClient.initLog sets up file logging with.
 */
public class LogContext {
    public static Context context;
}
