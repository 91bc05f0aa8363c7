package com.example.zuizhongban;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (README): launches the app, runs the main looper for run.millis,
 * clicks the texts given in run.click (comma-separated, each followed by another run.millis), then prints
 * the resumed activity and the texts it shows and saves the screen as a PNG to run.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {
    @Test
    public void start() throws Exception {
        long millis = Long.getLong("run.millis", 5000);
        AppHost host = new AppHost();
        host.launch();
        host.run(millis);
        for (String text : System.getProperty("run.click", "").split(",")) {
            if (!text.isEmpty()) {
                host.click(text);
                host.run(millis);
            }
        }
        System.out.println("resumed: " + host.top().getClass().getName());
        for (String text : host.texts()) {
            System.out.println("  " + text.replace('\n', ' '));
        }
        String png = System.getProperty("run.png");
        if (png != null) {
            View root = host.top().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            for (Dialog d : host.dialogs()) {
                View v = d.getWindow().getDecorView();
                canvas.save();
                canvas.translate((root.getWidth() - v.getWidth()) / 2f, (root.getHeight() - v.getHeight()) / 2f);
                v.draw(canvas);
                canvas.restore();
            }
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen saved to " + png);
        }
    }
}
