package app.widget;

public interface Identifiable {

    public static com.google.common.base.Function<Identifiable, String> ID_EXTRACTOR = new com.google.common.base.Function<Identifiable, String>() {
        @Override
        public String apply(Identifiable identifiable) {
            return identifiable.getId();
        }
    };

    public String getId();

}
