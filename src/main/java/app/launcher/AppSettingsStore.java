/*
 * Keeps the launcher's global and per-app settings in several named preference stores and hands
 * them out as preference handles. Group definitions are stored as a single JSON array string. That
 * string is parsed lazily into one in-memory map, which all later reads and writes share. Callers
 * change groups only through modifyGroups, which edits that cached map and then writes the whole
 * map back as JSON. Per-app values are looked up by app id in their own stores: launch count, last
 * launch time, hidden flag and group id. Each defaults to zero, false or empty.
 */
package app.launcher;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.widget.Action;
import app.widget.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.common.base.Supplier;

public class AppSettingsStore {

    private final Preferences.Preference<String> sortBy;
    private final Preferences.Preference<String> groups;
    private final Preferences.Preference<Boolean> showHidden;
    private final Preferences.Preference<Boolean> firstUse;
    private final List<String> dockItems;
    private final Preferences freq;
    private final Preferences hidden;
    private final Preferences groupId;
    private final Preferences lastLaunch;
    /**
     * Null until the first loadGroups call. After that it is the single map that modifyGroups
     * edits and saveGroups serializes.
     */
    private Map<String, AppGroupData> groupCache = null;

    AppSettingsStore(Supplier<Context> contextProvider) {
        Preferences persist = Preferences.getNamed(contextProvider, "app_config");
        this.sortBy = persist.getPreference("sortBy", SortType.Default.name(), String.class);
        this.groups = persist.getPreference("groups", "[]", String.class);
        this.showHidden = persist.getPreference("showHidden", false, Boolean.class);
        this.firstUse = persist.getPreference("firstUse", true, Boolean.class);
        this.dockItems = persist.getStringList("dockItems");
        this.freq = Preferences.getNamed(contextProvider, "app_freq");
        this.hidden = Preferences.getNamed(contextProvider, "app_hidden");
        this.groupId = Preferences.getNamed(contextProvider, "group_id");
        this.lastLaunch = Preferences.getNamed(contextProvider, "app_last_launcher");
    }

    /**
     * Parses the stored JSON only once per instance. Array entries that are not objects, or that
     * lack an id or a name, are skipped. If parsing fails partway, the groups read so far stay
     * cached and the error is only logged.
     */
    private synchronized Map<String, AppGroupData> loadGroups() {
        if (groupCache == null) {
            groupCache = new HashMap<>();
            String groupsJson = groups.get();
            try {
                JSONArray groupsJsonArray = new JSONArray(groupsJson);
                for (int i = 0; i < groupsJsonArray.length(); ++i) {
                    Object object = groupsJsonArray.get(i);
                    if (object instanceof JSONObject) {
                        AppGroupData groupData = AppGroupData.fromJson((JSONObject) object);
                        if (!TextUtils.isEmpty(groupData.id) && !TextUtils.isEmpty(groupData.name)) {
                            groupCache.put(groupData.id, groupData);
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e("RawModel", "", e);
            }
        }

        return groupCache;
    }

    /**
     * Rewrites the whole groups preference from the cached map, so groups removed from the map
     * also disappear from storage. A group that fails to serialize is logged and left out of the
     * saved array.
     */
    private synchronized void saveGroups() {
        Map<String, AppGroupData> groupMap = loadGroups();
        JSONArray groupsJson = new JSONArray();
        for (AppGroupData group : groupMap.values()) {
            try {
                groupsJson.put(group.toJson());
            } catch (JSONException e) {
                Log.e("RawModel", "", e);
            }
        }

        this.groups.set(groupsJson.toString());
    }

    /**
     * The action receives the live cache, not a copy. Everything it changes is persisted right
     * after it returns, all under this object's lock.
     */
    public synchronized void modifyGroups(Action<Map<String, AppGroupData>> action) {
        Map<String, AppGroupData> groupMap = loadGroups();
        action.apply(groupMap);
        saveGroups();
    }

    public List<String> getDockItems() {
        return dockItems;
    }

    public Preferences.Preference<Boolean> getFirstUse() {
        return firstUse;
    }

    public Preferences.Preference<Boolean> getShowHidden() {
        return showHidden;
    }

    public Preferences.Preference<String> getSortBy() {
        return sortBy;
    }

    /**
     * Keyed by app id. Apps never launched read as 0.
     */
    public Preferences.Preference<Long> getFreq(String appId) {
        return freq.getPreference(appId, 0L, Long.class);
    }

    public Preferences.Preference<String> getGroupId(String appId) {
        return groupId.getPreference(appId,  "", String.class);
    }

    /**
     * A read-only view over the live cache, so groups changed later through modifyGroups show up
     * through a view obtained earlier.
     */
    public synchronized Map<String, AppGroupData> getGroupMap() {
        return Collections.unmodifiableMap(loadGroups());
    }

    public Preferences.Preference<Boolean> getHidden(String id) {
        return hidden.getPreference(id, false, Boolean.class);
    }

    public Preferences.Preference<Long> getLastLaunch(String appId) {
        return lastLaunch.getPreference(appId, 0L, Long.class);
    }
}
