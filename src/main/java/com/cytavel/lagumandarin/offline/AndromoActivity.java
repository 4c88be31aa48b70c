/*
 * Gives every screen one start-up order. onCreate lets the subclass set its layout, then either
 * shows the Up arrow when isParentReachable says so or hides the action bar. onPostCreate passes
 * colorPrimary to onToolbarSwatchReady and posts onDelayedAdLoad on a Handler. onDestroy withdraws
 * that post. Selecting the Up item finishes the screen.
 */
package com.cytavel.lagumandarin.offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's content and its action bar, hands the screen
 * the toolbar's colours once it is built, and loads the ad some time after the start.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds between onPostCreate and onDelayedAdLoad: one second.
     */
    private static final long AD_DELAY_MILLIS = 1000;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, so the
     * delayed load runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * A single Runnable instance is kept in a field so that onDestroy can remove exactly the
     * callback that onPostCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Whether one of the screen's parent activities is in this app, for the Up button. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String themeFamily) {
            // The activity must be an AndromoActivity or the cast throws. The first parent name
            // that resolves returns true, and an empty array returns false.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // getActivityInfo throws NameNotFoundException when no activity with that
                    // class name is declared for this package, so the loop moves on to the next
                    // name.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return false;
        }
    }

    /** Sets the screen's layout; called from onCreate before anything is looked up. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the screen is built with the toolbar's colour, and -1 for the screen to take its colours from the toolbar theme. */
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
    }

    /** Whether the screen colours its window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // getSupportActionBar is null when the theme gives no action bar; then neither the Up
        // arrow nor the hide is applied.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the screen's onCreate, which inflates the views that the swatch colours.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // Posted only after the swatch callback, so onDelayedAdLoad runs one AD_DELAY_MILLIS after
        // the screen is built.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so that a load still pending never reaches a destroyed
        // screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Adds the items common to every screen's options menu: none yet. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOptionalItems) {
        // Returning true keeps the menu shown even though nothing is added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes this screen instead of starting the parent, and returns true so
        // the selection is not passed on.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
