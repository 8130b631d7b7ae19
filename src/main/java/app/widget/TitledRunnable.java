package app.widget;

public abstract class TitledRunnable implements Runnable {

    public static com.google.common.base.Function<TitledRunnable, String> TITLE_OF = new com.google.common.base.Function<TitledRunnable, String>() {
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
