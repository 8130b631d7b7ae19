/*
 * Gives items a string id; ID_EXTRACTOR exposes getId as a Guava Function.
 */
package app.widget;

import com.google.common.base.Function;

public interface Identifiable {

    public static Function<Identifiable, String> ID_EXTRACTOR = new Function<Identifiable, String>() {
        @Override
        public String apply(Identifiable identifiable) {
            return identifiable.getId();
        }
    };

    public String getId();

}
