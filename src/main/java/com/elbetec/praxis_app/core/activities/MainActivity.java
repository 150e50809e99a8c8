/*
 * Shows the app name and a description centered as a start screen, and routes onward on each
 * resume. When GcmManager's Play Services check, called with true, passes, the user goes to
 * LaunchActivityII if AccountInfo reports no login, otherwise to TabActivity. In both cases this
 * activity then finishes. If the check fails, the screen stays up and the check runs again on the
 * next resume. The layout is computed on the first layout pass and on later size changes.
 */
package com.elbetec.praxis_app.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.firebase.GcmManager;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class MainActivity extends ToolbarActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Hiding the toolbar node leaves the whole root for the centered content.
        toolbar.setDisplay( YogaDisplay.NONE );

        LayoutNode center = new LayoutNode();
        // Flex 1 with both axes centered places the title and description in the middle of the
        // screen. The 90 dp bottom margin on the description is part of the centered group, so it
        // lifts the pair above the exact center.
        center.setFlex( 1f );
        center.setFlexDirection( YogaFlexDirection.COLUMN );
        center.setAlignItems( YogaAlign.CENTER );
        center.setJustifyContent( YogaJustify.CENTER );
        center.setPadding( YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16) );
        center.setPadding( YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(20) );

        root.appendChild( center );

        TextLabel apptitle = new TextLabel( this );
        apptitle.applyStyles( "label.appTitle" );
        apptitle.setLabelText( AppHelper.getString("app_name") );
        center.appendChild( apptitle );

        TextLabel description = new TextLabel( this );
        description.applyStyles( "label.darkColored.centered" );
        description.setLabelText( AppHelper.getString("start_title_description") );
        description.setMargin( YogaEdge.TOP, DisplayUtils.dpToPxInt(10) );
        description.setMargin( YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(90) );
        center.appendChild( description );

        attachLayoutListeners();
        addContentView( root.view, new YogaLayout.LayoutParams( YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT) );
    }

    @Override
    protected void onFirstLayoutPass( int width, int height ) {
        super.onFirstLayoutPass( width, height );
        // Lays out the tree for the given size and applies the frames; onLayoutChange does the
        // same for every later size.
        root.calculateLayout( width, height );
        root.apply();
    }

    @Override
    protected void onLayoutChange( int width, int height ) {
        super.onLayoutChange( width, height );
        root.calculateLayout( width, height );
        root.apply();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, not only in onCreate, so a failed check is repeated each time
        // the screen comes back to the foreground.
        if( GcmManager.getInstance().checkPlayServices( this, true ) ) {
            if ( !AccountInfo.getInstance().isLoggedIn() ) {
                startActivity( new Intent( this, LaunchActivityII.class ) );
            }
            else {
                startActivity( new Intent( this, TabActivity.class ) );
            }
            // Finishing after either start removes this screen from the back stack, so pressing
            // back on the next screen does not return here.
            this.finish();
        }
    }
}
