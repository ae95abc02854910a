/*
 * Builds dial, mail-to and geo intents from plain strings and starts them through one helper. When
 * no activity handles an intent, the helper shows the given message as a short toast instead of
 * throwing.
 */
package com.mivorio.dev128364.app130670;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Hands a contact's number, address and location to the dialer, the mail app and the map; toasts when none is there. */
public class IntentHelper {

    public static void dialPhone(Context context, String number) {
        // Uri.fromParts encodes the number, so characters such as # reach the dialer intact.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)), R.string.dialer_not_available);
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        // An empty subject or body is left off the intent. Subject and body must not be null,
        // because equals is called on them.
        if (!subject.equals("")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (!body.equals("")) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        start(context, intent, R.string.no_email_clients_configured);
    }

    /** latLng is "lat,lng"; the label names the pin. */
    public static void showMapCoordinates(Context context, String latLng, String label) {
        // For example, "52.1,4.3" and "Office" give geo:52.1,4.3?q=52.1%2C4.3(Office), since
        // Uri.encode escapes the comma but keeps the parentheses.
        showMap(context, "geo:" + latLng + "?q=" + Uri.encode(latLng + "(" + label + ")"));
    }

    public static void showMapAddress(Context context, String address, String label) {
        // geo:0,0 with a q query asks the map app to search for the address text.
        showMap(context, "geo:0,0?q=" + Uri.encode(address));
    }

    private static void showMap(Context context, String geoUri) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)), R.string.no_app_found_to_open_map_location);
    }

    private static void start(Context context, Intent intent, int messageId) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
        }
    }
}
