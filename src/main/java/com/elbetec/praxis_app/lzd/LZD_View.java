/*
 * Base view that a logbook activity hosts. It keeps weak references to a logbook and to that
 * activity, and gives subclasses default hooks for menu items, menu clicks, refresh and state
 * saving, which here only log or return empty values. Subscriptions added to the composite
 * disposable are cleared when the view leaves its window.
 */
package com.elbetec.praxis_app.lzd;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MenuItem;

import com.elbetec.praxis_app.logbook.model.Logbook;

import app.form.layout.LayoutHost;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class LZD_View extends LayoutHost {
    protected final static String TAG = "LZD_View";

    public class MenuItemDesc {
        public int id;
        public String caption;
        public Drawable icon;
    }

    /**
     * Weak references keep the view from holding the logbook or activity alive, so getLogbook and
     * getLogbookActivity can return null once those objects are collected.
     */
    public WeakReference<Logbook> logbook;
    public WeakReference<LZD_LogbookActivity> logbookActivity;
    /** Subscriptions that end when the view is detached. */
    protected final CompositeDisposable compositeDisposable = new CompositeDisposable();

    public LZD_View(Logbook pLogbook, LZD_LogbookActivity pLogbookActivity) {
        super(pLogbookActivity);

        logbook = new WeakReference(pLogbook);
        logbookActivity = new WeakReference(pLogbookActivity);

        // Android saves view state only for views that have an id, so the fixed id and
        // setSaveEnabled together let this view take part in state saving.
        setId(100550);
        setSaveEnabled(true);
    }

    protected Logbook getLogbook() {
        return logbook.get();
    }
    protected LZD_LogbookActivity getLogbookActivity() { return logbookActivity.get(); }

    /***
     * view helpers
     */
    public List<MenuItemDesc> getOptionMenuItems() {
        return new ArrayList<MenuItemDesc>();
    }
    protected boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "clicked in menu: " + item.getItemId());
        return false;
    }
    public void refresh() {
        Log.d(TAG, "lzd_view refresh called");
    }

    /**
     * storing state
     */
    public void restoreState(String state) {
        Log.d(TAG, "lzd: restoring state from: " + state);
    }
    /**
     * By default there is no state to save; subclasses override this to return their own string.
     */
    public String saveState() {
        return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The subscription to the app-wide messages ends with the view.
        compositeDisposable.clear();
        super.onDetachedFromWindow();
    }
}
