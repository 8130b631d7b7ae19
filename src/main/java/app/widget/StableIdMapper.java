package app.widget;

import java.util.HashMap;
import java.util.Map;

public class StableIdMapper {

    public static final StableIdMapper INSTANCE = new StableIdMapper();

    private final Map<String, Integer> ids = new HashMap<>();
    private final p.e_2<String, Long> idFunction = new p.e_2<String, Long>() {
        @Override
        public Long apply(String id) {
            return idOf(id);
        }
    };

    public p.e_2<String, Long> getIdFunction() {
        return idFunction;
    }

    public long idOf(String itemId) {
        Integer id = ids.get(itemId);
        if (id == null) {
            id = ids.size();
            ids.put(itemId, id);
        }
        return id;
    }

}
