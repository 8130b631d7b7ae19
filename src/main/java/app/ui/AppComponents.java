/*
 * Lazily created, process-wide holder for three components that share one ContextProvider. The
 * preferences store is built first, because the launcher model and the icon loader each take it.
 */
package app.ui;

import android.content.Context;

import com.quadero.tinylauncher.IconLoader;

import app.launcher.LauncherModel;
import app.launcher.LauncherPrefs;
import app.widget.ContextProvider;

public class AppComponents {

    private final IconLoader iconLoader;
    private final LauncherModel repository;
    private final LauncherPrefs store;

    /**
     * Declared volatile so that the double-checked creation in getInstance hands a fully built
     * object to other threads.
     */
    private static volatile AppComponents instance;

    private AppComponents() {
        ContextProvider contextProvider = ContextProvider.getInstance();
        store = new LauncherPrefs(contextProvider);
        repository = new LauncherModel(contextProvider, store);
        iconLoader = new IconLoader(contextProvider, store);
    }

    public static AppComponents getInstance(Context context) {
        // The provider's context is set on every call, both before and after the instance exists,
        // not only on first creation.
        ContextProvider.getInstance().setContext(context);
        if (instance == null) {
            synchronized (AppComponents.class) {
                if (instance == null) {
                    instance = new AppComponents();
                }
            }
        }
        return instance;
    }

    public IconLoader getIconLoader() {
        return iconLoader;
    }

    public LauncherModel getApps() {
        return repository;
    }

    public LauncherPrefs getStore() {
        return store;
    }

}
