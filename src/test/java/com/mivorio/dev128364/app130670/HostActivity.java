package com.mivorio.dev128364.app130670;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of an Activity's managed dialogs under Robolectric, which prepares a dialog only
 * when it creates it and keeps a removed one showing: as on Android, showDialog calls onPrepareDialog
 * on each show, and removeDialog dismisses the dialog it forgets.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                    from(int.class, id), from(Dialog.class, dialog), from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }

    @Override
    @Implementation
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
