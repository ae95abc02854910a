/*
 * Gives every screen a shared start-up and Up navigation. onCreate applies a theme passed in the
 * intent, lets the subclass set its layout, wires the toolbar and Up arrow, reads the toolbar
 * colours and tracks the screen. onPostCreate then reports those colours to the subclass. Up
 * either goes back (detail screens) or returns to the launcher and finishes. Subclasses answer the
 * abstract questions that steer these steps.
 */
package com.mivorio.dev128364.app130670;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the layout, the toolbar as action bar and the Up arrow, and adds the
 * Preferences item to screens that ask for it.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether a screen is listed on the launcher, so that Up returns there. */
    public static class ParentChecker {
        private Boolean reachable;

        public boolean isReachable(MivorioActivity activity, String navigationStyle) {
            // The answer is computed on the first call and cached in this checker, so later calls
            // return it whatever activity or style they pass.
            if (reachable == null) {
                reachable = java.util.Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
            }
            return reachable;
        }
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called once the toolbar is set up, with its background and title colours. */
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
    }

    /** Called when ads have been loaded after a delay. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A theme id from the launching intent must be set before super.onCreate builds the
        // window. 0 means keep the manifest theme.
        int themeId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeId != 0) {
            setTheme(themeId);
        }
        super.onCreate(savedInstanceState);
        // The subclass sets its layout first, so that the toolbar can be found below.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar bar = getSupportActionBar();
                // Up shows for detail screens and for screens listed on the launcher.
                bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                // The toolbar colour comes from the activity theme's colorPrimary and the title
                // colour from the action bar's themed context. Either is 0 when the theme lacks
                // it.
                TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary, android.R.attr.textColorPrimary});
                int toolbarColor = colors.getColor(0, 0);
                colors.recycle();
                colors = bar.getThemedContext().obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
                int titleColor = colors.getColor(0, 0);
                colors.recycle();
                // The colours are stored rather than reported now, because the subclass's own
                // onCreate has not yet built its views.
                swatch = new int[] {toolbarColor, titleColor};
            }
        }
        Analytics.trackScreen(getActivityTitleForAnalytics(), getActivityTypeForAnalytics());
    }

    /** The toolbar's colours, reported once the screen's own onCreate has built its views. */
    private int[] swatch;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // swatch stays null when the toolbar is disabled or missing, so no colours are reported
        // then.
        if (swatch != null) {
            onToolbarSwatchReady(swatch[0], swatch[1]);
        }
    }

    protected void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    protected void setToolbarTitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        } else {
            setTitle(title);
        }
    }

    /** The flag tells whether the menu gets the Preferences item. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        // The item is added only when absent, so rebuilding the menu does not add a second
        // Preferences entry. CATEGORY_SECONDARY orders it after the primary items.
        if (showPreferences && menu.findItem(R.id.preferences) == null) {
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen returns to the screen below it on the back stack.
            if (isDetailActivity()) {
                onBackPressed();
            } else {
                if (isParentReachable()) {
                    // CLEAR_TOP with SINGLE_TOP reuses a launcher already on the stack instead of
                    // stacking a new one. The screen finishes in either case.
                    startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName())
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdHelper.onActivityStopped(this);
    }
}
