/*
 * Typed access to one SharedPreferences file, which subclasses choose; the two factories choose
 * the default file or a named private file and look it up through the context supplier on every
 * call. Preference reads a key with a type check, falling back to a default. It writes through
 * PutValueEditor, which picks the putter by the value's runtime type. The string list and string
 * map views keep their whole contents in one newline-separated string preference. They load it
 * lazily into a cache and rewrite the full string after each change.
 */
package app.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import logging.Logger;
import com.google.common.collect.Sets;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.collect.ForwardingMap;

public abstract class Preferences {

    /**
     * The context is fetched again for each access, so the supplier must have a context by the
     * first read or write.
     */
    public static Preferences getDefault(final Supplier<Context> contextProvider) {
        return new Preferences() {
            @Override
            public SharedPreferences getSharedPreferences() {
                return PreferenceManager.getDefaultSharedPreferences(contextProvider.get());
            }
        };
    }

    public static Preferences getNamed(final Supplier<Context> contextProvider, final String name) {
        return new Preferences() {
            @Override
            public SharedPreferences getSharedPreferences() {
                return contextProvider.get().getSharedPreferences(name, Context.MODE_PRIVATE);
            }
        };
    }

    /**
     * The five boxed types that PutValueEditor can write.
     */
    public static final Set<? extends Class<?>> SUPPORTED_TYPES = Sets.newHashSet(new Class<?>[]{
            String.class, Long.class, Integer.class, Float.class, Boolean.class});

    public abstract SharedPreferences getSharedPreferences();

    private void applyEdit(Function<SharedPreferences.Editor, Void> edit) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        edit.apply(editor);
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    public <T> Preference<T> getPreference(
            String key, T defaultValue, Class<T> type) {
        return new Preference<>(defaultValue, key, type);
    }

    public Map<String, String> getStringMap(final String key) {
        return new StringMapPreference(getPreference(key, "", String.class));
    }

    public List<String> getStringList(final String key) {
        return new StringListPreference(getPreference(key, "", String.class));
    }

    public class Preference<T> {

        final T defaultValue;
        final String key;
        final Class<T> type;

        public Preference(T defaultValue, String key, Class<T> type) {
            this.defaultValue = defaultValue;
            this.key = key;
            this.type = type;
        }

        public T get() {
            // Reading through getAll with an isInstance check returns the default instead of
            // throwing when the stored value has another type; e.g. a stored Integer read as Long
            // yields defaultValue.
            Object object = getSharedPreferences().getAll().get(key);
            return (object == null || !type.isInstance(object))
                    ? defaultValue : type.cast(object);
        }

        /**
         * A value of a type PutValueEditor does not handle, including null, writes nothing, and
         * the stored value stays as it was.
         */
        public void set(T value) {
            applyEdit(new PutValueEditor(key, value));
        }
    }

    private static class PutValueEditor implements Function<SharedPreferences.Editor, Void> {

        private final String key;
        private final Object value;

        public PutValueEditor(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public Void apply(SharedPreferences.Editor editor) {
            // The instanceof checks dispatch on the value's runtime class, so the Class given to
            // Preference plays no part in writing.
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            }
            return null;
        }
    }

    /**
     * Mutable list of strings backed by one string preference, one entry per line.
     */
    private static class StringListPreference extends AbstractList<String> {

        private final Preference<String> preference;
        /**
         * Loaded once, then kept; later changes to the preference made outside this object are not
         * seen by it.
         */
        private List<String> cache;

        private StringListPreference(Preference<String> preference) {
            this.preference = preference;
        }

        // Stored as one entry per line
        private List<String> getList() {
            if (cache != null) {
                return cache;
            }

            cache = new ArrayList<>();
            String str = preference.get();
            // An empty stored string splits to a single empty entry that is skipped, giving an
            // empty list. Empty entries are always dropped on load, and an entry that contains a
            // newline comes back as several entries.
            for (String entry : str.split("\n")) {
                if (!TextUtils.isEmpty(entry)) {
                    cache.add(entry);
                }
            }
            return cache;
        }

        /**
         * The whole list is rewritten after each change.
         */
        private void save() {
            preference.set(Joiner.on("\n").join(getList()));
        }

        @Override
        public String get(int i) {
            return getList().get(i);
        }

        @Override
        public int size() {
            return getList().size();
        }

        /**
         * AbstractList routes add(element) through this method with n equal to size, so appends
         * are saved too.
         */
        @Override
        public void add(int n, String element) {
            getList().add(n, element);
            save();
        }

        @Override
        public String remove(int n) {
            String removed = getList().remove(n);
            save();
            return removed;
        }

        @Override
        public String set(int n, String element) {
            String removed = getList().set(n, element);
            save();
            return removed;
        }
    }

    /**
     * Map of strings backed by one string preference that alternates key lines and value lines;
     * put, remove, clear and putAll save the whole map after changing it.
     */
    private static class StringMapPreference extends ForwardingMap<String, String> {

        private final Preference<String> preference;
        /**
         * Lazily loaded cache, filled on first access and kept afterwards.
         */
        private Map<String, String> map;

        public StringMapPreference(Preference<String> preference) {
            this.preference = preference;
        }

        @Override
        protected Map<String, String> delegate() {
            return loadMap();
        }

        // Stored as alternating key and value lines
        private Map<String, String> loadMap() {
            if (map == null) {
                map = new HashMap<>();
                String str = preference.get();
                // The limit of -1 keeps trailing empty strings, so an empty last value survives;
                // e.g. "a\n1\nb\n" gives a=1 and b set to an empty string.
                String[] elements = str.split("\n", -1);
                // An odd count cannot pair up, so nothing is loaded; an empty stored string splits
                // into one element and also starts an empty map.
                if ((elements.length % 2) == 0) {
                    for (int i = 0; i < elements.length; i += 2) {
                        map.put(elements[i], elements[i + 1]);
                    }
                } else {
                    Logger.log("Invalid size: " + elements.length);
                }
            }
            return map;
        }

        /**
         * Keys and values must not contain newlines, or the pairs shift on the next load.
         */
        private void save() {
            StringBuilder builder = new StringBuilder();
            for (Entry<String, String> entry : loadMap().entrySet()) {
                // The separator goes only between pairs, so an empty map saves as an empty string.
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(entry.getKey()).append("\n").append(entry.getValue());
            }
            preference.set(builder.toString());
        }

        @Override
        public void clear() {
            super.clear();
            save();
        }

        @Override
        public String put(String key, String value) {
            String retVal = super.put(key, value);
            save();
            return retVal;
        }

        @Override
        public String remove(Object key) {
            String retVal = super.remove(key);
            save();
            return retVal;
        }

        @Override
        public void putAll(Map<? extends String, ? extends String> map) {
            super.putAll(map);
            save();
        }
    }

}
