/*
 * Tests the home screen's rules: ordering under each sort type, search order, and string lists and
 * maps stored in preferences. The sort test writes launch counts and last-use times into two
 * preference files before the home screen starts. It then switches the sort type, waits until the
 * model replaces its app collection, and checks the shown order. The search test locks one app and
 * groups another, then types queries and waits for the grid. The storage tests reopen the same
 * named store after each write, so they check what was persisted rather than one in-memory view.
 */
package com.quadero.tinylauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import app.launcher.AppInfo;
import app.launcher.AppItem;
import app.launcher.Checkable;
import app.launcher.SortType;
import app.widget.Preferences;

import com.google.common.base.Supplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The rules the home screen's jobs rest on: sort orders, search order, stored lists and maps. */
public class ModelRulesTest extends LauncherTestBase {

    /**
     * The stored launch counts and last-use times are keyed by this flattened component string, so
     * these tests only write keys for apps whose main activity is named "<package>.Main".
     */
    private static String idOf(String packageName) {
        return new ComponentName(packageName, packageName + ".Main").toString();
    }

    @Test
    public void eachSortOrdersTheAppsByItsKeys() throws Exception {
        String[] labels = numbered("app ", 30);
        Map<String, long[]> keys = new HashMap<>();
        SharedPreferences freq = RuntimeEnvironment.getApplication().getSharedPreferences("app_freq", 0);
        SharedPreferences last = RuntimeEnvironment.getApplication().getSharedPreferences("app_last_launcher", 0);
        for (int i = 0; i < labels.length; i++) {
            // The key columns are install index, launch count and last-use time. For example, i =
            // 3 gives {3, 21 % 5 = 1, 33 % 4 * 1000 = 1000}. Counts cycle through 0..4 and times
            // through 0..3000, so many apps tie, and the tie-break by install index gets
            // exercised.
            long[] key = {i, (i * 7) % 5, (i * 11) % 4 * 1000L};
            keys.put(labels[i], key);
            freq.edit().putLong(idOf(packageOf(labels[i], i)), key[1]).commit();
            last.edit().putLong(idOf(packageOf(labels[i], i)), key[2]).commit();
        }
        startHomeWith(labels);
        // The install index is taken as the Default order, and it breaks ties for LastUse and
        // Freq.
        Comparator<String> install = Comparator.comparingLong(label -> keys.get(label)[0]);
        Map<SortType, Comparator<String>> orders = new HashMap<>();
        orders.put(SortType.Default, install);
        orders.put(SortType.Name, String.CASE_INSENSITIVE_ORDER);
        // Negating the time puts the most recently used apps first.
        orders.put(SortType.LastUse, Comparator.<String>comparingLong(label -> -keys.get(label)[2]).thenComparing(install));
        orders.put(SortType.Freq, Comparator.<String>comparingLong(label -> -keys.get(label)[1]).thenComparing(install));
        for (SortType type : new SortType[]{SortType.Freq, SortType.LastUse, SortType.Name, SortType.Default}) {
            // The collection is captured before the switch because waitUntil compares identities,
            // so it relies on the model installing a new collection for each sort type.
            Collection<AppInfo> apps = model().getAllApps();
            model().setSortType(type);
            waitUntil(() -> model().getAllApps() != apps);
            List<String> shown = model().getItems().stream().map(Checkable::getLabel).collect(Collectors.toList());
            // The expected order is a sorted copy of what is shown, so only the order is checked,
            // not which apps appear.
            List<String> expected = new ArrayList<>(shown);
            expected.sort(orders.get(type));
            assertEquals(type.name(), expected, shown);
        }
    }

    @Test
    public void searchTriesPrefixThenSubstringTopLevelFirstAndSkipsTheLock() throws Exception {
        singlePage();
        MainActivity activity = startHomeWith(copies(16, "Maps", "Gmail", "Email", "Cinema", "Secret"));
        List<AppInfo> email = new ArrayList<>();
        for (AppInfo app : model().getAllApps()) {
            if (app.getLabel().equals("Email")) {
                email.add(app);
            } else if (app.getLabel().equals("Secret")) {
                // "Secret" is locked so that the final "sec" query can show nothing.
                model().lockApp(app);
            }
        }
        model().createGroup(email, "Letters");
        activity.findViewById(R.id.search).performClick();
        // "Cinema" ends in "ma" and "Email" contains it, yet only Maps may show, so a prefix match
        // shuts out substring matches.
        assertSearch(activity, "ma", "Maps");
        // Apps inside a group come back as app tiles, before substring matches.
        assertSearch(activity, "ema", "Email");
        assertTrue(grid(activity).getItemAtPosition(0) instanceof AppItem);
        // "Email" also contains "mail" but sits in a group, so a top-level substring match is
        // shown ahead of a grouped one.
        assertSearch(activity, "mail", "Gmail");
        // The group itself is found by its name.
        assertSearch(activity, "let", "Letters");
        assertSearch(activity, "sec");
    }

    private static void assertSearch(MainActivity activity, String query, String... labels) {
        ((EditText) activity.findViewById(R.id.searchText)).setText(query);
        // Only labels[0] is used: the grid must be non-empty and every tile must carry that label.
        // With no labels, the grid must be empty.
        waitUntil(() -> {
            String[] shown = gridLabels(activity);
            return labels.length == 0 ? shown.length == 0
                    : shown.length > 0 && Arrays.stream(shown).allMatch(labels[0]::equals);
        });
    }

    private static Preferences prefs() {
        Supplier<Context> context = RuntimeEnvironment::getApplication;
        // The tests below read the same "test" file raw through SharedPreferences to see the
        // stored text.
        return Preferences.getNamed(context, "test");
    }

    @Test
    public void storedStringListKeepsOneEntryPerLine() {
        // The list writes through to storage. Traced: [b], [a,b], [a,b,c], set(2) gives [a,b,d],
        // remove b gives [a,d], stored as "a\nd".
        List<String> list = prefs().getStringList("list");
        list.add("b");
        list.add(0, "a");
        list.add("c");
        list.set(2, "d");
        list.remove("b");
        assertEquals("a\nd", RuntimeEnvironment.getApplication().getSharedPreferences("test", 0).getString("list", null));
        assertEquals(Arrays.asList("a", "d"), new ArrayList<>(prefs().getStringList("list")));
        // Clearing a freshly fetched view empties what later views read.
        prefs().getStringList("list").clear();
        assertTrue(prefs().getStringList("list").isEmpty());
    }

    @Test
    public void storedStringMapKeepsKeyAndValueLines() {
        // put a, putAll b and c, then remove b leaves {a=1, c=3}.
        Map<String, String> map = prefs().getStringMap("map");
        map.put("a", "1");
        Map<String, String> more = new HashMap<>();
        more.put("b", "2");
        more.put("c", "3");
        map.putAll(more);
        map.remove("b");
        Map<String, String> expected = new HashMap<>();
        expected.put("a", "1");
        expected.put("c", "3");
        // It is copied into a HashMap so that entry order does not matter.
        assertEquals(expected, new HashMap<>(prefs().getStringMap("map")));
        prefs().getStringMap("map").clear();
        assertTrue(prefs().getStringMap("map").isEmpty());
        // An empty value keeps its line, even as the last one.
        prefs().getStringMap("cleared").put("a", "");
        assertEquals("", prefs().getStringMap("cleared").get("a"));
        // An odd number of lines is not a map.
        RuntimeEnvironment.getApplication().getSharedPreferences("test", 0).edit().putString("map", "a\n1\nb").commit();
        assertTrue(prefs().getStringMap("map").isEmpty());
    }
}
