/*
 * Abstract context element whose every instance passes the one static Key to its base constructor,
 * so all dispatcher elements share one lookup key.
 */
package app.dispatch;

import context.ContextElement;
import context.ContextElementBase;
import runtime.SyntheticMarker;

public abstract class DispatcherElement extends ContextElementBase {
    public static final Key key = new Key(null);

    public static final class Key implements ContextElement.Key {
        private Key() {
        }

        public Key(SyntheticMarker syntheticMarker) {
            this();
        }
    }

    protected DispatcherElement() {
        super(key);
    }
}
