/*
 * Stores the key given at construction and returns that same key from getKey.
 */
package context;

/**
 * A context element that keeps the key it was made with.
 */
public abstract class ContextElementBase implements ContextElement {
    private final Key key;

    protected ContextElementBase(Key key) {
        this.key = key;
    }

    public Key getKey() {
        return key;
    }
}
