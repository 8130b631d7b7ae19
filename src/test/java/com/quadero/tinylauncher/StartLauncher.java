package com.quadero.tinylauncher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Starts the launcher (README's start command): installs stand-in apps in Robolectric's package
 * manager, starts the manifest's application and MainActivity as the HOME activity, prints the
 * labels the home screen shows and writes a PNG of the screen to target/home-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartLauncher extends LauncherTestBase {

    private static final String[] APPS = {"Calculator", "Calendar", "Camera", "Clock", "Contacts",
            "Files", "Gallery", "Maps", "Messages", "Music", "Notes", "Radio", "Weather"};
    /** On first start the dock takes up to four com.android apps. */
    private static final String[][] SYSTEM_APPS = {{"com.android.dialer", "Phone"},
            {"com.android.chrome", "Browser"}, {"com.android.mms", "SMS"}, {"com.android.settings", "Settings"}};

    @Test
    public void start() throws Exception {
        for (String[] app : SYSTEM_APPS) {
            installApp(app[0], app[1]);
        }
        MainActivity activity = startHomeWith(APPS);
        idle();
        View root = activity.getWindow().getDecorView();
        List<String> labels = new ArrayList<>();
        collectLabels(root, labels);
        System.out.println("Home screen shows: " + labels);
        System.out.println("Dock holds: " + model().getDockItems().stream().map(item -> item.getLabel())
                .collect(Collectors.toList()));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The wallpaper behind the home screen.
        canvas.drawColor(Color.rgb(0x26, 0x32, 0x38));
        root.draw(canvas);
        File file = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }

    private static void collectLabels(View view, List<String> labels) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            labels.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectLabels(group.getChildAt(i), labels);
            }
        }
    }
}
