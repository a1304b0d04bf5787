package com.pririrex.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's start command, with Robolectric as the host. Its name keeps it out of the default test run:
 * <pre>mvn -q test -Dtest=Start [-Dstart.activity=MainActivity] [-Dstart.extras=name=value,...]</pre>
 * It starts the activity (a class name, taken in com.pririrex.dashboard when it has no dot) with the extras
 * (true/false as booleans, whole numbers as ints, the rest as strings), lets it settle, draws its window to
 * target/start/&lt;Activity&gt;.png and prints the texts the window and any dialog over it show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = startActivity(System.getProperty("start.activity", "MainActivity"),
                System.getProperty("start.extras", ""));
        show(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("-- dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
    }

    static Activity startActivity(String name, String extras) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(name.contains(".") ? name : "com.pririrex.dashboard." + name)
                .asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (String extra : extras.split(",")) {
            if (extra.isEmpty())
                continue;
            String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
            if (value.equals("true") || value.equals("false"))
                intent.putExtra(key, Boolean.parseBoolean(value));
            else if (value.matches("-?\\d+"))
                intent.putExtra(key, Integer.parseInt(value));
            else
                intent.putExtra(key, value);
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Draws the view to target/start/&lt;name&gt;.png and prints the texts it shows. */
    static void show(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/start", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- " + name + ": " + file);
        printTexts(view);
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
