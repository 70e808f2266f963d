/*
 * Renders MainActivity's first screen into a PNG file: it starts the family database stub, builds
 * the activity, draws its decor view into a bitmap of the same size and compresses that bitmap
 * into target/mainactivity.png. Native graphics mode makes the drawing real pixels.
 */
package com.evbevex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (README): MainActivity under Robolectric, the family database stand-in
 * running, and the screen written to target/mainactivity.png. Run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // The stub is not stopped here; the shutdown hook in FamilyDbProcess ends it when the JVM
        // exits.
        FamilyDbProcess.start();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // The qualifiers give a 400 by 1400 dp screen at xhdpi, twice the density, so the whole
        // long screen is captured at 800 by 2800 px.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/mainactivity.png")) {
            // PNG is lossless, so the quality argument has no effect on the image.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Pantalla de MainActivity en target/mainactivity.png");
    }
}
