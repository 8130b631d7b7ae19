package com.quadero.tinylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.ui.AppComponents;

import org.junit.Test;

public class HomeScreenTest extends LauncherTestBase {

    @Test
    public void startsWithGridDockAndButtons() throws Exception {
        MainActivity activity = startHomeWith(numbered("App ", 20));
        assertTrue(activity.getApplication() instanceof LauncherApplication);
        assertEquals("Default", ((TextView) activity.findViewById(R.id.sort)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.more).getVisibility());
    }
}
