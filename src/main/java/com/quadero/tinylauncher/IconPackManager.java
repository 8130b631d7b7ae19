/*
 * Finds installed icon packs by querying activities for two theme intents and keys them by package
 * name, keeping the map until a reload is asked for. Each IconPack loads its resources lazily and
 * parses its appfilter.xml once into a map from package or component names to drawable names.
 * getDrawableId looks up a component's full name first and then its package, and turns the
 * drawable name into a resource id. reset drops a pack's resources and mapping so that the next
 * lookup parses again; deactivateOthers does this for every pack but one. defaultPack builds an
 * entry that stands for using no pack.
 */
package com.quadero.tinylauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.google.common.base.Supplier;
import com.google.common.io.Closeables;

import logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPackManager {
    /**
     * Null until loadPacks first runs; deactivateOthers iterates this map, so loadPacks must have
     * been called before it.
     */
    private HashMap<String, IconPack> packs = null;
    private final Supplier<Context> contextSupplier;

    public IconPackManager(Supplier<Context> contextSupplier) {
        this.contextSupplier = contextSupplier;
    }

    /**
     * Non-static, so it reaches the outer contextSupplier to load resources and labels.
     */
    public class IconPack implements Comparable<IconPack> {
        public String packageName;
        public String label;
        private String iconBack;
        /**
         * Filled from the scale tag of appfilter.xml, and stays 1.0 when that tag is absent.
         */
        private float scaleFactor = 1.0F;
        private String iconMask;
        private String iconUpon;
        /**
         * Keys are package names or flattened short component names, and values are drawable
         * resource names inside the pack.
         */
        private final Map<String, String> componentDrawables;

        /**
         * Set only after a parse finishes without an exception, so parse errors or missing
         * resources mean the parse is tried again on the next lookup.
         */
        private boolean parsed = false;
        Resources resources = null;

        public IconPack() {
            // synchronized map since icons are loaded from multiple threads
            componentDrawables = Collections.synchronizedMap(new HashMap<String, String>());
        }

        /**
         * Synchronized with reset, so a reset cannot interleave with a parse in progress.
         * Returning early on missing resources leaves parsed false.
         */
        private synchronized void parseAppFilter() {
            if (parsed) {
                return;
            }
            XmlResourceParser xml = null;
            InputStream inputStream = null;
            try {
                XmlPullParser parser;
                Resources res = getResources();
                if (res == null) {
                    return;
                }
                // A compiled res/xml/appfilter is preferred; assets/appfilter.xml is read only
                // when that resource id is 0.
                int appFilterId = res.getIdentifier("appfilter", "xml", packageName);
                parser = null;
                if (appFilterId > 0) {
                    parser = xml = res.getXml(appFilterId);
                } else {
                    try {
                        inputStream = res.getAssets().open("appfilter.xml");
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser xmlPullParser = factory.newPullParser();
                        xmlPullParser.setInput(inputStream, "utf-8");
                        parser = xmlPullParser;
                    } catch (IOException e) {
                        Logger.debug("No appfilter.xml file");
                    }
                }
                // With neither source present, parsed still becomes true and the pack maps
                // nothing.
                if (parser != null) {
                    // package name -> first drawable seen; a different drawable for the same
                    // package is stored under the full component name
                    Map<String, String> reverseLookup = new HashMap<>();

                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            String name = parser.getName();
                            switch (name) {
                                // Any attribute whose name starts with img is taken, and the last
                                // one wins.
                                case "iconback":
                                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                                        String attr = parser.getAttributeName(i);
                                        if (attr.startsWith("img")) {
                                            iconBack = parser.getAttributeValue(i);
                                        }
                                    }
                                    break;
                                case "iconupon":
                                    // Only a first attribute named exactly img1 counts, the same
                                    // as for iconmask; scale needs its first attribute to be named
                                    // factor.
                                    if (parser.getAttributeCount() > 0 && parser.getAttributeName(0).equals("img1")) {
                                        iconUpon = parser.getAttributeValue(0);
                                    }
                                    break;
                                case "iconmask":
                                    if (parser.getAttributeCount() > 0 && parser.getAttributeName(0).equals("img1")) {
                                        iconMask = parser.getAttributeValue(0);
                                    }
                                    break;
                                case "scale":
                                    if (parser.getAttributeCount() > 0 && parser.getAttributeName(0).equals("factor")) {
                                        scaleFactor = Float.parseFloat(parser.getAttributeValue(0));
                                    }
                                    break;
                                case "item":
                                    String component = null;
                                    String drawable = null;
                                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                                        if (parser.getAttributeName(i).equals("component")) {
                                            component = parser.getAttributeValue(i);
                                        } else if (parser.getAttributeName(i).equals("drawable")) {
                                            drawable = parser.getAttributeValue(i);
                                        }
                                    }
                                    // Items without a component or a drawable attribute, or whose
                                    // component fails parseComponent, are skipped.
                                    if (component != null && drawable != null) {
                                        ComponentName componentName = parseComponent(component);
                                        if (componentName != null) {
                                            String pkgName = componentName.getPackageName();
                                            // Example: com.a/.X to icA, then com.a/.Y to icB, then
                                            // com.a/.Z to icA. The package key com.a gets icA, Y
                                            // is stored under com.a/.Y as icB, and Z adds nothing,
                                            // so X and Z resolve through the package and Y through
                                            // its full name.
                                            if (!componentDrawables.containsKey(pkgName))
                                                componentDrawables.put(pkgName, drawable);
                                            String prevDrawable = reverseLookup.get(pkgName);
                                            if (prevDrawable == null)
                                                reverseLookup.put(pkgName, drawable);
                                            else {
                                                // The comparison is always against the first
                                                // drawable seen for the package, not the previous
                                                // item's drawable.
                                                if (!TextUtils.equals(prevDrawable, drawable)) {
                                                    componentDrawables.put(componentName.flattenToShortString(), drawable);
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        eventType = parser.next();
                    }
                }
                parsed = true;
            } catch (XmlPullParserException e) {
                Logger.warn(e, "Cannot parse icon pack appfilter.xml");
            } catch (IOException e) {
                Logger.warn(e, "Cannot parse icon pack appfilter.xml");
            } finally {
                // Parser and stream are released after every parse, whether it worked or not.
                if (xml != null) {
                    xml.close();
                }
                Closeables.closeQuietly(inputStream);
            }
        }

        @Override
        public int compareTo(IconPack another) {
            // Sorts packs by their display label.
            return label.compareTo(another.label);
        }

        /**
         * Parses on first use, then tries the full component name before the package name; the
         * result is 0 when neither is mapped.
         */
        public int getDrawableId(ComponentName componentName) {
            parseAppFilter();
            String name = componentDrawables.get(componentName.flattenToShortString());
            if (TextUtils.isEmpty(name)) {
                name = componentDrawables.get(componentName.getPackageName());
            }
            return TextUtils.isEmpty(name) ? 0 : getDrawableId(name);
        }

        /**
         * Returns 0 when the pack's resources cannot be loaded or the drawable name does not exist
         * in the pack.
         */
        public int getDrawableId(String drawableName) {
            Resources res = getResources();
            if (res == null) {
                return 0;
            } else {
                return res.getIdentifier(drawableName, "drawable", packageName);
            }
        }

        /**
         * Caches the resources after the first success; a NameNotFoundException leaves the field
         * null, so the next call tries again.
         */
        public Resources getResources() {
            if (resources == null) {
                PackageManager pm = contextSupplier.get().getPackageManager();
                try {
                    resources = pm.getResourcesForApplication(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            return resources;
        }

        /**
         * After a reset, the next getDrawableId reloads the resources and parses appfilter.xml
         * again.
         */
        public synchronized void reset() {
            resources = null;
            componentDrawables.clear();
            parsed = false;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Accepts both pkg/cls and a braced form, using the text between the first { and the last }.
     * Example: ComponentInfo{com.a/com.a.Main} becomes com.a/com.a.Main. Text with only one brace
     * gives null, and unflattenFromString gives null when there is no slash.
     */
    private static ComponentName parseComponent(String s) {
        int start = s.indexOf('{');
        int end = s.lastIndexOf('}');
        boolean noOpenBrace = start < 0;
        boolean noCloseBrace = end < 0;
        if (noOpenBrace != noCloseBrace) {
            // { and } not matching
            return null;
        }
        if (noOpenBrace) {
            return ComponentName.unflattenFromString(s);
        }

        return ComponentName.unflattenFromString(s.substring(start + 1, end));
    }

    /**
     * Marked as parsed so that getDrawableId never tries to read an appfilter for this entry.
     */
    public IconPack defaultPack() {
        IconPack res = new IconPack();
        res.packageName = "";
        res.label = contextSupplier.get().getString(R.string.sort_default);
        res.parsed = true;
        return res;
    }

    /**
     * Rebuilt only when there is no map yet or reload is true. A package found by both intents
     * keeps a single entry, and packages whose ApplicationInfo cannot be read are left out. The
     * map is replaced only after it is fully built.
     */
    public HashMap<String, IconPack> loadPacks(boolean reload) {
        if (packs == null || reload) {
            HashMap<String, IconPack> tempPacks = new HashMap<>();
            PackageManager pm = contextSupplier.get().getPackageManager();
            List<ResolveInfo> adwThemes = pm.queryIntentActivities(new Intent("org.adw.launcher.THEMES"), PackageManager.GET_META_DATA);
            List<ResolveInfo> goThemes = pm.queryIntentActivities(new Intent("com.gau.go.launcher.theme"), PackageManager.GET_META_DATA);
            List<ResolveInfo> list = new ArrayList<>(adwThemes);
            list.addAll(goThemes);
            for (ResolveInfo ri : list) {
                IconPack pack = new IconPack();
                pack.packageName = ri.activityInfo.packageName;
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(pack.packageName, PackageManager.GET_META_DATA);
                    pack.label = contextSupplier.get().getPackageManager().getApplicationLabel(ai).toString();
                    tempPacks.put(pack.packageName, pack);
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            packs = tempPacks;
        }
        return packs;
    }

    // resets every pack except the "except" pack
    public void deactivateOthers(final String except) {
        // A null except resets every pack, because TextUtils.equals(null, key) is false for any
        // non-null key.
        for (Map.Entry<String, IconPack> entry : packs.entrySet()) {
            if (!TextUtils.equals(except, entry.getKey())) {
                entry.getValue().reset();
            }
        }
    }

}
