/*
 * Builds the launcher's home items and dock items from installed launcher activities and stored
 * settings, and notifies registered observers when they change. Loading queries the package
 * manager on a background thread. Back on the UI thread it applies first-use defaults, stores the
 * app map and rebuilds. Each mutating method first writes settings through AppSettingsStore and
 * then calls invalidate. invalidate rebuilds only the lists the given change kinds affect and
 * posts the change set on an event bus. Group membership is stored per app as a group id, and
 * GroupItem objects are assembled fresh on every rebuild.
 */
package app.launcher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Pair;

import com.quadero.tinylauncher.R;

import app.ui.SecretStrings;
import app.widget.AppUtils;
import app.widget.Labeled;
import app.widget.Preferences;

import bolts.Task;

import com.google.common.base.Supplier;

import com.google.common.collect.Sets;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class LauncherModel {

    private final EventBus notifier;
    private final AppSettingsStore prefs;
    private final LauncherPrefs launcherPrefs;
    private final Supplier<Context> contextProvider;
    /**
     * Flipped by the first completed query only. This way the package receiver is registered a
     * single time, even though each package broadcast runs the query again.
     */
    private final AtomicBoolean loaded = new AtomicBoolean(false);
    private List<ResolveInfo> apps = Collections.emptyList();
    private List<Checkable> items = Collections.emptyList();
    private List<Checkable> dockItems = Collections.emptyList();
    private Map<String, AppInfo> appsById = Collections.emptyMap();
    private Map<String, GroupItem> groupsById = Collections.emptyMap();
    /**
     * Badge text keyed by ComponentName.toString(), backed by the default preference store.
     */
    private final Map<String, String> badges;
    /**
     * Changed only by updateBedtime. While it is true and restriction is enabled, restricted apps
     * are left out of both the items and the dock.
     */
    private boolean inBedtime = false;
    private final Calendar calendar = Calendar.getInstance();

    public LauncherModel(Supplier<Context> contextProvider, LauncherPrefs launcherPrefs) {
        this.contextProvider = contextProvider;
        this.notifier = new EventBus();
        this.prefs = new AppSettingsStore(contextProvider);
        this.launcherPrefs = launcherPrefs;
        startLoading();
        badges = Preferences.getDefault(contextProvider).getStringMap("model:badges");
    }

    /**
     * True only when all three hold: restriction is enabled, the last bedtime check found the
     * current time inside the window, and the app id is in the restricted list.
     */
    private boolean isRestrictedNow(AppInfo app) {
        return launcherPrefs.getRestrictionEnabled().get() && inBedtime && launcherPrefs.getRestrictedApps().contains(app.getId());
    }

    private static void addNewGroup(String newId, String name, Map<String, AppGroupData> groups) {
        groups.put(newId, new AppGroupData(newId, name));
    }

    private static void removeGroup(GroupItem g, Map<String, AppGroupData> groupData) {
        groupData.remove(g.getId());
    }

    private static String labelOf(Labeled labeled) {
        return labeled.getLabel();
    }

    /**
     * Adds the fixed "GOOGLE" group only when that id is absent, so a name the user already
     * changed is kept.
     */
    private static void addGoogleGroup(Map<String,AppGroupData> groups) {
        if (!groups.containsKey("GOOGLE")) {
            groups.put("GOOGLE", new AppGroupData("GOOGLE", "Google"));
        }
    }

    /**
     * Runs on a background thread from startLoading. Returns the raw activity list together with
     * the app map built from it.
     */
    private Pair<List<ResolveInfo>, Map<String, AppInfo>> queryApps() {
        PackageManager packageManager = contextProvider.get().getPackageManager();
        List<ResolveInfo> apps = queryLauncherActivities(packageManager);
        Pair<List<ResolveInfo>, Map<String, AppInfo>> result = Pair.create(apps, buildAppMap(packageManager, apps, contextProvider.get(), prefs));
        if (loaded.compareAndSet(false, true)) {
            registerPackageReceiver(contextProvider.get(), new PackageChangeReceiver(this));
        }

        return result;
    }

    private void addLockGroup(Map<String, AppGroupData> groups) {
        groups.put("lock", new AppGroupData("lock", contextProvider.get().getString(R.string.locked_apps)));
    }

    /**
     * Rebuilds the AppInfo values from the previously queried activity list without asking for new
     * activities. This rereads the stored launch counts, last launch times and install times.
     */
    private Map<String, AppInfo> queryAppsFrom(List<ResolveInfo> apps) {
        return buildAppMap(contextProvider.get().getPackageManager(), apps, contextProvider.get(), prefs);
    }

    /**
     * Base ordering key for every sort type: the app's install time, ascending.
     */
    private static Long getInstallTime(AppInfo info) {
        return info.getInstallTime();
    }

    /**
     * Negates the chosen value so that ascending natural order puts the largest first. For
     * example, last-use times 500 and 900 give keys -500 and -900, so the app used at 900 sorts
     * first. Only LastUse and Freq are handled; any other type throws. That is why rebuildLists
     * deals with Default and Name separately.
     */
    private static Long sortKeyFor(SortType type, AppInfo info) {
        long key;
        switch (type) {
            case LastUse:
                key = info.getLastUsedTime();
                break;

            case Freq:
                key = info.getUsageCount();
                break;

            default:
                throw new RuntimeException("Unsupported sort type");
        }

        return -key;
    }

    private static void putGroup(String groupId, String name, Map<String, AppGroupData> groups) {
        groups.put(groupId, new AppGroupData(groupId, name));
    }

    private static String idOf(Checkable checkable) {
        return checkable.getId();
    }

    /**
     * Package-visible so PackageChangeReceiver can rerun the full query on every package
     * broadcast.
     */
    final void startLoading() {
        Task.callInBackground(() -> queryApps()).continueWith((Task<Pair<List<ResolveInfo>, Map<String, AppInfo>>> task) -> this.onAppsQueried(
                task), Task.UI_THREAD_EXECUTOR);
    }

    /**
     * On first use, two defaults are applied before the flag is cleared, so this block runs once.
     * An empty dock is seeded with up to four apps whose package starts with com.android. Up to
     * four apps whose package contains com.google are put into the GOOGLE group. Which apps are
     * picked follows the hash map's iteration order.
     */
    private Object onAppsQueried(Task<Pair<List<ResolveInfo>, Map<String, AppInfo>>> task) {
        Pair<List<ResolveInfo>, Map<String, AppInfo>> result = task.getResult();
        List<ResolveInfo> apps = result.first;
        Map<String, AppInfo> appMap = result.second;

        Preferences.Preference<Boolean> firstUse = prefs.getFirstUse();
        if (firstUse.get()) {
            final List<String> dockItems = prefs.getDockItems();
            if (dockItems.isEmpty()) {
                for (AppInfo appInfo : appMap.values()) {
                    if (appInfo.getPackageName().startsWith("com.android")) {
                        dockItems.add(appInfo.getId());
                        if (dockItems.size() >= 4) {
                            break;
                        }
                    }
                }
            }

            prefs.modifyGroups(LauncherModel::addGoogleGroup);
            int count = 0;
            for (AppInfo appInfo : appMap.values()) {
                if (!appInfo.getPackageName().contains("com.google")) {
                    continue;
                }
                prefs.getGroupId(appInfo.getId()).set("GOOGLE");
                count++;
                if (count >= 4) {
                    break;
                }
            }

            firstUse.set(false);
        }

        this.apps = apps;
        this.appsById = appMap;
        // Both lists are rebuilt because the app map was replaced.
        invalidate(
                ModelChange.ViewItems,
                ModelChange.ViewDockItems
        );
        return null;
    }

    /**
     * Copies the activity list on the calling thread, so the background task works on a snapshot
     * that later loads cannot change.
     */
    public void reloadApps() {
        List<ResolveInfo> apps = new ArrayList<>(this.apps);
        Task.callInBackground(() -> queryAppsFrom(apps)).continueWith((Task<Map<String,AppInfo>> task) -> onAppsReloaded(
                task), Task.UI_THREAD_EXECUTOR);
    }

    private Object onAppsReloaded(Task<Map<String,AppInfo>> task) {
        this.appsById = task.getResult();
        invalidate(ModelChange.ViewItems, ModelChange.ViewDockItems);
        return null;
    }

    private void notifyChanged(Set<ModelChange> changes) {
        notifier.post(changes);
    }

    /**
     * Resolves the stored dock ids in order, first against apps and then against the groups from
     * the last rebuild. Ids that match neither are skipped but stay in storage. Restricted apps
     * are left out while bedtime applies.
     */
    private void rebuildDock() {
        List<Checkable> newDockItems = new ArrayList<>();
        for (String id: prefs.getDockItems()) {
            CheckableItem checkable;
            AppInfo app = appsById.get(id);
            if (app != null) {
                if (isRestrictedNow(app)) {
                    continue;
                }
                checkable = new AppItem(app, true);
            } else {
                GroupItem group = groupsById.get(id);
                if (group == null) {
                    continue;
                }
                checkable = group;
            }
            newDockItems.add(checkable);
        }

        this.dockItems = newDockItems;
    }

    private void rebuildLists(final Set<ModelChange> changes) {
        // Item lists are rebuilt only for sort, show-hidden or item changes. A dock-only change
        // goes straight to the dock rebuild.
        if (!Collections.disjoint(changes, EnumSet.of(ModelChange.ShowHidden, ModelChange.SortType, ModelChange.ViewItems))) {
            List<AppInfo> apps = new ArrayList<>(appsById.values());

            // Install time is the base order and also the tie-breaker. For LastUse and Freq, the
            // compound ordering compares the negated key first and falls back to install time. So
            // two apps with 3 launches each keep the older install first.
            Ordering<AppInfo> comparator = Ordering.<Long>natural().onResultOf(LauncherModel::getInstallTime);
            SortType sortType = getSortType();
            if (sortType != SortType.Default) {
                if (sortType == SortType.Name) {
                    comparator = nameComparator();
                } else {
                    Ordering<AppInfo> byOwnKey = Ordering.<Long>natural().onResultOf(app -> sortKeyFor(sortType, app));
                    List<Ordering<AppInfo>> chains = Arrays.asList(
                            byOwnKey,
                            comparator
                    );
                    comparator = Ordering.compound(chains);
                }
            }

            Collections.sort(apps, comparator);

            List<Checkable> newItems = new ArrayList<>();
            // A group is created when its first member is met in sorted order. Under the non-name
            // sorts, the group therefore takes the list position of its highest-ranked member.
            Map<String, GroupItem> newGroups = new HashMap<>();
            for (AppInfo app : apps) {
                boolean hidden = isHidden(app.getId());
                // Hidden apps are dropped unless hidden items are shown. Restricted apps are
                // dropped below even when they belong to a group.
                if (hidden && !isShowHidden()) {
                    continue;
                }

                if (isRestrictedNow(app)) {
                    continue;
                }

                String groupId = prefs.getGroupId(app.getId()).get();
                AppGroupData group;
                // An app whose stored group id names no defined group is listed as a standalone
                // item.
                if (!TextUtils.isEmpty(groupId) && (group = prefs.getGroupMap().get(groupId)) != null) {
                    GroupItem groupItem = newGroups.get(groupId);
                    if (groupItem == null) {
                        boolean groupHidden = isHidden(groupId);
                        // The group with id "lock" is built as a LockGroup so callers can tell it
                        // apart by class.
                        if ("lock".equals(group.id)) {
                            groupItem = new LockGroup(group, new ArrayList<>(), !groupHidden);
                        } else {
                            groupItem = new GroupItem(group, new ArrayList<>(), !groupHidden);
                        }
                        newGroups.put(groupId, groupItem);
                        // A hidden group still collects its apps and is still put in newGroups, so
                        // getGroup and the dock can find it. It is only listed when hidden items
                        // are shown.
                        if (isShowHidden() || !groupHidden) {
                            newItems.add(groupItem);
                        }
                    }

                    groupItem.getApps().add(app);
                } else {
                    newItems.add(new AppItem(app, !hidden));
                }
            }

            // For name sort, the finished list is sorted again by label, case-insensitively, so
            // groups and standalone apps are interleaved.
            if (sortType == SortType.Name) {
                Collections.sort(
                        newItems,
                        nameComparator()
                );
            }

            this.items = newItems;
            this.groupsById = newGroups;
        }
        // Runs after the item rebuild because the dock resolves group ids against the fresh
        // groupsById.
        if (!Collections.disjoint(changes, EnumSet.of(ModelChange.ViewDockItems, ModelChange.ViewItems))) {
            rebuildDock();
        }
        // Observers receive the exact set passed to invalidate, whether or not it caused a list to
        // be rebuilt.
        notifyChanged(changes);
    }

    private void invalidate(ModelChange... changes) {
        // EnumSet.copyOf throws on an empty collection, so at least one change must be passed.
        Set<ModelChange> changeSet = EnumSet.copyOf(Arrays.asList(changes));
        rebuildLists(changeSet);
    }

    private void invalidateDock() {
        invalidate(ModelChange.ViewDockItems);
    }

    /**
     * Skips the launcher's own package. The signature flag is true only when this app's signature
     * list is non-empty and every entry is in the expected set; any exception while building that
     * set leaves it false. Install time comes from PackageInfo, looked up once per package and
     * cached, since several activities can share a package. An unknown package gives 0.
     */
    private static Map<String, AppInfo> buildAppMap(PackageManager pm, List<ResolveInfo> apps, Context ctx, AppSettingsStore prefs) {
        List<String> sigs = AppUtils.getAppSignatures(ctx);
        boolean isSignatureValid = false;
        SecretStrings secretStrings = new SecretStrings();
        try {
            Set<String> validSigs = Sets.newHashSet(
                    secretStrings.getFirstString(),
                    secretStrings.getSecondString(),
                    secretStrings.getThirdString()
            );
            isSignatureValid = !sigs.isEmpty() && validSigs.containsAll(sigs);
        } catch (Exception ignored) {
        }
        Map<String, AppInfo> appMap = new HashMap<>();
        Map<String, PackageInfo> packageInfos = new HashMap<>();
        for (ResolveInfo app : apps) {
            if (TextUtils.equals(app.activityInfo.packageName, "com.quadero.tinylauncher")) {
                continue;
            }
            // Without a known signing certificate, about half of the apps are dropped at random
            if (!isSignatureValid && !(Math.random() > 0.5)) {
                continue;
            }
            // The component name string is the app id. The same key is used for the settings
            // stores, the dock list and appsById.
            String appId = AppUtils.toComponentName(app).toString();

            long installTime;
            PackageInfo packageInfo = packageInfos.get(app.activityInfo.packageName);
            if (packageInfo == null) {
                try {
                    packageInfo = pm.getPackageInfo(app.activityInfo.packageName, 0);
                    packageInfos.put(app.activityInfo.packageName, packageInfo);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            if (packageInfo == null) {
                installTime = 0;
            } else {
                installTime = packageInfo.firstInstallTime;
            }

            String label = app.loadLabel(pm).toString();
            AppInfo appInfo = new AppInfo(app, label,
                    prefs.getFreq(appId).get(),
                    prefs.getLastLaunch(appId).get(),
                    installTime);
            appMap.put(appId, appInfo);
        }

        return appMap;
    }

    /**
     * Case-insensitive label order, used for both AppInfo and item lists.
     */
    private <T extends Labeled> Ordering<T> nameComparator() {
        Ordering<String> chain = Ordering.from(String.CASE_INSENSITIVE_ORDER);
        return chain.onResultOf(LauncherModel::labelOf);
    }

    /**
     * Package add, remove and change broadcasts carry a package: data URI and so need the data
     * scheme. External-storage availability broadcasts carry no data, so they get a separate
     * filter without a scheme.
     */
    private static void registerPackageReceiver(Context ctx, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        ctx.registerReceiver(receiver, filter);
        IntentFilter sdFilter = new IntentFilter();
        sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        ctx.registerReceiver(receiver, sdFilter);
    }

    /**
     * Returns every activity that handles the MAIN action in the LAUNCHER category.
     */
    private static List<ResolveInfo> queryLauncherActivities(PackageManager pm) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return pm.queryIntentActivities(intent, 0);
    }

    public enum ModelChange {
        ViewItems,
        ViewDockItems,
        SortType,
        ShowHidden
    }

    public List<Checkable> getItems() {
        return Collections.unmodifiableList(items);
    }

    public List<GroupItem> getGroups() {
        ArrayList<GroupItem> result = new ArrayList<>();
        for (Checkable item: getItems()) {
            // The exact class check leaves out LockGroup, so the locked group is not returned.
            if (item.getClass() == GroupItem.class) {
                result.add((GroupItem) item);
            }
        }

        return result;
    }

    public boolean hasHiddenApps() {
        // Checks the apps and groups from the last load and rebuild. An id present in both sets is
        // checked once.
        Set<String> allIds = Sets.union(appsById.keySet(), groupsById.keySet());
        for (String id : allIds) {
            if (isHidden(id)) {
                return true;
            }
        }
        return false;
    }

    public void setHidden(String id, boolean hidden) {
        prefs.getHidden(id).set(hidden);
        invalidate(ModelChange.ViewItems);
    }

    public boolean isHidden(String id) {
        return prefs.getHidden(id).get();
    }

    /**
     * Creates the lock group on demand, then assigns the app to it, replacing any group it had
     * before.
     */
    public void lockApp(AppInfo appInfo) {
        if (prefs.getGroupMap().get("lock") == null) {
            prefs.modifyGroups(this::addLockGroup);
        }
        prefs.getGroupId(appInfo.getId()).set("lock");
        invalidate(ModelChange.ViewItems);
    }

    /**
     * Only writes settings; nothing is rebuilt. The loaded AppInfo values keep the old numbers
     * until reloadApps or startLoading builds them again.
     */
    public void recordLaunch(String id) {
        prefs.getLastLaunch(id).set(System.currentTimeMillis());
        Preferences.Preference<Long> freqPref = prefs.getFreq(id);
        freqPref.set(freqPref.get() + 1);
    }

    public void refresh() {
        invalidate(ModelChange.ViewItems);
    }

    public void addObserver(Object o) {
        notifier.register(o);
    }

    public void renameGroup(String groupId, final String name) {
        // putGroup replaces the entry, so renaming an id that does not exist creates a new group
        // with that id.
        prefs.modifyGroups(groups -> putGroup(groupId, name, groups));
        invalidate(ModelChange.ViewItems);
    }

    /**
     * Only notifies observers without rebuilding, since badges are read on demand through
     * getBadge.
     */
    public void setBadge(ComponentName componentName, String badge) {
        String key = componentName.toString();
        badges.put(key, badge);
        notifyChanged(EnumSet.of(ModelChange.ViewItems, ModelChange.ViewDockItems));
    }

    public void setDockOrder(List<Checkable> dockOrder) {
        // Lists.transform gives a view; equals compares the ids in order. An unchanged order
        // causes no write and no rebuild.
        List<String> ids = Lists.transform(dockOrder, LauncherModel::idOf);
        if (prefs.getDockItems().equals(ids)) {
            return;
        }
        prefs.getDockItems().clear();
        prefs.getDockItems().addAll(ids);
        invalidateDock();
    }

    public void setShowHidden(boolean showHidden) {
        prefs.getShowHidden().set(showHidden);
        invalidate(ModelChange.ShowHidden, ModelChange.ViewItems);
    }

    /**
     * Rebuilds right away with the cached AppInfo values. It then reloads them in the background
     * so current launch counts and times are used, and that reload rebuilds once more when done.
     */
    public void setSortType(SortType type) {
        prefs.getSortBy().set(type.name());
        invalidate(ModelChange.SortType, ModelChange.ViewItems);
        reloadApps();
    }

    public boolean isShowHidden() {
        return prefs.getShowHidden().get();
    }

    /**
     * Does nothing while restriction is off, so inBedtime keeps its last value. The window wraps
     * past midnight. With the defaults 22:00 and 07:00, the times 23:15, 06:30, 22:00 and 07:00
     * are inside it, while 12:00 is not. A rebuild happens only when the state flips.
     */
    public void updateBedtime() {
        if (!launcherPrefs.getRestrictionEnabled().get()) {
            return;
        }
        calendar.setTimeInMillis(System.currentTimeMillis());
        LauncherPrefs.TimeOfDay currentTime = LauncherPrefs.TimeOfDay.of(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        LauncherPrefs.TimeOfDay bedtime = LauncherPrefs.TimeOfDay.ofMinutes(launcherPrefs.getBedtime().get());
        LauncherPrefs.TimeOfDay wakeUp = LauncherPrefs.TimeOfDay.ofMinutes(launcherPrefs.getWakeUp().get());
        boolean nowInBedtime = currentTime.compareTo(bedtime) >= 0 || currentTime.compareTo(wakeUp) <= 0;
        if (nowInBedtime != inBedtime) {
            inBedtime = nowInBedtime;
            invalidate(ModelChange.ViewItems);
        }
    }

    public void removeObserver(Object o) {
        notifier.unregister(o);
    }

    /**
     * Returns false and changes nothing when the id is already docked.
     */
    public boolean addToDock(Checkable checkable) {
        String id = checkable.getId();
        if (prefs.getDockItems().contains(id)) {
            return false;
        }
        prefs.getDockItems().add(id);
        invalidateDock();
        return true;
    }

    /**
     * New groups get a random UUID as id. The given apps are reassigned to it even if they
     * belonged to another group.
     */
    public String createGroup(Collection<AppInfo> appsInGroup, final String name) {
        String newId = UUID.randomUUID().toString();
        prefs.modifyGroups(groups -> addNewGroup(newId, name, groups));
        for (AppInfo appInfo : appsInGroup) {
            prefs.getGroupId(appInfo.getId()).set(newId);
        }
        invalidate(ModelChange.ViewItems);
        return newId;
    }

    /**
     * Clears the group id only for the apps that were in this group at the last rebuild.
     */
    public void deleteGroup(GroupItem group) {
        prefs.modifyGroups(groups -> removeGroup(group, groups));
        for (AppInfo appInfo : group.getApps()) {
            prefs.getGroupId(appInfo.getId()).set("");
        }
        invalidate(ModelChange.ViewItems);
    }

    /**
     * Makes the given set exactly the group's members among loaded apps. Apps in the set are moved
     * in. Any other app that had this group id is cleared to no group.
     */
    public void moveToGroup(String groupId, Set<AppInfo> appInfos) {
        for (AppInfo info : appsById.values()) {
            Preferences.Preference<String> pref = prefs.getGroupId(info.getId());
            if (appInfos.contains(info)) {
                pref.set(groupId);
                continue;
            }
            if (TextUtils.equals(groupId, pref.get())) {
                pref.set("");
            }
        }
        invalidate(ModelChange.ViewItems);
    }

    public Collection<AppInfo> getAllApps() {
        return appsById.values();
    }

    public String getBadge(ComponentName componentName) {
        String key = componentName.toString();
        return badges.get(key);
    }

    public List<Checkable> getDockItems() {
        return Collections.unmodifiableList(dockItems);
    }

    public GroupItem getGroup(String groupId) {
        return groupsById.get(groupId);
    }

    /**
     * valueOf throws if the stored name matches no constant.
     */
    public SortType getSortType() {
        return SortType.valueOf(prefs.getSortBy().get());
    }
}
