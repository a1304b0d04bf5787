package com.pririrex.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririrex.libs.app_widgets.weather.utils.LibSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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
 * With -Dstart.widget it places a widget instead (see startWidget).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetHost.ParcellingAppWidgetManager.class)
public class Start {

    /**
     * A widget given with -Dstart.widget takes precedence, and then no activity is started.
     */
    @Test
    public void start() throws Exception {
        if (System.getProperty("start.widget") != null) {
            startWidget(System.getProperty("start.widget"));
            return;
        }
        Activity activity = startActivity(System.getProperty("start.activity", "MainActivity"),
                System.getProperty("start.extras", ""));
        show(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
        // ShadowDialog keeps dialogs after they are dismissed, so only those still showing are
        // printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("-- dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
    }

    /**
     * Places a widget of the provider class (taken among the manifest's receivers when it has no dot) at
     * -Dstart.size=WxH dp (110x110), with the battery at -Dstart.battery=% (57) as the system's sticky broadcast
     * and a weather widget's city at -Dstart.city=id (none), lets its work settle, draws it with its lists' rows
     * to target/start/&lt;Provider&gt;.png and, with -Dstart.configure=true, opens its configure activity.
     */
    static void startWidget(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The system creates the app's content providers as its process starts (WorkManager's initialiser among them).
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        // With the scale at 100 the level is a percentage: start.battery=57 gives 57 %. It is sent
        // before placing, so the widget finds it when it reads the battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("start.battery", 57)));
        String className = name;
        // A name with a dot is used as given. Otherwise the last receiver whose name ends in "." +
        // name is taken; with no match the bare name goes to Class.forName and fails there.
        for (ActivityInfo receiver : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers)
            if (!name.contains(".") && receiver.name.endsWith("." + name))
                className = receiver.name;
        // The size must be "WxH"; without an "x", size[1] throws ArrayIndexOutOfBoundsException.
        String[] size = System.getProperty("start.size", "110x110").split("x");
        int id = WidgetHost.place(Class.forName(className), Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        if (System.getProperty("start.city") != null) { // as the weather settings store it on OK
            // The widget was already updated by place, so it is updated again to draw with the
            // city.
            LibSettings.AppWidgets.setCityId(app, id, Long.getLong("start.city"));
            WidgetHost.update(id);
        }
        // The widget's work may post to loopers after place returns, so nothing is drawn until two
        // quiet seconds have passed.
        WidgetHost.settle();
        // A file name from the class name, e.g. "a.b.BatteryProvider" gives "BatteryProvider".
        show(WidgetHost.viewOf(id), className.substring(className.lastIndexOf('.') + 1));
        if (Boolean.getBoolean("start.configure")) {
            Activity settings = WidgetHost.configure(id);
            show(settings.getWindow().getDecorView(), settings.getClass().getSimpleName());
        }
    }

    static Activity startActivity(String name, String extras) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(name.contains(".") ? name : "com.pririrex.dashboard." + name)
                .asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // An empty extras string splits into one empty item, which is skipped. Each item is split
        // at its first '=', so "n=3,on=true,t=a=b" gives the int 3, the boolean true and the
        // string "a=b". An item without '=' throws, as does a whole number beyond the int range.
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

    /** Draws the view over a dark grey wallpaper to target/start/&lt;name&gt;.png and prints the texts it shows. */
    static void show(View view, String name) throws IOException {
        // The view must be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY); // the wallpaper, which a widget may let show through
        view.draw(new Canvas(bitmap));
        File file = new File("target/start", name + ".png");
        // The path is relative, so target/start is created under the working directory.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- " + name + ": " + file);
        printTexts(view);
    }

    static void printTexts(View view) {
        // An INVISIBLE or GONE view is skipped along with all its children; the rest print
        // depth-first, in the order of the view tree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
