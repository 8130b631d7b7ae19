/*
 * Process-wide holder that hands out a Context, and that also serves as a Guava Supplier for code
 * such as Preferences. The first application context it receives is kept for good. Until then, a
 * context given without an application context is held only weakly. get returns null when nothing
 * has been set or the weak reference was cleared.
 */
package app.widget;

import android.content.Context;

import java.lang.ref.WeakReference;

import com.google.common.base.Supplier;

public class ContextProvider implements Supplier<Context> {

    private static final ContextProvider INSTANCE = new ContextProvider();
    private Context appContext;
    private WeakReference<Context> weakContext;

    private ContextProvider() {
    }

    public static ContextProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public Context get() {
        return getContext();
    }

    public Context getContext() {
        if (appContext != null) {
            return appContext;
        }
        // Used only while no application context has been captured.
        return weakContext == null ? null : weakContext.get();
    }

    public void setContext(Context context) {
        if (context == null) {
            return;
        }
        // Once an application context is held, later calls are ignored, so the first one wins.
        if (appContext != null) {
            return;
        }

        // An application context lives as long as the process, so it can be held strongly; the
        // weak fallback is dropped once one is found.
        Context newAppContext = context.getApplicationContext();
        if (newAppContext != null) {
            this.appContext = newAppContext;
            weakContext = null;
        } else if (weakContext == null || weakContext.get() != context) {
            // Without an application context, hold the given one weakly
            weakContext = new WeakReference<>(context);
        }
    }

}
