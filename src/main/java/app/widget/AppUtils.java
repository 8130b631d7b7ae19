/*
 * Static helpers for launcher UI code: building share and email intents, turning coordinates and
 * colours into views or bitmaps, hashing the app's signing certificates, and showing a tap-to-run
 * menu of TitledRunnable entries. The central piece is bindGroup, which keeps a ViewGroup's
 * children in step with a list of items. It looks up each item's binder by exact class through
 * indexOfType. It stores each child's item under R.id.item and its holder under R.id.view_holder,
 * so a later call can match the existing views by item type and reuse them.
 */
package app.widget;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import com.quadero.tinylauncher.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Lists;

public class AppUtils {

    private static final String TAG = "AppUtils";

    /**
     * The message/rfc822 type limits the share chooser to mail apps; the body is set to an empty
     * string rather than left absent.
     */
    public static Intent buildEmailIntent(String toEmail, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.setType("message/rfc822");
        return intent;
    }

    public static Intent buildTextIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        return intent;
    }

    /**
     * Hides the soft keyboard attached to the window that holds the given view; the view must
     * already be attached, because its window token is used.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager im = (InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Converts a point given in the view's coordinates into the parent's coordinates using
     * on-screen positions, so the parent need not be the direct parent; e.g. view at (100,200),
     * parent at (20,50), point (5,5) gives (85,155).
     */
    public static Point relativePosition(Point point, View view, View parent) {
        int[] viewLoc = new int[2];
        int[] parentLoc = new int[2];
        view.getLocationOnScreen(viewLoc);
        parent.getLocationOnScreen(parentLoc);
        return new Point(viewLoc[0] - parentLoc[0] + point.x, viewLoc[1] - parentLoc[1] + point.y);
    }

    /**
     * Returns a new ARGB_8888 bitmap of the given size filled with one colour.
     */
    public static Bitmap createColorBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(0, 0, width, height, paint);
        return bitmap;
    }

    public static ArrayAdapter<String> createStringAdapter(Context context, List<String> labels) {
        return new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels);
    }

    public static ComponentName toComponentName(ResolveInfo resolveInfo) {
        ActivityInfo info = resolveInfo.activityInfo;
        return new ComponentName(info.packageName, info.name);
    }

    /**
     * Returns the SHA digest of each signing certificate of the app, Base64-encoded; any failure
     * is logged and the digests collected so far are returned, so the list may be empty.
     */
    public static List<String> getAppSignatures(Context context) {
        List<String> signatures = new ArrayList<>();
        try {
            String packageName = context.getApplicationContext().getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String signatureBase64 = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                // Base64.DEFAULT ends its output with a line break; trim removes it so the strings
                // compare cleanly.
                signatures.add(signatureBase64.trim());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Name not found", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "No such an algorithm", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return signatures;
    }

    /**
     * Returns the map's value for the key, creating it with the no-argument constructor of the
     * given type and storing it when absent; if construction fails, the error is logged, the map
     * is left unchanged and null is returned.
     */
    private static <K, V> V getOrCreate(Map<K, V> map, K key, Class<?> type) {
        V value = map.get(key);
        if (value == null) {
            try {
                value = (V) type.newInstance();
                map.put(key, value);
            } catch (Throwable e) {
                Log.e(TAG, "", e);
            }
        }

        return value;
    }


    /**
     * A key mapped to null is treated the same as a missing key.
     */
    public static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
        V value = map.get(key);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    /**
     * Matches the exact class with equals, so a subclass does not match its parent's entry;
     * returns the first matching index, or -1 when none matches.
     */
    static int indexOfType(List<Pair<Class<?>, ItemViewBinder>> binders, Class<?> type) {
        for (int iType = 0; iType < binders.size(); ++iType) {
            if (type.equals(binders.get(iType).first)) {
                return iType;
            }
        }
        return -1;
    }

    public static void showMenu(Context context, final List<TitledRunnable> items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Lists.transform gives a live view that reads each title through TITLE_OF, so the label
        // at position i always belongs to items.get(i).
        ArrayAdapter<String> adapter = createStringAdapter(context, Lists.transform(items, TitledRunnable.TITLE_OF));

        // The clicked row index is used directly to pick the runnable; tapping outside the dialog
        // cancels it without running anything.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                items.get(i).run();
            }
        }).show().setCanceledOnTouchOutside(true);
    }

    public static void showItemsDialog(Context context, TitledRunnable... items) {
        showMenu(context, Arrays.asList(items));
    }

    /**
     * Any Throwable from startActivity, such as no activity resolving the intent, is logged and
     * reported as false instead of propagating.
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "", e);
            return false;
        }
    }

    // Reuses existing children where the item type matches; mismatched children are recycled by type
    public static <T, VH> void bindGroup(ViewGroup group,
                                         List<? extends T> items,
                                         List<Pair<Class<?>, ItemViewBinder>> binders,
                                         BiAction<T, View> onBind) {
        // Holds children removed in this pass, keyed by their old item class, so a later item of
        // that class can reuse them. Views still cached at the end are dropped. For example, items
        // [A, B] over children [Bview, Aview]: at i=0 Bview is removed and cached, and a new A
        // view is added; at i=1 Aview is removed and cached, and Bview is taken from the cache.
        Map<Class<?>, List<View>> viewCache = new HashMap<>();
        for (int i = 0; i < items.size(); ++i) {
            T item = items.get(i);
            Class<?> type = item.getClass();
            // Every item's class must appear in binders; an index of -1 makes binders.get throw.
            int typeIndex = indexOfType(binders, type);
            ItemViewBinder binder = binders.get(typeIndex).second;

            View view = null;
            // Each existing child is expected to carry an item tag, which is true of every view
            // added by this method because the tag is set at the end of each pass.
            if (i < group.getChildCount()) {
                View originView = group.getChildAt(i);
                Object tag = originView.getTag(R.id.item);
                Class<?> oldType = tag.getClass();
                if (oldType.equals(type)) {
                    view = originView;
                } else {
                    // Removing at i shifts the next old child down into i; addView below inserts
                    // at i and pushes that child to i+1, where the next iteration examines it.
                    group.removeViewAt(i);
                    List<View> views = getOrCreate(viewCache, oldType, ArrayList.class);
                    views.add(originView);
                }
            }

            // A view taken from the cache already has a holder from its first creation, so only
            // new views get createHolder.
            if (view == null) {
                List<View> views = getOrDefault(viewCache, type, Collections.<View>emptyList());
                if (!views.isEmpty()) {
                    view = views.remove(views.size() - 1);
                } else {
                    view = binder.createView(group.getContext(), group);
                    view.setTag(R.id.view_holder, binder.createHolder(view));
                }

                group.addView(view, i);
            }

            // The holder is fetched from the view tag, so reused views skip their findViewById
            // work.
            binder.bind(item, view.getTag(R.id.view_holder));

            if (onBind != null) {
                onBind.apply(item, view);
            }

            // Set after binding, so the next call compares against the item this view now shows.
            view.setTag(R.id.item, item);
        }

        // Drops surplus children when the list has shrunk, for example 5 children for 3 items
        // removes the last 2.
        while (group.getChildCount() > items.size()) {
            group.removeViewAt(group.getChildCount() - 1);
        }
    }

}
