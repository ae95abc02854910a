/*
 * Robolectric tests of the Contact1651 screen, opened through WebPageTest.open: which rows it
 * shows or removes, the intent each row tap starts, the insert intent its add-contact menu item
 * builds, and the toast each gives when nothing handles its intent. Started intents are read back
 * from the shadow activity's queue, so each check reads the intent of the click just made.
 */
package com.mivorio.dev128364.app130670;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The contact screen as the launcher opens it: its rows from the Contact1651_* strings and what a tap hands to other apps. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /**
     * Clicks the row, then takes the oldest started intent not yet read; it is null when the click
     * started nothing, and the caller's next dereference then fails the test.
     */
    private static Intent tap(Activity activity, int rowId) {
        activity.findViewById(rowId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheRowsOfTheSetStringsAndHidesTheEmptyOne() throws Exception {
        Activity activity = WebPageTest.open("Contact1651");
        assertEquals("Mivorio Studio", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.phone2Layout).getVisibility());
        assertEquals("Mobile", ((TextView) activity.findViewById(R.id.phone2Label)).getText().toString());
        // The test's name marks phone 3 as the row whose string is empty; GONE rather than
        // INVISIBLE means the row takes no space between phone 2 and phone 4.
        assertEquals(View.GONE, activity.findViewById(R.id.phone3Layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.phone4Layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.websiteSeparator).getVisibility());
        assertEquals("100 Main Street\nSpringfield", ((TextView) activity.findViewById(R.id.addressText)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.description).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.emailIcon)).getColorFilter());
    }

    @Test
    public void tapsOpenTheDialerMailBrowserAndMap() throws Exception {
        Activity activity = WebPageTest.open("Contact1651");
        Intent dial = tap(activity, R.id.phone4Layout);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // getSchemeSpecificPart drops the URI's scheme, so only the number after it is compared.
        assertEquals("+1 555 0142", dial.getData().getSchemeSpecificPart());
        Intent mail = tap(activity, R.id.emailLayout);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("hello@example.com", mail.getData().getSchemeSpecificPart());
        // The expected URL comes from the same string resource the screen reads, so the check
        // holds whatever that string is set to.
        assertEquals(activity.getString(R.string.Contact1651_website_url), tap(activity, R.id.websiteLayout).getDataString());
        Intent map = tap(activity, R.id.addressLayout);
        // Uri.decode undoes percent-encoding, so spaces in the label compare as spaces; the
        // coordinates appear twice, as the map center and as the query with the title in
        // parentheses.
        assertEquals("geo:40.7128,-74.0060?q=40.7128,-74.0060(Mivorio Studio)", Uri.decode(map.getDataString()));
    }

    @Test
    public void addContactFillsTheNewContactScreen() throws Exception {
        Activity activity = WebPageTest.open("Contact1651");
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact)));
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals("Contact Us", insert.getStringExtra("name"));
        assertEquals("+1 555 0100", insert.getStringExtra("phone"));
        // getIntExtra falls back to 0 when the extra is missing, which is neither TYPE_WORK nor
        // TYPE_MOBILE, so a missing type fails here.
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, insert.getIntExtra("phone_type", 0));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, insert.getIntExtra("secondary_phone_type", 0));
        assertEquals("+1 555 0142", insert.getStringExtra("tertiary_phone"));
        // Unlike the first two phone types, the third travels as a label string rather than an int
        // constant.
        assertEquals("Front desk", insert.getStringExtra("tertiary_phone_type"));
        assertEquals("hello@example.com", insert.getStringExtra("email"));
        assertEquals("100 Main Street\nSpringfield", insert.getStringExtra("postal"));
    }

    @Test
    public void eachTapToastsWhenNoAppTakesIt() throws Exception {
        Activity activity = WebPageTest.open("Contact1651");
        // With checkActivities on, startActivity throws ActivityNotFoundException for an intent
        // that no registered activity resolves, which is what sends each tap below to its fallback
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        int[][] toasts = {{R.id.phone1Layout, R.string.dialer_not_available}, {R.id.emailLayout, R.string.no_email_clients_configured},
                {R.id.websiteLayout, R.string.no_app_found_to_open_url}, {R.id.addressLayout, R.string.no_app_found_to_open_map_location}};
        for (int[] toast : toasts) {
            activity.findViewById(toast[0]).performClick();
            // Only the latest toast can be read, so each check follows its own click before the
            // next click replaces it.
            assertEquals(activity.getString(toast[1]), ShadowToast.getTextOfLatestToast());
        }
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact));
        assertEquals(activity.getString(R.string.contacts_app_not_available), ShadowToast.getTextOfLatestToast());
    }
}
