package com.belrato.dangdutnewpallapa2019offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the screen set its content view through the no-arg
 * setContentView() hook and sets up the action bar (Up when a parent screen is reachable). Once
 * the screen's own onCreate has run, onToolbarSwatchReady hands it the toolbar colours. The
 * analytics hooks and onDelayedAdLoad are stand-ins: nothing is sent and no ad is loaded.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go Up to: a class named in its
     * getParentClassNamesArray() other than the screen itself that exists in the app.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * flavor names the theme family the screen is drawn in; a parent is reachable the same
         * way in each.
         */
        public boolean isReachable(Activity activity, String flavor) {
            return findParentClass(activity) != null;
        }
    }

    private static Class<?> findParentClass(Activity activity) {
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            if (name == null || name.length() == 0 || name.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                Class<?> parent = Class.forName(name, false, activity.getClassLoader());
                if (Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // Not part of this app: not a parent.
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the screen's own onCreate, so the views it inflated there exist when the
     * toolbar colours are handed over.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        ActionBar actionBar = getSupportActionBar();
        Context toolbarContext = actionBar != null ? actionBar.getThemedContext() : this;
        onToolbarSwatchReady(color != 0 ? color : -1, ThemeUtils.getTitleColor(toolbarContext.getTheme()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = isParentReachable() ? findParentClass(this) : null;
            if (parent != null) {
                Intent up = new Intent(this, parent);
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(up);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screen's menu is complete once the screen has inflated its own: the base adds no items
     * (showDefaultItems asks for items of the base, which has none) and shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        return true;
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Colours of the toolbar: its background and its title; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Ad stand-in: the hook a late ad load would run from; nothing calls it in this build.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's content view.
     */
    protected abstract void setContentView();

    /**
     * Analytics stand-in: the screen's title as analytics would report it (nothing is sent).
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Analytics stand-in: the screen's type as analytics would report it (nothing is sent).
     */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
