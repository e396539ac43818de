package com.belvoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start runner (not a test; `mvn test` skips it): boots the app under Robolectric from the
 * manifest's launcher intent, runs the main looper, follows each activity that the top one starts,
 * writes a PNG of the top screen to target/start.png and prints which activity is on top.
 * Run: mvn -q test -Dtest=StartApp [-Dstart.returning=true] [-Dstart.seconds=6]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("start.returning")) {
            app.getSharedPreferences("TShare", Context.MODE_PRIVATE).edit().putInt("lc", 1).commit();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name);
        Activity top = launch(intent);
        int seconds = Integer.getInteger("start.seconds", 6);
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("started: " + next.getComponent().getClassName());
                top = launch(next);
            }
        }
        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("top activity: " + top.getClass().getName() + (top.isFinishing() ? " (finishing)" : ""));
        System.out.println("screen: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
