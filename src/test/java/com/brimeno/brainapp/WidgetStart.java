/*
 * Robolectric plays the home screen for the streak widget in a single test. The prefs file and
 * time zone are put in place before any widget is created, so the widget code sees them from its
 * first update. The shadow widget manager then inflates the views. Each view's visible text is
 * collected, its containers are clicked, and it is drawn to a bitmap and saved. Output goes only
 * to standard output and PNG files, and the test makes no assertions.
 */
package com.brimeno.brainapp;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The start: does the launcher's part. It puts the app's HomeWidgetPreferences.xml (-Dprefs) in
 * place, optionally sets the time zone (-Dtz), places two widgets, prints what each shows and the
 * link that a tap on it opens, writes a PNG of each into -Dpng (default target/widget-png) and
 * prints HomeWidgetPreferences as the update left it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The default zone is JVM-wide and set before createWidgets, so any time the widget code
        // works out during creation uses it.
        if (System.getProperty("tz") != null) TimeZone.setDefault(TimeZone.getTimeZone(System.getProperty("tz")));
        File sharedPrefs = new File(context.getDataDir(), "shared_prefs");
        sharedPrefs.mkdirs();
        // -Dprefs has no default; without it Path.of receives null and throws, ending the run
        // before any widget is placed.
        Files.copy(Path.of(System.getProperty("prefs")), new File(sharedPrefs, "HomeWidgetPreferences.xml").toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(context));
        // Robolectric inflates this layout once per widget and calls the provider's onUpdate with
        // the new ids, so the views already carry what the update set.
        int[] ids = launcher.createWidgets(IQMastersStreakWidget.class, R.layout.today_not_completed_widget, 2);
        File pngDir = new File(System.getProperty("png", "target/widget-png"));
        pngDir.mkdirs();
        for (int id : ids) {
            View view = launcher.getViewFor(id);
            StringBuilder texts = new StringBuilder();
            collectTexts(view, texts);
            System.out.println("widget " + id + ":" + texts);

            // findViewById gives null for containers absent from the current view, so only those
            // present are clicked.
            for (int container : new int[]{R.id.today_completed, R.id.today_not_completed, R.id.today_not_completed_timer}) {
                View inner = view.findViewById(container);
                if (inner != null) inner.performClick();
            }
            // This takes the first recorded start off the queue, so if two containers fired, the
            // second intent stays queued for the next widget.
            Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("  tap opens " + launch.getComponent().getShortClassName() + " " + launch.getDataString());

            // The view must be measured and laid out at a fixed 320×150 pixels before draw, or it
            // has no size and renders nothing.
            view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 320, 150);
            Bitmap bitmap = Bitmap.createBitmap(320, 150, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File png = new File(pngDir, "widget-" + id + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture " + png.getAbsolutePath());
        }
        // TreeMap sorts the keys so the printed map has a stable order.
        System.out.println("HomeWidgetPreferences: "
                + new TreeMap<>(context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).getAll()));
    }

    /**
     * The walk is depth-first and pre-order. A view that is INVISIBLE or GONE is skipped along
     * with all its children, and empty TextViews add nothing.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
