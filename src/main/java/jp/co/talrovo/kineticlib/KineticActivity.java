/*
 * Abstract Android activity that keeps all start-up and engine behavior in a
 * KineticActivityDelegate and forwards each lifecycle callback, dialog and menu hook, and handler
 * setter to it. For create, start, resume, pause, stop, destroy, configuration and new-intent
 * callbacks, the framework's super method runs first. Activity results, low memory and permission
 * results reach the delegate before super. Back presses, dialog creation and preparation, and menu
 * creation go to the delegate only.
 */
package jp.co.talrovo.kineticlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import app.ui.ActivityPlugin;
import app.ui.DialogPlugin;
import app.ui.StageTwoHandler;

public abstract class KineticActivity extends Activity {
    /**
     * Built with this activity before onCreate runs, so the setters below can store handlers ahead
     * of creation.
     */
    private KineticActivityDelegate delegate = new KineticActivityDelegate(this);

    /**
     * The stage 1 handler has to be set before onCreate, because the delegate calls it there
     * directly.
     */
    public void setStage1Handler(ActivityPlugin handler) {
        this.delegate.setStage1Handler(handler);
    }

    public void setStage3Handler(DialogPlugin handler) {
        this.delegate.setStage3Handler(handler);
    }

    public void setListener(PlatformBridge listener) {
        this.delegate.setListener(listener);
    }

    public void setStage2Handler(StageTwoHandler handler) {
        this.delegate.setStage2Handler(handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The delegate routes the result to the listener and the current step before the framework
        // sees it.
        this.delegate.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Without super the framework's default back handling never runs; only a running engine
        // reacts to the key.
        this.delegate.onBackPressed();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.delegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.delegate.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // No super call, so a dialog id the delegate cannot build yields null.
        return this.delegate.onCreateDialog(id, args);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return this.delegate.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.delegate.onDestroy();
    }

    @Override
    public void onLowMemory() {
        this.delegate.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.delegate.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.delegate.onPause();
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        this.delegate.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.delegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.delegate.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.delegate.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.delegate.onStop();
    }
}
