package app.widget;

public abstract class TitledRunnable implements Runnable {

    public static p.e_2<TitledRunnable, String> TITLE_OF = new p.e_2<TitledRunnable, String>() {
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
