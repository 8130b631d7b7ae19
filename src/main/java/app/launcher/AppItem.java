/*
 * A checkable list row that wraps one AppInfo and takes its label and id from it, so a row shares
 * its identity with its app.
 */
package app.launcher;

import com.google.common.base.Function;

public class AppItem extends CheckableItem {

    /**
     * Guava function that unwraps rows back to their apps.
     */
    public static final Function<AppItem, AppInfo> APP_EXTRACTOR
            = new Function<AppItem, AppInfo>() {
        @Override
        public AppInfo apply(AppItem object) {
            return object.getApp();
        }
    };

    private final AppInfo app;

    public AppItem(AppInfo app, boolean checked) {
        super(checked);
        this.app = app;
    }

    @Override
    public String getLabel() {
        return app.getLabel();
    }

    public AppInfo getApp() {
        return app;
    }

    @Override
    public String getId() {
        return app.getId();
    }
}
