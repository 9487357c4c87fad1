// The app's start: its manifest's launcher activity, run in its host, Robolectric. It does the
// host's part (Host.setUp), lets the splash run its course, then prints the screen now shown and
// saves a picture of it as target/screen.png. Run it with the README's start command.
package com.cyvevik.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevik.app.tomo.global.TomoSharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.setUp(app);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Host.launch(launcher);
        if (!Host.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000)) {
            throw new AssertionError(splash.getLocalClassName() + " opened nothing");
        }
        Activity shown = Host.launch(shadowOf(splash).getNextStartedActivity());

        System.out.println("Purchase state stored by " + splash.getLocalClassName() + ": "
                + TomoSharedPref.getPurchaseState(app));
        System.out.println("Screen: " + shown.getClass().getName());
        printTexts(shown.getWindow().getDecorView(), "  ");

        View root = shown.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File(System.getProperty("user.dir"), "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png);
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String name = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": "
                    + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
