package app.widget;

public interface Identifiable {

    public static p.e_2<Identifiable, String> ID_EXTRACTOR = new p.e_2<Identifiable, String>() {
        @Override
        public String apply(Identifiable identifiable) {
            return identifiable.getId();
        }
    };

    public String getId();

}
