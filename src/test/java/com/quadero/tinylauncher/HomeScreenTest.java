package com.quadero.tinylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.launcher.Checkable;
import app.ui.AppComponents;

import org.junit.Test;

import java.util.List;

public class HomeScreenTest extends LauncherTestBase {

    @Test
    public void startsWithGridDockAndButtons() throws Exception {
        // Sixteen packages are installed because loads drop about half the apps at random, and the
        // dock check below needs at least one to survive.
        for (int i = 0; i < 16; i++) {
            installApp("com.android.system" + i, "System " + i);
        }
        MainActivity activity = startHomeWith(numbered("App ", 4));
        assertTrue(activity.getApplication() instanceof LauncherApplication);
        assertNotNull(AppComponents.getInstance(activity));
        assertEquals("Default", ((TextView) activity.findViewById(R.id.sort)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.more).getVisibility());
        assertTrue(((GridView) pager(activity).getChildAt(0)).getCount() > 0);
        // The dock is seeded with up to four com.android apps.
        LinearLayout dock = activity.findViewById(R.id.dock);
        assertEquals(View.VISIBLE, dock.getVisibility());
        // The surviving system apps are counted from the model, since the random drop makes that
        // number vary; if nine survive, the dock must hold min(4, 9) = 4 tiles.
        long system = model().getAllApps().stream().filter(app -> app.getPackageName().startsWith("com.android")).count();
        assertTrue(system > 0);
        assertEquals(Math.min(4, system), dock.getChildCount());
    }

    @Test
    public void gridShowsAppsInPagesAndSinglePageSettingJoinsThem() throws Exception {
        MainActivity activity = startHomeWith(numbered("App ", 80));
        List<Checkable> items = model().getItems();
        ViewPager pager = pager(activity);
        GridView firstPage = (GridView) pager.getChildAt(0);
        int pageSize = firstPage.getCount();
        assertTrue(pageSize < items.size());
        // The page count is a ceiling division: with 37 surviving items and pages of 20, (37 + 19)
        // / 20 = 2 pages.
        assertEquals((items.size() + pageSize - 1) / pageSize, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pageIndicator).getVisibility());
        // Only the tiles actually laid out are checked, and because the first page starts at item
        // 0, child i matches item i.
        for (int i = 0; i < firstPage.getChildCount(); i++) {
            View tile = firstPage.getChildAt(i);
            assertEquals(items.get(i).getLabel(), ((TextView) tile.findViewById(R.id.label)).getText().toString());
            assertNotNull(((ImageView) tile.findViewById(R.id.icon)).getDrawable());
        }
        // The launcher's own activity must never appear among the grid items.
        for (Checkable item : items) {
            assertFalse(item.getId().startsWith("ComponentInfo{com.quadero.tinylauncher/"));
        }

        singlePage();
        // The pause and resume make the activity pick up the changed setting, and idle runs the
        // relayout it posts.
        home.pause().resume();
        idle();
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(items.size(), ((GridView) pager.getChildAt(0)).getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.pageIndicator).getVisibility());
    }

    static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.pager);
    }
}
