/*
 * Gives string item ids stable long ids numbered in first-seen order, for adapters that need long
 * ids. Entries are never removed, so an id keeps its number for the object's lifetime.
 */
package app.widget;

import java.util.HashMap;
import java.util.Map;

import com.google.common.base.Function;

public class StableIdMapper {

    public static final StableIdMapper INSTANCE = new StableIdMapper();

    private final Map<String, Integer> ids = new HashMap<>();
    private final Function<String, Long> idFunction = new Function<String, Long>() {
        @Override
        public Long apply(String id) {
            return idOf(id);
        }
    };

    public Function<String, Long> getIdFunction() {
        return idFunction;
    }

    public long idOf(String itemId) {
        Integer id = ids.get(itemId);
        if (id == null) {
            // The next number is the current map size; e.g. "a" gets 0, "b" gets 1, and "a" again
            // returns 0.
            id = ids.size();
            ids.put(itemId, id);
        }
        return id;
    }

}
