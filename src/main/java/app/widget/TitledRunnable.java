/*
 * Runnable with a fixed title, for menus; TITLE_OF gives the labels that showMenu lists.
 */
package app.widget;

import com.google.common.base.Function;

public abstract class TitledRunnable implements Runnable {

    public static Function<TitledRunnable, String> TITLE_OF = new Function<TitledRunnable, String>() {
        @Override
        public String apply(TitledRunnable runnable) {
            return runnable.title;
        }
    };

    public final String title;

    public TitledRunnable(String title) {
        this.title = title;
    }

}
