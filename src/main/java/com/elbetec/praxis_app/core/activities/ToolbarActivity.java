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

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/*
Creates toolbar with yoga layout and attachment view for custom messages.
Give you a root layout node to attach your views
 */
public abstract class ToolbarActivity extends AppCompatActivity {
    protected static final String TAG = "ToolbarActivity";

    // -- main layout root
    protected LayoutNode root;

    protected YToolbar toolbar;
    protected AlertView alert;
    private boolean isBusy = false;
    protected CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -- crete root
        this.root = new LayoutNode(this);
        this.root.setPositionType(YogaPositionType.RELATIVE);
        this.root.setFlexDirection(YogaFlexDirection.COLUMN);
        this.root.setAlignItems(YogaAlign.STRETCH);
        ThemeManager.getInstance2().applyStyle(this.root.view, "app-background");
        // -- create toolbar here
        this.toolbar = new YToolbar(this);
        toolbar.setHeight(DisplayUtils.dpToPxInt(52));

        toolbar.setDisplayHomeAsUpEnabled(true);


        // -- on back event is handled via click
        this.toolbar.setBackClickListener(() -> {
            this.navigateBack();
        });
        this.root.appendChild(this.toolbar);
    }

    public static final String NAVIGATION_TYPE = "extra_navigation_type";
    public static final String NAVIGATION_UP = "navigation_up";
    public static final String NAVIGATION_BACK = "navigation_back";

    private void navigateBack() {
        // -- differentiate navigation types
        if (getIntent().hasExtra(NAVIGATION_TYPE) && getIntent().getStringExtra(NAVIGATION_TYPE).equals(NAVIGATION_UP)) {
            // -- shift to upper level and clear own from stack
            NavUtils.navigateUpFromSameTask(this);
        } else {
            // -- go back
            this.onBackPressed();
        }
    }

    /* Override methods from here and assign to the root any of your children. */

    /*
    Called when the content size changes.
     */
    protected void onLayoutChange(int width, int height) {
    }

    /*
    Called once when first it has ready dimensions.
     */
    protected void onFirstLayoutPass(int width, int height) {
    }

    /* Overriden code */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // -- deregister listeners
        if (this.globalLayoutListenerAttached) {
            // Removed only if attachLayoutListeners actually added it.
            if (this.root != null) {
                this.root.view.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            }
        }

        this.disposables.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // -- decide if navigate UP (save parent) or go BACK
            if (getIntent().hasExtra(NAVIGATION_TYPE) && getIntent().getStringExtra(NAVIGATION_TYPE).equals(NAVIGATION_UP)) {
                // once clear of own activity from stack
                NavUtils.navigateUpFromSameTask(this);
            } else {
                this.onBackPressed();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reuses the single alert overlay; its title and text are replaced on every call.
     */
    public void showBusy(String title, String text) {
        // -- if not already shown, create alert
        this.createAlert(title, text);
        // must show
        this.alert.setDisplay(YogaDisplay.FLEX);
        alert.setStyle(AlertView.Style.BUSY);
        this.isBusy = true;
        ((LayoutNode) this.alert.getParent()).applyToChildren();
    }

    public void hideBusy() {
        this.isBusy = false;
        // -- if alert exists, hide it
        if (this.alert != null) {
            // can hide
            this.alert.setDisplay(YogaDisplay.NONE);
            ((LayoutNode)this.alert.getParent()).applyToChildren();
        }
    }

    public void showAlert(String title, String text) {
        // -- if not already shown, create alert
        this.createAlert(title, text);
        // must show
        this.alert.setStyle(AlertView.Style.ALERT);
        this.alert.setDisplay(YogaDisplay.FLEX);
        ((LayoutNode) this.alert.getParent()).applyToChildren();
    }

    /*
    Show busy overlay without changing current alert title. If alert was not
    yet created, only sets the busy flag.
     */
    public void showBusy() {
        // -- show alert only if it exists
        this.isBusy = true;
        // Without an existing alert only the flag is set and nothing is shown.
        if (this.alert != null) {
            this.alert.setDisplay(YogaDisplay.FLEX);
            ((LayoutNode) this.alert.getParent()).applyToChildren();
        }
    }

    private void createAlert(String title, String text) {
        // if not already shown, create alert
        if (this.alert == null) {
            // create alert
            Log.d(TAG, "creating alert overlay");
            // The overlay is appended last and brought to front; translationZ 100 on API 21+ keeps
            // it above siblings drawn with elevation, such as a 4 dp tab bar.
            this.root.setPositionType(YogaPositionType.RELATIVE);
            this.alert = new AlertView(this);

            this.root.appendChild(this.alert);
            // Having a click listener makes the overlay take taps, so views under it receive none.
            this.alert.view.setOnClickListener(v -> {
                Log.d(TAG, "Exit");
            });
            //  -- bring on top of children
            this.alert.view.bringToFront();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.alert.view.setTranslationZ(100);
            }
        }

        this.alert.title = title;
        this.alert.text = text;
    }

    /* Attaches the global layout listener once. */
    protected void attachLayoutListeners() {
        // Does nothing while root is null, leaving the flag false so a later call can still
        // attach.
        if (!this.globalLayoutListenerAttached) {
            if (this.root != null) {
                this.root.view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
                this.globalLayoutListenerAttached = true;
            }
        }


    }

    protected void requestPermissionsOld(String[] permissions, int requestCode) {
        // -- requests permissions
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        private Integer oldHeight;
        private Integer oldWidth;

        @Override
        public void onGlobalLayout() {
            View content = findViewById(android.R.id.content);
            int currentHeight = content.getHeight();
            int currentWidth = content.getWidth();

            // The first pass calls onFirstLayoutPass and stores the size, so the check below is
            // false and onLayoutChange is not also called for it. After that, any change in width
            // or height calls onLayoutChange once.
            if (this.oldHeight == null) {
                onFirstLayoutPass(currentWidth, currentHeight);
                this.oldHeight = currentHeight;
                this.oldWidth = currentWidth;
            }

            if (currentHeight != this.oldHeight || currentWidth != this.oldWidth) {
                this.oldHeight = currentHeight;
                this.oldWidth = currentWidth;
                onLayoutChange(currentWidth, currentHeight);
            }
        }
    };
    private boolean globalLayoutListenerAttached = false;

    public boolean isBusy() {
        return this.isBusy;
    }

    // -- return statusbar height
    protected int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is not found, and the height is then 0.
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    protected boolean isRunning() {
        // isShown is true only while the decor view and all its ancestors are visible and attached
        // to a window.
        return getWindow().getDecorView().getRootView().isShown();
    }

    protected void hideToolbar() {
        if (this.toolbar != null) {
            this.toolbar.setDisplay(YogaDisplay.NONE);
        }
    }


    protected void showToolbar() {
        if (this.toolbar != null) {
            this.toolbar.setDisplay(YogaDisplay.FLEX);
        }
    }

}
