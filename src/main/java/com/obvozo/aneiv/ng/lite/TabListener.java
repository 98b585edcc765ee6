package com.obvozo.aneiv.ng.lite;

import android.app.Activity;

public class TabListener<T extends android.support.v4.app.Fragment> implements android.support.v7.app.ActionBar.TabListener {

    /**
     * Created on the first selection and then reused, so later selections reattach the same
     * instance instead of building a new one.
     */
    private android.support.v4.app.Fragment fragment;
    private final Activity activity;
    private final String tag;
    private final Class<T> fragmentClass;
    private GlobalVars app;

    public TabListener(Activity activity, String tag, Class<T> fragmentClass) {
        this.activity = activity;
        this.tag = tag;
        this.fragmentClass = fragmentClass;
        // The application object must be a GlobalVars, or the cast throws here.
        app = (GlobalVars) this.activity.getApplication();
    }

    // tab selected
    @Override
    public void onTabSelected(android.support.v7.app.ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {

        // check if fragment already exists
        if (fragment == null) {

            // if not, instantiate and add it to the activity
            fragment = android.support.v4.app.Fragment.instantiate(activity, fragmentClass.getName());
            ft.add(R.id.fragmentContainer, fragment, tag);
        } else {

            // if it exists, simply attach it in order to show it
            ft.attach(fragment);
        }

        // save state of currently active tab
        app.getPrefsEditor().putInt("pref_activeTab", tab.getPosition()).commit();
        // The tag must be a decimal integer string; any other tag throws NumberFormatException on
        // selection.
        app.getPrefsEditor().putInt("pref_activeTab_Id", Integer.valueOf(tag)).commit();

    }

    // tab unselected
    @Override
    public void onTabUnselected(android.support.v7.app.ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {

        if (fragment != null) {

            // detach the fragment, because another one is being attached
            ft.detach(fragment);

        }
    }

    // tab reselected
    @Override
    public void onTabReselected(android.support.v7.app.ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
    }
}
