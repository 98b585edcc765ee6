package com.obvozo.aneiv.ng.lite;

import android.app.Activity;

public class TabListener<T extends android.support.v4.a.l> implements android.support.v7.app.a.d {

    /**
     * Created on the first selection and then reused, so later selections reattach the same
     * instance instead of building a new one.
     */
    private android.support.v4.a.l fragment;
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
    public void a(android.support.v7.app.a.c tab, android.support.v4.a.v ft) {

        // check if fragment already exists
        if (fragment == null) {

            // if not, instantiate and add it to the activity
            fragment = android.support.v4.a.l.a(activity, fragmentClass.getName());
            ft.a(R.id.fragmentContainer, fragment, tag);
        } else {

            // if it exists, simply attach it in order to show it
            ft.c(fragment);
        }

        // save state of currently active tab
        app.getPrefsEditor().putInt("pref_activeTab", tab.a()).commit();
        // The tag must be a decimal integer string; any other tag throws NumberFormatException on
        // selection.
        app.getPrefsEditor().putInt("pref_activeTab_Id", Integer.valueOf(tag)).commit();

    }

    // tab unselected
    @Override
    public void b(android.support.v7.app.a.c tab, android.support.v4.a.v ft) {

        if (fragment != null) {

            // detach the fragment, because another one is being attached
            ft.b(fragment);

        }
    }

    // tab reselected
    @Override
    public void c(android.support.v7.app.a.c tab, android.support.v4.a.v ft) {
    }
}
