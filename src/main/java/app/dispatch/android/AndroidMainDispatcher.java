/*
 * Abstract main dispatcher marked ImmediateCapable; its public constructor ignores the marker and
 * delegates to the private no-argument one.
 */
package app.dispatch.android;

import app.dispatch.ImmediateCapable;
import app.dispatch.MainDispatcher;
import runtime.SyntheticMarker;

public abstract class AndroidMainDispatcher extends MainDispatcher implements ImmediateCapable {
    public AndroidMainDispatcher(SyntheticMarker marker) {
        this();
    }

    private AndroidMainDispatcher() {
    }
}
