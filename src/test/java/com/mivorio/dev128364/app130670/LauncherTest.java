/*
 * Robolectric test of the app as started: it checks the application class, builds MainActivity
 * through setup, matches the launcher's list rows to screen classes by their index in
 * activity_000_classes, and opens one screen through StartApp.tap.
 */
package com.mivorio.dev128364.app130670;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as Android starts it: its application class, and the launcher's entries by their labels. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherListsItsScreensByLabelAndOpensTheTappedOne() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        // Equal sizes mean no class is listed twice, so indexOf finds the single row of
        // Custompage65640.
        assertEquals(classes.length, new HashSet<>(Arrays.asList(classes)).size());
        int position = Arrays.asList(classes).indexOf(Custompage65640.class.getName());
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // The adapter's item at a class's index is that screen's title, so the class array and the
        // list labels run in the same order.
        assertEquals(launcher.getString(R.string.Custompage65640_activity_title), list.getAdapter().getItem(position));
        assertTrue(StartApp.tap(launcher, "Custompage65640") instanceof Custompage65640);
    }
}
