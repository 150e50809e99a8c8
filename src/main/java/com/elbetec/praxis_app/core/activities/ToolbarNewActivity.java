/*
 * Base activity that builds its screen as a tree of layout nodes. onCreate creates a column root
 * with the app background and a 52 dp toolbar whose back button either navigates up or acts as
 * back, depending on an intent extra. attachLayoutListeners lets subclasses receive
 * onFirstLayoutPass and onLayoutChange with the content view's size. One alert overlay is created
 * on the first showAlert or showBusy call and then reused, shown or hidden by switching its
 * display, while isBusy only tracks the busy calls.
 */
package com.elbetec.praxis_app.core.activities;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.core.views.AlertView;
import com.elbetec.praxis_app.ui.YToolbar;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.ThemeManager;

public class ToolbarNewActivity extends AppCompatActivity {

    /**
     * Stops the listener from being added twice and tells onDestroy whether there is one to
     * remove.
     */
    private boolean globalLayoutListenerAttached = false;

    protected LayoutNode root;
    protected YToolbar toolbar;
    protected AlertView alert;

    protected static final String TAG = "ToolbarActivity";

    private boolean isBusy = false;

    /**
     * Watches the content view's size: reports the first layout pass and
     * every later change of width or height to the subclass.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Null until the first callback, which is how the first layout pass is told apart from
        // later ones.
        private Integer oldH;
        private Integer oldW;

        @Override
        public void onGlobalLayout() {
            final View contentView = findViewById(android.R.id.content);
            int h = contentView.getHeight();
            int w = contentView.getWidth();

            // The first size is stored at once, so the comparison below sees no change and
            // onLayoutChange is not also called for that pass.
            if (null == oldH) {
                ToolbarNewActivity.this.onFirstLayoutPass(w, h);
                this.oldH = h;
                this.oldW = w;
            }

            if (h != oldH || w != oldW) {
                this.oldH = h;
                this.oldW = w;

                ToolbarNewActivity.this.onLayoutChange(w, h);
            }
        }
    };

    /**
     * Reads the platform's status_bar_height dimension by name; getIdentifier returns 0 when no
     * such resource exists, and the result then stays 0 px.
     */
    protected int getStatusBarHeight() {
        int result = 0;

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (0 < resourceId) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Hook called once with the content view's width and height on the first layout after
     * attachLayoutListeners; empty here.
     */
    protected void onFirstLayoutPass(int w, int h) {

    }

    protected void onLayoutChange(int w, int h) {

    }

    protected boolean isRunning() {
        return getWindow().getDecorView().getRootView().isShown();
    }

    /**
     * Needs root, so it only works after onCreate; repeated calls add the listener only once.
     */
    protected void attachLayoutListeners() {
        if (false == globalLayoutListenerAttached && null != root) {
            root.view.getViewTreeObserver().addOnGlobalLayoutListener(this.globalLayoutListener);
            this.globalLayoutListenerAttached = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root is a relative-positioned column whose children stretch across; the toolbar is
        // its first child, so nodes appended later sit below it.
        root = new LayoutNode(this);
        root.setPositionType(YogaPositionType.RELATIVE);
        root.setFlexDirection(YogaFlexDirection.COLUMN);
        root.setAlignItems(YogaAlign.STRETCH);

        ThemeManager.getInstance2().applyStyle(root.view, "app-background");

        toolbar = new YToolbar(this);
        toolbar.setHeight(DisplayUtils.dpToPxInt(52));
        toolbar.setDisplayHomeAsUpEnabled(true);
        toolbar.setBackClickListener(this::handleBackNavigation);
        root.appendChild(toolbar);
    }

    /**
     * Navigates up to the parent activity only when the starting intent has NAVIGATION_TYPE equal
     * to NAVIGATION_UP; a missing extra or any other value, such as NAVIGATION_BACK, falls back to
     * onBackPressed.
     */
    private void handleBackNavigation() {
        if (getIntent().hasExtra(NAVIGATION_TYPE) && getIntent().getStringExtra(NAVIGATION_TYPE).equals(NAVIGATION_UP)) {
            NavUtils.navigateUpFromSameTask(this);
        }
        else {
            // normal back
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the listener only if attachLayoutListeners actually added it.
        if (this.globalLayoutListenerAttached && null != root) {
            root.view.getViewTreeObserver().removeOnGlobalLayoutListener(this.globalLayoutListener);
        }
    }

    /**
     * Intent extra key and values read by the back handling to choose between up and back
     * navigation.
     */
    public static final String NAVIGATION_TYPE = "extra_navigation_type";
    public static final String NAVIGATION_UP = "navigation_up";
    public static final String NAVIGATION_BACK = "navigation_back";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same decision as handleBackNavigation for the action bar home item; returning true marks
        // the item as handled.
        if (item.getItemId() == android.R.id.home) {
            if (getIntent().hasExtra(NAVIGATION_TYPE) && getIntent().getStringExtra(NAVIGATION_TYPE).equals(NAVIGATION_UP)) {
                NavUtils.navigateUpFromSameTask(this);
            }
            else {
                // normal back
                onBackPressed();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the overlay in alert style; unlike showBusy it leaves isBusy unchanged.
     */
    public void showAlert(String title, String text) {
        createAlert(title, text);
        alert.setStyle(AlertView.Style.ALERT);
        alert.setDisplay(YogaDisplay.FLEX);
        ((LayoutNode)alert.getParent()).applyToChildren();
    }

    public void showBusy(String title, String text) {
        createAlert(title, text);
        alert.setDisplay(YogaDisplay.FLEX);
        alert.setStyle(AlertView.Style.BUSY);
        this.isBusy = true;
        ((LayoutNode)alert.getParent()).applyToChildren();
    }

    public boolean isBusy() {
        return this.isBusy;
    }

    /**
     * Only shows an overlay that already exists; before any showAlert or showBusy(title, text)
     * call it just sets the flag.
     */
    public void showBusy() {
        this.isBusy = true;
        if (null != alert) {
            alert.setDisplay(YogaDisplay.FLEX);
            ((LayoutNode)alert.getParent()).applyToChildren();
        }
    }

    public void hideBusy() {
        this.isBusy = false;
        if (null != alert) {
            alert.setDisplay(YogaDisplay.NONE);
            ((LayoutNode)alert.getParent()).applyToChildren();
        }
    }

    protected void requestPermissionsOld(String[] request, int code) {
        ActivityCompat.requestPermissions(this, request, code);
    }

    protected void hideToolbar() {
        if (null != toolbar)
            toolbar.setDisplay(YogaDisplay.NONE);
    }

    protected void showToolbar() {
        if (null != toolbar)
            toolbar.setDisplay(YogaDisplay.FLEX);
    }

    /**
     * Creates the overlay on first use and appends it to root; later calls only replace title and
     * text, so one overlay serves every alert and busy state.
     */
    private void createAlert(String title, String text) {
        if (null == alert) {
            Log.d(TAG, "creating alert overlay");

            root.setPositionType(YogaPositionType.RELATIVE);

            alert = new AlertView(this);
            root.appendChild(alert);

            // Registering a click listener makes the overlay clickable, so taps on it are consumed
            // instead of reaching views beneath.
            alert.view.setOnClickListener(v -> {
                Log.d(TAG, "Exit");
            });

            // bringToFront orders it above its siblings; translationZ, available from API 21, also
            // lifts it above elevated views.
            alert.view.bringToFront();
            if (Build.VERSION.SDK_INT >= 21) {
                alert.view.setTranslationZ(100.0f);
            }
        }

        alert.title = title;
        alert.text = text;
    }

}
