/*
 * Builds the start screen that MainActivity opens when no one is logged in. It consists of Yoga
 * layout nodes inside a scroll view: logo, title, an optional second title line and description,
 * an about button, and a register button and login link. On KitKat and later the content is laid
 * out under the status bar, so the logo's top margin grows by the status-bar height. Each action
 * only starts another activity: the about text, the first registration step from a freshly cleared
 * RegisterDispatcher, or the login screen. The layout is computed on the first layout pass and
 * again on every size change.
 */
package com.elbetec.praxis_app.core.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.ui.GreenButton;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.CaptionButton;
import app.form.layout.CircleIconButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class LaunchActivityII extends ToolbarActivity {

    private static final String TAG = "LaunchActivityII";

    // Functions

    private void openAboutText(View view ) {
        // The fixed value in the view_url extra is all that TextViewActivity receives from here.
        Intent i = new Intent( this, TextViewActivity.class );
        i.putExtra("view_url", "ueberdieapp");
        startActivity( i );
    }

    private void onNewRegistrationClicked(View view ) {
        // The shared dispatcher is cleared first and only then asked for the first-step intent, so
        // the new registration starts from its cleared state. The intent is built with the
        // application context.
        RegisterDispatcher dispatcher = RegisterDispatcher.getInstance();
        dispatcher.clear();
        startActivity( dispatcher.activityForFirstStep( getApplicationContext() ) );
    }

    private void onLoginClicked(View view ) {
        startActivity( new Intent( this, LoginActivity.class ) );
    }


    // Activity Methods

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // The toolbar is hidden; this screen draws its own header.
        hideToolbar();

        // Stays 0 below KitKat, where the content is not laid out under the status bar and the
        // logo needs no extra offset.
        int statusheight = 0;

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();

        Window window = getWindow();
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {

            // Clearing the translucent flag and requesting a stable fullscreen layout lets the
            // content extend under the status bar while the bar stays visible.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
                // setStatusBarColor exists only from Lollipop on, hence the nested version check.
                window.setStatusBarColor(Color.parseColor( "#55000000" ));
            }

            // Measured here because the content now starts behind the status bar; the value is
            // added to the logo's top margin below.
            statusheight = getStatusBarHeight();

        }

        ScrollView scrollview = new ScrollView( this );
        LayoutNode sv = new LayoutNode( scrollview );

        root.appendChild( sv );
        // SCROLL overflow lets the column grow taller than the scroll view instead of being
        // squeezed into its height.
        sv.setOverflow( YogaOverflow.SCROLL );

        //--------------------
        // Root
        //--------------------

        sv.setFlex( 1f );
        sv.setFlexDirection( YogaFlexDirection.COLUMN);

        //--------------------
        // Mainframe
        //--------------------

        LayoutNode containerNode = new LayoutNode( this );
        sv.appendChild( containerNode );

        containerNode.setFlexDirection( YogaFlexDirection.COLUMN );
        // Children are centered horizontally inside 20 dp of side padding.
        containerNode.setAlignItems( YogaAlign.CENTER );
        containerNode.setPadding( YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt( 20 ) );

        //--------------------
        //  App Logo
        //--------------------

        ImageView logo = new ImageView( this );
        logo.setImageResource( R.drawable.logo );

        LayoutNode logonode = new LayoutNode( logo );
        containerNode.appendChild( logonode );

        logonode.setWidth(  DisplayUtils.dpToPxInt(70) );
        logonode.setHeight( DisplayUtils.dpToPxInt(70) );
        // 54 dp converted to pixels plus the status-bar height in pixels, so the logo keeps the
        // same gap below the status bar whether or not the content starts behind it. Below KitKat
        // only the 54 dp apply.
        logonode.setMargin( YogaEdge.TOP, DisplayUtils.dpToPxInt(54) + statusheight );


        //--------------------
        //  App Title
        //--------------------

        TextLabel app_title = new TextLabel( this );
        containerNode.appendChild( app_title );
        String app_header = AppHelper.getString("app_header");
        String app_name = AppHelper.getString("app_name");

        // without a header the app name becomes the title and the second line is dropped
        if ( app_header.isEmpty() ) {
            app_header = app_name;
            app_name = "";
        }
        app_title.setLabelText( app_header );
        app_title.applyStyles( "label.appName.colored" );
        app_title.setMargin( YogaEdge.TOP, DisplayUtils.dpToPxInt(4) );

        // This also covers a name that was moved into the title above, so no second line is
        // created for it. When both strings are set, the header is the first line and the name is
        // the second.
        if ( !app_name.isEmpty() ) {
            TextLabel app_title2 = new TextLabel( this );
            app_title2.setLabelText( app_name );
            app_title2.applyStyles( "label.appName2.colored" );

            containerNode.appendChild( app_title2 );
        }


        //--------------------
        //  App Description
        //--------------------


        String app_description = AppHelper.getString("app_description");

        // Added only for a non-empty string. It spans the full width up to 400 dp with centered
        // text.
        if ( !app_description.isEmpty() ) {
            TextLabel description = new TextLabel( this );
            description.setLabelText( app_description );
            description.applyStyles( "label.centered.colored" );
            description.setMargin( YogaEdge.TOP, DisplayUtils.dpToPxInt(8) );
            description.setWidthPercent( 100f );
            description.setMaxWidth( DisplayUtils.dpToPxInt(400) );
            containerNode.appendChild( description );
        }

        //--------------------
        //  About
        //--------------------

        CircleIconButton about_icon = new CircleIconButton( this );
        LayoutNode about_node = new LayoutNode( about_icon );
        containerNode.appendChild( about_node );
        about_node.setMargin( YogaEdge.TOP, DisplayUtils.dpToPxInt(8) );

        // The caption is a single escaped character rather than a word.
        about_icon.setCaption( "\ue88f" );
        about_icon.setOnClickListener( view -> {
            openAboutText( view );
        } );


        //--------------------
        //  Buttons
        //--------------------

        LayoutNode buttonscontainer = new LayoutNode( this);
        containerNode.appendChild( buttonscontainer );

        buttonscontainer.setMinHeight(  DisplayUtils.dpToPxInt(50) );
        buttonscontainer.setWidthPercent( 100f );
        // Flex grow lets this container take any free height of its parent, and FLEX_END then
        // places the register button and login row at its bottom. The 50 dp minimum height and the
        // 60 dp top margin keep it apart from the content above.
        buttonscontainer.setFlexGrow( 1f );
        buttonscontainer.setFlexDirection( YogaFlexDirection.COLUMN );
        buttonscontainer.setJustifyContent( YogaJustify.FLEX_END );
        buttonscontainer.setAlignItems( YogaAlign.CENTER );

        buttonscontainer.setMargin( YogaEdge.TOP, DisplayUtils.dpToPxInt(60) );
        buttonscontainer.setMargin( YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(18) );

        // Register Button

        GreenButton register = new GreenButton( this );
        LayoutNode reg_node = new LayoutNode( register );
        buttonscontainer.appendChild( reg_node );
        register.setCaption( AppHelper.getString("new_registration") );
        reg_node.setMinHeight( DisplayUtils.dpToPxInt(40) );
        reg_node.setWidthPercent( 100f );
        reg_node.setMaxWidth( DisplayUtils.dpToPxInt(360) );

        register.setOnClickListener( view -> {
            onNewRegistrationClicked( view );
        } );


        //--------------------
        //  Existing Registration
        //--------------------

        LayoutNode login_label_container = new LayoutNode();
        // A row holding the prompt text and the login link side by side, centered on both axes.
        buttonscontainer.appendChild( login_label_container );
        login_label_container.setFlexDirection( YogaFlexDirection.ROW );
        login_label_container.setJustifyContent( YogaJustify.CENTER );
        login_label_container.setAlignItems( YogaAlign.CENTER );
        login_label_container.setPadding( YogaEdge.TOP, DisplayUtils.dpToPxInt(18) );

        // Login link

        TextLabel already_registered = new TextLabel( this );
        login_label_container.appendChild( already_registered );
        already_registered.setLabelText( AppHelper.getString( "already_registered" ) );
        already_registered.applyStyles( "label.centered" );

        CaptionButton login = new CaptionButton( this );
        LayoutNode login_node = new LayoutNode( login );
        login_label_container.appendChild( login_node );
        login.applyCaptionStyles( "label.centered.colored" );
        login.setCaption( AppHelper.getString( "login" ), Boolean.FALSE );
        // The link gets a 36 dp minimum height and a 10 dp gap from the prompt text.
        login_node.setMinHeight( DisplayUtils.dpToPxInt(36) );
        login_node.setMargin( YogaEdge.LEFT, DisplayUtils.dpToPxInt(10) );

        login.setOnClickListener( view -> {
            onLoginClicked( view );
        } );

        // Listeners are attached before the root view is added; the layout is computed in the two
        // overrides below.
        attachLayoutListeners();
        addContentView( root.view, new YogaLayout.LayoutParams( YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT) );
    }

    @Override
    protected void onFirstLayoutPass( int width, int height ) {
        // Lays out the whole tree for the size reported on the first pass and applies the frames
        // to the views. onLayoutChange repeats this for every later size.
        super.onFirstLayoutPass( width, height );
        root.calculateLayout( width, height );
        root.apply();
    }

    @Override
    protected void onLayoutChange( int width, int height ) {
        super.onLayoutChange( width, height );
        root.calculateLayout( width, height );
        root.apply();
    }
}
