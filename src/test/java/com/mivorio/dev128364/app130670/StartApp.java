/*
 * Boots the launcher with the server, the service host and MediaHost ready, and can tap one screen
 * chosen by the screen property. After 3 s of settling, it lays out the window, prints the visible
 * texts and draws it to a PNG. The static helpers are shared with the screen tests. tap looks up a
 * simple class name in the launcher's class-name array. list lays out a RecyclerView so its rows
 * exist.
 */
package com.mivorio.dev128364.app130670;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import com.mivorio.dev128364.app130670.stub.StubServer;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as Android would, on Robolectric as its host:
 * mvn -B -q test -Dtest=StartApp [-Dscreen=SimpleClassName]. Prints the screen's visible texts and
 * writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        ServiceHost host = new ServiceHost();
        MediaHost.install();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty value, or one that starts with $, leaves the launcher itself as the screen.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty() && !screen.startsWith("$")) {
            activity = tap(activity, screen);
        }
        host.settle(3000);
        View root = activity.getWindow().getDecorView();
        // At xhdpi's 2x density, the 720x1280 pixels match the 360x640 dp screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // Under the NATIVE graphics mode, draw produces real pixels for the PNG.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Taps the launcher's row of that screen and starts the screen it asks for. */
    static Activity tap(Activity launcher, String simpleName) throws Exception {
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        // The array holds fully qualified class names, and its index is used as the row position,
        // which assumes the rows follow the array's order.
        int position = Arrays.asList(classes).indexOf(launcher.getPackageName() + "." + simpleName);
        if (position < 0) {
            throw new IllegalArgumentException(simpleName + " is not on the launcher");
        }
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // The row view comes from the adapter, so the click listener receives the same view,
        // position and id that a real tap would give it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The activity is built from the intent the launcher started, so that screen sees its
        // extras just as it would on a device.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The screen's list, laid out at the screenshot's size so that its rows exist. */
    static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // RecyclerView creates its rows only during layout, so without this step
        // findViewHolderForAdapterPosition would find nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    /** The number of rows of the screen's list, or -1 without an adapter. */
    static int rows(Activity activity) {
        RecyclerView.Adapter adapter = list(activity).getAdapter();
        // -1 tells a list with no adapter apart from an empty one.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    static String text(Activity activity, int id) {
        // Throws if the id is missing or does not belong to a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void printTexts(View view) {
        // A hidden view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof WebView) {
            // A WebView's content holds no TextViews, so its last loaded URL is printed instead.
            System.out.println("[web page] " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            // The walk is depth-first in child order, so the lines come out in the order the views
            // appear in the layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
