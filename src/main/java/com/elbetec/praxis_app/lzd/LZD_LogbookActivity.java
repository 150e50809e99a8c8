/*
 * Hosts the screen of one LZD logbook. onCreate takes the logbook id from the "logbook_id" intent
 * extra and starts a background load. When the load finishes, refreshUI runs on the UI thread,
 * sets the toolbar title and replaces the body with a view built by a factory class chosen from
 * the logbook's type. The body's state string is saved with the instance state and reapplied
 * whenever a new view is built or the activity resumes. Each size change recomputes the Yoga
 * layout of root.
 */
package com.elbetec.praxis_app.lzd;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.YToolbar;
import com.elbetec.praxis_app.utils.Utils;

import app.form.layout.LayoutNode;

public class LZD_LogbookActivity extends ToolbarActivity {

    private static final String TAG = "lb: mainactivity";

    /**
     * Set once in onCreate. If the intent lacks the extra, it stays null and nothing is ever
     * loaded.
     */
    private String lb_uid;
    /**
     * Written on the background thread, then read by refreshUI after that call is posted to the UI
     * thread.
     */
    protected Logbook lb;

    private LayoutNode mainViewLayout;
    private LZD_View mainView;
    /**
     * Kept across view rebuilds so a freshly created view starts in the state the previous one
     * saved.
     */
    private String mainviewState;


    private
    void loadLogbook()
    {
        if (lb_uid != null) {

            lb = Logbook.loadLZDLogbook(lb_uid);

           runOnUiThread(() -> {
                refreshUI();
            });
        }
    }


    private void load(){


        AsyncTask.execute(() -> {
           // AsyncTask.execute runs the database read off the UI thread.
           loadLogbook();
        });

    }


    protected
    LZD_View createStartView()
    {
        LZD_View v = null;

        //set LogbookView
        String className = "lzd." + lb.type + ".LogbookFactory";
        // The class name follows "lzd.<type>.LogbookFactory", so each logbook type maps to its own
        // factory class. An unknown type or a failed instantiation is printed and yields null.
        try {

            LogbookComponentFactory f = (LogbookComponentFactory) Utils.newInstance(className);
            v = f.createStartView(lb, this);


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return v;
    }

    public
    YToolbar getToolbar()
    {
        return toolbar;
    }


    @Override
    protected
    void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        Log.d(TAG, "onActivityResult " + requestCode + " :: " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);


        // Only a result of 1 for request 2345 reloads the logbook and rebuilds the view; any other
        // result goes to super only.
        if(requestCode == 2345 && resultCode == 1)
        {

            load();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        lb_uid = intent.getStringExtra("logbook_id");


        // The load finishes asynchronously, so the first layout passes may run before any body
        // view exists.
        load();


        attachLayoutListeners();

        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }



    @Override
    protected
    void onFirstLayoutPass(int width, int height)
    {
        super.onFirstLayoutPass(width, height);
        // Computes the layout of root at the window size and applies it to the views.
        root.calculateLayout(width, height);
        root.apply();
    }


    @Override
    protected
    void onLayoutChange(int width, int height)
    {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }


    @Override
    protected
    void onRestoreInstanceState(Bundle instanceState)
    {
        super.onRestoreInstanceState(instanceState);

        // If mainView does not exist yet, the string is only stored here, and refreshUI applies it
        // once the view is built.
        mainviewState = instanceState.getString("mainview_state");

        if(mainView != null)
        {
            mainView.restoreState(mainviewState);
        }
    }


    @Override
    protected void onResume() {

        super.onResume();

        if(mainView != null)
        {
            mainView.restoreState(mainviewState);
            mainView.refresh();
        }
    }


    @Override
    protected
    void onSaveInstanceState(Bundle outState)
    {
        if(mainView != null)
        {
            // The state is also kept in the field, so a later rebuild in the same lifetime reuses
            // it.
            mainviewState = mainView.saveState();
            outState.putString("mainview_state", mainviewState);
        }

        super.onSaveInstanceState(outState);
    }


    public
    void redraw()
    {
        // Reruns the layout at the root's current pixel size, taking the same path as a size
        // change.
        onLayoutChange(root.view.getWidth(), root.view.getHeight());
    }



    public
    void refreshUI()
    {


        Log.d(TAG, "lzd: refreshing UI");

        if(lb == null)
        {
            return;
        }


        //set title
        String title = lb.name;

        toolbar.setTitle(title);


        if(mainViewLayout != null)
        {
            // The previous body is detached before the new one is built, so if createStartView
            // returns null the screen shows no body at all.
            root.removeChild(mainViewLayout);
            mainViewLayout = null;
            mainView = null;
        }


        //set LogbookView
        mainView = createStartView();

        if(mainView != null)
        {
            mainViewLayout = new LayoutNode(mainView);
            root.appendChild(mainViewLayout);

            //check for addMenu
            this.invalidateOptionsMenu();

            //reset state
            mainView.restoreState(mainviewState);
            mainView.refresh();

            // A redraw is needed because the new node was appended after the last layout pass.
            redraw();
        }

    }
}
