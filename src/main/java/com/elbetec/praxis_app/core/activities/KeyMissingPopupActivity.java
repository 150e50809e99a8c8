/*
 * Shows a screen for keystore problems whose content is driven by events from KeystoreService.
 * onCreate builds a Yoga layout node tree with an error label and four actions, then subscribes to
 * the service's subject. The scan, create and recheck actions start hidden. Each event goes
 * through applyKeystoreState, which hides everything, shows the subset that fits the state and
 * lays the tree out again, or closes the screen once the event reports canBeUsed(). The actions
 * close the screen, launch a QR scan after a permission check, create a new key after a
 * confirmation, or query the remote status again after a reachability check. Every Rx subscription
 * is collected in one CompositeDisposable that onDestroy disposes.
 */
package com.elbetec.praxis_app.core.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyScanActivity;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.KeystoreService;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import app.form.layout.CaptionButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class KeyMissingPopupActivity extends ToolbarActivity {

    /**
     * Log tag shared by all messages of this screen.
     */
    protected static final String TAG = "tab:";
    /**
     * Request code passed to requestPermissionsOld and matched again in
     * onRequestPermissionsResult, so that answer is tied to the scan button.
     */
    private static final int REQUEST_GRANT_QRCODESCAN_PERMISSIONS = 1245;
    /**
     * Holds the keystore-event, key-creation and recheck subscriptions so onDestroy can cancel
     * them all at once.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Progress dialog of a running key creation. It is null until the first creation starts and is
     * replaced on each new one, so the result and error handlers only close the latest one.
     */
    private ProgressDialog pd = null;

    // region Functions

    private void onCreateKeyResult( String result ) {
        // Runs on the main thread with the one value that take(1) lets through; it only closes the
        // progress dialog if it is still showing and leaves the screen content to the
        // keystore-event subscription.
        Log.d(TAG, "ks: creating new key result: " + result);
        if (pd!=null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * Error path of the key creation: the progress dialog is closed first, then the throwable's
     * message is shown as the alert body under a fixed localized title with a single OK button.
     */
    private void onCreateKeyError( Throwable throwable ) {
        Log.d(TAG, "ks: got some error: " + throwable.getMessage());
        if (pd!=null && pd.isShowing()) {
            pd.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppHelper.getString("ks_create_key_error"));
        builder.setMessage(throwable.getMessage());
        builder.setPositiveButton(AppHelper.getString("ok"), (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Positive-button handler of the confirmation dialog. It closes that dialog, shows a progress
     * dialog stored in pd, and runs createNewKey on the io scheduler. Results arrive on the main
     * thread, where the dialogs may be touched. take(1) ends the subscription after the first
     * emitted value, so later emissions never reach onCreateKeyResult.
     */
    private void onCreateKeyConfirmed( View view, DialogInterface dialog, int which ) {
        dialog.dismiss();
        pd = ProgressDialog.show( view.getContext(), "", AppHelper.getString("ks_creating_new_key") );
        Disposable rxDisposable = ServiceLocator.getInstance().getService(KeystoreService.class)
                .createNewKey()
                .take(1L)
                .subscribeOn(Schedulers.io() )
                .observeOn(AndroidSchedulers.mainThread() )
                .subscribe(each -> onCreateKeyResult(each),
                   err -> onCreateKeyError(err),
                   () -> Log.d(TAG, "ks: creating new key finished") );

        // Registering the subscription lets onDestroy cancel a creation that is still running when
        // the screen is destroyed.
        disposable.add( rxDisposable );
    }

    /**
     * Without the QR-code permissions the scan is deferred: the request is sent and
     * onRequestPermissionsResult starts the scan only if every permission was granted. When the
     * permissions are already held, the scan starts at once.
     */
    private void onScanKeyClicked( View view ) {
        if (!MyApplication.instance.isPermitted(TeleMedOVSService.QRCODE_PERMISSIONS)) {
            requestPermissionsOld(TeleMedOVSService.QRCODE_PERMISSIONS, REQUEST_GRANT_QRCODESCAN_PERMISSIONS);
        }
        else {
            startQRScan();
        }
    }

    private void onRecheckKeystoreClicked( View view ) {
        // This local pd shadows the field, so the key-creation dialog is not touched. This one is
        // closed through ProgressDialogHelper on both the result and the error path.
        ProgressDialog pd = ProgressDialogHelper.show(this, AppHelper.getString("progress_dialog_generic_message"));
        disposable.add( ServiceLocator.getInstance().getService(ReachabilityMonitor.class)
                .getState()
                .subscribeOn(Schedulers.io())
                .map(reachability -> {
                    // An unreachable state becomes an error by throwing inside map. RxJava routes
                    // the exception to the error callback below, which shows its localized
                    // message. The remote check is therefore skipped while offline.
                    if (!reachability.isReachable()) {
                        throw new RuntimeException(AppHelper.getString("ks_no_internet"));
                    } else {
                        // When reachable, the value is replaced by the service itself so flatMap
                        // can switch to its checkRemoteStatusRX stream.
                        return  ServiceLocator.getInstance().getService(KeystoreService.class);
                    }
                })
                .flatMap(each -> each.checkRemoteStatusRX())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    normal -> {
                        // A normal result only logs and closes the progress dialog; nothing on
                        // screen is changed here.
                        Log.d(TAG, "rx: normal result: " + normal );
                        ProgressDialogHelper.dismiss(pd);
                    },
                    err -> {
                        // Covers both the offline case thrown above and failures of the remote
                        // check: the dialog is closed and the error message is shown with a single
                        // OK button.
                        Log.d(TAG, "rx: error result: " + err.getMessage() );
                        ProgressDialogHelper.dismiss(pd);

                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        builder.setMessage(err.getMessage());
                        builder.setPositiveButton(AppHelper.getString("ok"), (dialog, which) -> {
                            dialog.dismiss();
                        });
                        builder.show();
                    }
                ) );
    }

    private void refreshLayout() {
        // Runs the layout again with the root view's current width and height, so nodes switched
        // between NONE and FLEX are positioned anew without waiting for a size change.
        onLayoutChange( root.view.getWidth(), root.view.getHeight() );
    }

    private void startQRScan() {
        // Opens the scan screen for a result under request code 100.
        startActivityForResult( new Intent( this, SettingsSecurityKeyScanActivity.class), 100 );
    }

    private void onSkipClicked( View view ) {
        // Skipping only closes this screen; nothing is changed in the keystore service.
        this.finish();
    }

    /**
     * Maps one keystore event onto the view. All three buttons and the label are first reset to
     * hidden and empty, so each event starts from the same state and nothing shown for an earlier
     * event stays visible. Since event.state holds one value, at most one of the state branches
     * below applies, and a state matching none of them leaves everything hidden. Example:
     * CANNOTDECRYPT shows the label with the ks_cannot_decrypt text plus the scan and create
     * buttons, while recheck stays hidden.
     */
    private void applyKeystoreState(  LayoutNode scanNodeBtn,
                                      LayoutNode createNewBtn,
                                      LayoutNode recheckBtn,
                                      TextLabel errorLabel,
                                      KeystoreService.Event event ) {

        Log.d( TAG, "got keystore event in KeyMissingPopupActivity" );

        scanNodeBtn.setDisplay( YogaDisplay.NONE );
        createNewBtn.setDisplay( YogaDisplay.NONE );
        recheckBtn.setDisplay( YogaDisplay.NONE );

        errorLabel.setDisplay( YogaDisplay.NONE );
        errorLabel.setLabelText( "" );

        // finish() does not return from this method, so the state branches and the layout refresh
        // below still run for an event that can be used.
        if ( event.canBeUsed() ) {
            this.finish();
        }

        // A missing and a present secret key are treated the same: the ks_wo_internet text and
        // only the recheck button.
        if ( event.state == KeystoreService.State.SECRETKEYMISSING ) {
            errorLabel.setLabelText( AppHelper.getString("ks_wo_internet") );
            errorLabel.setDisplay( YogaDisplay.FLEX );
            recheckBtn.setDisplay( YogaDisplay.FLEX );
        }

        if ( event.state == KeystoreService.State.SECRETKEYPRESENT ) {
            errorLabel.setLabelText( AppHelper.getString("ks_wo_internet") );
            errorLabel.setDisplay( YogaDisplay.FLEX );
            recheckBtn.setDisplay( YogaDisplay.FLEX );
        }

        if (event.state== KeystoreService.State.CANNOTDECRYPT) {
            errorLabel.setLabelText(AppHelper.getString("ks_cannot_decrypt"));
            errorLabel.setDisplay(YogaDisplay.FLEX);

            scanNodeBtn.setDisplay(YogaDisplay.FLEX);
            createNewBtn.setDisplay(YogaDisplay.FLEX);
        }

        if (event.state== KeystoreService.State.CANNOTDECRYPTOLD) {
            errorLabel.setLabelText(AppHelper.getString("ks_cannot_decrypt_old"));
            errorLabel.setDisplay(YogaDisplay.FLEX);
            recheckBtn.setDisplay( YogaDisplay.FLEX );
        }

        // A corrupt keystore offers only key creation and leaves the label hidden and empty.
        if (event.state== KeystoreService.State.CORRUPT) {
            createNewBtn.setDisplay(YogaDisplay.FLEX);
        }

        // Handled like CANNOTDECRYPTOLD, with the same text and the recheck button.
        if (event.state== KeystoreService.State.CORRUPTOLD) {
            errorLabel.setLabelText(AppHelper.getString("ks_cannot_decrypt_old"));
            errorLabel.setDisplay(YogaDisplay.FLEX);
            recheckBtn.setDisplay( YogaDisplay.FLEX );
        }

        // The visibility changes above only take effect on screen after the tree is laid out
        // again.
        refreshLayout();
    }

    /**
     * Key creation is gated behind a dialog whose title and message strings are joined by a
     * newline. Only OK goes on to onCreateKeyConfirmed, which receives the clicked view for its
     * context. Cancel has no listener and just closes the dialog.
     */
    private void confirmCreateKey( View view ) {
        Log.d( TAG, "ks: create new key button clicked" );

        AlertDialog.Builder builder = new AlertDialog.Builder( view.getContext() );
        builder.setMessage(AppHelper.getString("ks_confirm_key_creation_title") + "\n" + AppHelper.getString("ks_confirm_key_creation"));
        builder.setPositiveButton(AppHelper.getString("ok"), (dialog, which) -> {
            onCreateKeyConfirmed( view, dialog, which );
        });
        builder.setNegativeButton( AppHelper.getString("cancel"), null );
        builder.show();
    }

    // endregion

    // region Activity Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle( AppHelper.getString("security_key") );
        // Up navigation is disabled on the toolbar.
        toolbar.setDisplayHomeAsUpEnabled( false );

        // The content sits in a ScrollView node with flex 1, so it fills the free space of root
        // and scrolls when it is taller.
        ScrollView scrollView = new ScrollView( this );
        LayoutNode scrollNode = new LayoutNode( scrollView );
        scrollNode.setFlex( 1f );
        root.appendChild( scrollNode );

        LayoutNode contentNode = new LayoutNode( this );
        scrollNode.appendChild( contentNode );
        contentNode.setPadding( YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(20) );

        // label
        TextLabel key_missing_header = new TextLabel( this );
        contentNode.appendChild( key_missing_header );
        key_missing_header.applyStyles( "label.colored.uppercased" );
        key_missing_header.setLabelText( AppHelper.getString("ks_key_missing_header") );
        key_missing_header.setMargin( YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16) );
        key_missing_header.setMargin( YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10) );

        LayoutNode errorBox = new LayoutNode( this );
        contentNode.appendChild( errorBox );
        errorBox.view.setBackgroundColor( Color.WHITE );
        errorBox.setPadding( YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(20) );
        errorBox.setPadding( YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16) );

        TextLabel errorLabel = new TextLabel( this );
        errorBox.appendChild( errorLabel );
        errorLabel.applyStyles( "label.black.centered" );
        // Starts empty; its text and visibility are set only by applyKeystoreState.
        errorLabel.setLabelText( "" );
        // Full width capped at 600 dp and centered, so on wide screens the text stays in a
        // centered column.
        errorLabel.setWidthPercent( 100f );
        errorLabel.setMaxWidth( DisplayUtils.dpToPxInt(600) );
        errorLabel.setAlignSelf( YogaAlign.CENTER );

        //--------------------------
        // buttons
        LayoutNode buttonsNode = new LayoutNode( this);
        contentNode.appendChild( buttonsNode );
        buttonsNode.setAlignSelf( YogaAlign.CENTER );
        buttonsNode.setWidthPercent( 100f );
        // The buttons column is full width up to 392 dp and centered under the error box.
        buttonsNode.setMaxWidth( DisplayUtils.dpToPxInt(392) );
        buttonsNode.setPadding( YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16) );
        buttonsNode.setPadding( YogaEdge.TOP, DisplayUtils.dpToPxInt(20) );
        buttonsNode.setFlexDirection( YogaFlexDirection.COLUMN );

        GreenButton scanKey = new GreenButton( this );
        LayoutNode scanKeyNode = new LayoutNode( scanKey );
        buttonsNode.appendChild( scanKeyNode );
        scanKeyNode.setMargin( YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(13) );
        // Hidden until an event asks for it; the same holds for the create and recheck buttons
        // below.
        scanKeyNode.setDisplay(YogaDisplay.NONE);

        scanKey.setCaption( AppHelper.getString("ks_scan_new_key"), Boolean.FALSE );
        scanKey.setOnClickListener( view -> {
            onScanKeyClicked(view);
        } );

        GreenButton createNewKey = new GreenButton( this );
        LayoutNode createNewKeyNode = new LayoutNode( createNewKey );
        buttonsNode.appendChild( createNewKeyNode );
        createNewKeyNode.setMargin( YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(13) );
        createNewKeyNode.setDisplay(YogaDisplay.NONE);
        createNewKey.setCaption( AppHelper.getString("ks_create_new_key"), Boolean.FALSE );
        createNewKey.setOnClickListener( view -> {
            confirmCreateKey( view );
        } );

        GreenButton recheckKeystore = new GreenButton( this );
        LayoutNode recheckKeystoreNode = new LayoutNode( recheckKeystore );
        buttonsNode.appendChild( recheckKeystoreNode );
        recheckKeystoreNode.setMargin( YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(13) );
        recheckKeystoreNode.setDisplay( YogaDisplay.NONE );
        recheckKeystore.setCaption( AppHelper.getString("ks_recheck_keystore"), Boolean.FALSE );
        recheckKeystore.setOnClickListener( view -> {
            onRecheckKeystoreClicked( view );
        } );

        // Skip is never hidden by any code here, so the screen can always be left whatever the
        // keystore state.
        CaptionButton skipUsingKey = new CaptionButton( this );
        skipUsingKey.setCaption( AppHelper.getString("ks_skip_using_key"), Boolean.FALSE );
        skipUsingKey.applyCaptionStyles( "label.darkColored.centered" );
        LayoutNode skipUsingKeyNode = skipUsingKey.getLayout();
        buttonsNode.appendChild( skipUsingKeyNode );
        skipUsingKeyNode.setAlignSelf( YogaAlign.CENTER );
        skipUsingKeyNode.setHeight( DisplayUtils.dpToPxInt(40) );
        skipUsingKeyNode.setMargin( YogaEdge.TOP, DisplayUtils.dpToPxInt(5) );
        skipUsingKeyNode.setMargin( YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(13) );

        skipUsingKey.setOnClickListener( view -> {
            onSkipClicked( view );
        } );

        //-----------
        // register for updates that are coming from the keystore service
        Disposable rxDisposable = ServiceLocator.getInstance().getService(KeystoreService.class)
                .getSubject()
                .observeOn(AndroidSchedulers.mainThread() )
                .subscribe(each -> {
                    // Events are observed on the main thread because applyKeystoreState changes
                    // views and may call finish. The node references are captured from onCreate's
                    // locals.
                    applyKeystoreState( scanKeyNode, createNewKeyNode, recheckKeystoreNode, errorLabel, each );
                });

        // Added to the composite so onDestroy stops the event stream.
        disposable.add( rxDisposable );

        // Layout listeners are attached before the root view is added. The layout itself is
        // computed in onFirstLayoutPass and onLayoutChange.
        attachLayoutListeners();
        addContentView( root.view, new YogaLayout.LayoutParams( YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d( TAG, "disposing in KeyMissingPopupActivity..." );
        // Disposing cancels every subscription collected so far; a disposed CompositeDisposable
        // also disposes anything added to it later right away.
        disposable.dispose();
    }

    @Override
    protected void onFirstLayoutPass( int width, int height ) {
        // Computes the Yoga layout for the size handed in and applies the resulting frames to the
        // views.
        super.onFirstLayoutPass( width, height );
        root.calculateLayout( width, height );
        root.apply();
    }

    @Override
    protected void onLayoutChange( int width, int height ) {
        // The same pass repeats on every later size change, and refreshLayout calls it with the
        // current size.
        super.onLayoutChange( width, height );
        root.calculateLayout( width, height );
        root.apply();
    }

    // endregion

    // region Permissions

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // Only the scan permission request is handled; other request codes fall through without
        // action, and a denied request leaves the screen as it is.
        switch(requestCode) {
            case REQUEST_GRANT_QRCODESCAN_PERMISSIONS: {
                boolean hasPermission = grantResults.length > 0;
                // A single denied result blocks the scan. An empty array blocks it as well.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) hasPermission = false;
                }
                if (hasPermission) startQRScan();
            }
        }
    }

    // endregion

}
