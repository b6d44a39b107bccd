/*
 * Drives a fixed start-up sequence for an activity before handing it to a KineticEngine. onResume
 * starts the first step, and each handler's completion callback calls back in to advance the
 * integer state, so the steps run in order across asynchronous callbacks. Every lifecycle method
 * checks that state to choose which handler, or the engine, receives the event; events with no
 * receiver in the current state are dropped. The saved instance state from onCreate is held until
 * the engine is created.
 */
package jp.co.talrovo.kineticlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.widget.RelativeLayout;
import app.ui.ActivityPlugin;
import app.ui.DialogPlugin;
import app.ui.StageTwoHandler;
import app.ui.Util;

/**
 * Runs the activity through its start-up stages (0: created, 1: stage 1 handler,
 * 2: stage 2 handler, 3: stage 3 handler, 4: engine running) and forwards
 * lifecycle events to whichever stage is current.
 */
public class KineticActivityDelegate {
    /**
     * Created in the constructor so setListener can reach it before onCreate; nulled in onDestroy.
     */
    private KineticEngine kineticCore = null;
    private Activity activity;
    /**
     * Current step, 0 to 4. Each start method sets it before calling its handler, so events raised
     * while the handler works are routed to that handler.
     */
    private int state;
    /**
     * Kept from onCreate because the engine is only created later, in startEngine, which receives
     * it.
     */
    private Bundle savedState;
    private RelativeLayout rootLayout;
    /**
     * Handler fields are cleared when their step completes or on destroy; a null stage 1 or stage
     * 3 handler makes that step pass straight through.
     */
    private ActivityPlugin stage1Handler;
    private StageTwoHandler stage2Handler;
    private DialogPlugin stage3Handler;
    private PlatformBridge listener;

    public KineticActivityDelegate(Activity activity) {
        this.activity = activity;
        this.state = 0;
        this.savedState = null;
        this.rootLayout = null;
        this.stage1Handler = null;
        this.stage2Handler = null;
        this.stage3Handler = null;
        this.listener = null;
        this.kineticCore = new KineticEngine(activity, activity);
    }

    public void setStage1Handler(ActivityPlugin handler) {
        this.stage1Handler = handler;
    }

    public void setStage3Handler(DialogPlugin handler) {
        this.stage3Handler = handler;
    }

    /**
     * Besides the engine, the listener gets every activity result first and an onBackground call
     * on destroy.
     */
    public void setListener(PlatformBridge listener) {
        this.listener = listener;
        this.kineticCore.setGooglePlayBilling(listener);
    }

    /**
     * Clears the finished handler; advancing from state 1 then starts stage 2.
     */
    public void onStage1Done() {
        this.stage1Handler = null;
        advanceStep();
    }

    /**
     * With a handler: onCancel and onFailure finish the activity, and onSuccess starts the engine.
     * Without one, the engine starts immediately.
     */
    public void startStage3() {
        // Set before the callback is registered, so pause, resume, dialogs and destroy go to the
        // stage 3 handler while it waits.
        this.state = 3;
        if (this.stage3Handler != null) {
            this.stage3Handler.setCallback(new DialogPlugin.Listener() {
                @Override
                public void onCancel() {
                    KineticActivityDelegate.this.exitAfterStage3();
                }

                @Override
                public void onSuccess() {
                    KineticActivityDelegate.this.onStage3Settled();
                }

                @Override
                public void onFailure() {
                    KineticActivityDelegate.this.onStage3Error();
                }
            });
        } else {
            // With no handler, stage 3 settles at once and the engine starts synchronously inside
            // this call.
            onStage3Settled();
        }
    }

    /**
     * Starts the step after the current state; at state 3 or 4 it does nothing, because stage 3
     * ends through its callbacks. Example: onStage1Done with state 1 leads to startStage2, which
     * sets state 2.
     */
    private void advanceStep() {
        Util.logWithTag("[★]", "next_step: " + this.state);
        if (this.state == 0) {
            startStage1();
        } else if (this.state == 1) {
            startStage2();
        } else if (this.state == 2) {
            startStage3();
        }
    }

    public void exitAfterStage3() {
        this.activity.finish();
    }

    public void onStage3Error() {
        this.activity.finish();
    }

    /**
     * Shared end of stage 3 for the success callback and the no-handler path.
     */
    public void onStage3Settled() {
        this.stage3Handler = null;
        startEngine();
    }

    public void onStage2Done() {
        this.stage2Handler = null;
        advanceStep();
    }

    private void startStage1() {
        this.state = 1;
        // Without a handler the state is already 1, so advanceStep goes straight on to stage 2.
        if (this.stage1Handler != null) {
            this.stage1Handler.startTask(new ActivityPlugin.Callback() {
                @Override
                public void onFinished() {
                    KineticActivityDelegate.this.onStage1Done();
                }
            });
        } else {
            advanceStep();
        }
    }

    private void startStage2() {
        this.state = 2;
        // Stage 2 is called without a null check, so setStage2Handler has to run before the
        // sequence reaches this step.
        this.stage2Handler.start(new StageTwoHandler.Callback() {
            @Override
            public void onFinished() {
                KineticActivityDelegate.this.onStage2Done();
            }
        });
    }

    public void startEngine() {
        Util.cancelProgress(this.activity);
        // State becomes 4 before the engine calls, so any lifecycle event raised during them is
        // routed to the engine.
        this.state = 4;
        // The sequence starts from onResume, so the activity has already passed its own start and
        // resume; the engine gets create, start and resume here, in that order.
        this.kineticCore.onCreateEngine(this.savedState);
        this.kineticCore.onStartEngine();
        this.kineticCore.onResumeEngine();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener sees every result, whatever the state, before the current step does; states
        // 0, 2 and 3 forward the result to no step.
        if (this.listener != null) {
            this.listener.handleActivityResult(this.activity, requestCode, resultCode, data);
        }
        if (this.state == 1) {
            this.stage1Handler.onActivityResult(requestCode, resultCode, data);
        } else if (this.state == 4) {
            this.kineticCore.onActivityResultEngine(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        // Until the engine runs, back presses are ignored.
        if (this.state == 4) {
            this.kineticCore.onBackPressedEngine();
        }
    }

    /**
     * Configuration changes are not forwarded to any step or the engine.
     */
    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onCreate(Bundle savedInstanceState) {
        Util.log("KineticActivityImplements: onCreate");
        this.savedState = savedInstanceState;
        // A white RelativeLayout becomes the content view before any step runs.
        this.rootLayout = new RelativeLayout(this.activity);
        this.rootLayout.setBackgroundColor(Color.WHITE);
        this.activity.setContentView(this.rootLayout);
        // Reset to 0 so the next onResume starts the sequence from its first step.
        this.state = 0;
        // Called without a null check; a stage 1 handler must already be set here.
        this.stage1Handler.onCreate(savedInstanceState);
    }

    public Dialog onCreateDialog(int id, Bundle args) {
        // Util gets the first chance at every dialog id; only when it returns null does the
        // current step build one, and state 0 yields null.
        Dialog dialog = Util.createDialog(this.activity, id, args);
        if (dialog != null) {
            return dialog;
        }
        if (this.state == 1) {
            return this.stage1Handler.onCreateDialog(id, args);
        }
        if (this.state == 2) {
            return this.stage2Handler.createDialog(id, args);
        }
        if (this.state == 3) {
            return this.stage3Handler.createDialog(id, args);
        }
        if (this.state == 4) {
            return this.kineticCore.createDialog(id, args);
        }
        return null;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Before the engine runs, the menu is reported as handled without any items being added.
        if (this.state == 4) {
            return this.kineticCore.onCreateOptionsMenu(menu);
        }
        return true;
    }

    public void onDestroy() {
        Util.clearProgress();
        // Only stages 2 and 3 and the engine get a destroy call; states 0 and 1 have none.
        if (this.state == 2) {
            this.stage2Handler.destroy();
        } else if (this.state == 3) {
            this.stage3Handler.destroy();
        } else if (this.state == 4) {
            this.kineticCore.onDestroyEngine();
        }
        // The listener hears onBackground on every destroy, before the references below are
        // dropped.
        if (this.listener != null) {
            this.listener.onBackground();
        }
        // Drops the engine, layout, handlers, listener and saved state; the activity reference is
        // kept.
        this.kineticCore = null;
        this.rootLayout = null;
        this.stage1Handler = null;
        this.stage2Handler = null;
        this.stage3Handler = null;
        this.listener = null;
        this.savedState = null;
    }

    public void onLowMemory() {
        if (this.state == 4) {
            this.kineticCore.onLowMemory();
        }
    }

    public void onNewIntent(Intent intent) {
        if (this.state == 1) {
            this.stage1Handler.onNewIntent(intent);
        } else if (this.state == 4) {
            this.kineticCore.onNewIntentEngine(intent);
        }
    }

    public void onPause() {
        // Any progress display is dismissed on every pause, before the current step is paused.
        Util.dismissProgress(this.activity);
        if (this.state == 1) {
            this.stage1Handler.onPause();
        } else if (this.state == 2) {
            this.stage2Handler.pause();
        } else if (this.state == 3) {
            this.stage3Handler.pause();
        } else if (this.state == 4) {
            this.kineticCore.onPauseEngine();
        }
    }

    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        Util.restoreDialog(id, dialog, args);
        if (this.state == 1) {
            this.stage1Handler.onPrepareDialog(id, dialog, args);
        } else if (this.state == 2) {
            this.stage2Handler.prepareDialog(id, dialog, args);
        } else if (this.state == 3) {
            this.stage3Handler.prepareDialog(id, dialog, args);
        } else if (this.state == 4) {
            this.kineticCore.prepareDialog(id, dialog, args);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results reach only the engine; during the start-up steps they stop here.
        if (this.state == 4) {
            this.kineticCore.onRequestPermissionsResultEngine(requestCode, permissions, grantResults);
        }
    }

    public void onResume() {
        Util.showCancellingMessage(this.activity);
        // Without an external files directory a dialog is shown whose OK finishes the activity,
        // and no step is started or resumed.
        if (this.activity.getExternalFilesDir(null) == null) {
            Util.showOkDialog(this.activity, "エラー", "SD カードにアクセスできませんでした。アプリケーションを終了します。", new Util.OkListener() {
                @Override
                public void onOk() {
                    KineticActivityDelegate.this.activity.finish();
                }
            });
            return;
        }
        // The first resume after onCreate, in state 0, starts the sequence; later resumes go to
        // the current step.
        if (this.state == 0) {
            advanceStep();
        } else if (this.state == 1) {
            this.stage1Handler.onResume();
        } else if (this.state == 2) {
            this.stage2Handler.resume();
        } else if (this.state == 3) {
            this.stage3Handler.resume();
        } else if (this.state == 4) {
            this.kineticCore.onResumeEngine();
        }
    }

    public void onStart() {
        // Start and stop reach only the engine; the start-up steps get no start or stop calls.
        if (this.state == 4) {
            this.kineticCore.onStartEngine();
        }
    }

    public void onStop() {
        if (this.state == 4) {
            this.kineticCore.onStopEngine();
        }
    }

    public void setStage2Handler(StageTwoHandler handler) {
        this.stage2Handler = handler;
    }
}
