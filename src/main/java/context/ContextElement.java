/*
 * Keyed element of a context; Key is an empty marker interface.
 */
package context;

/**
 * An element of a context, looked up by its key.
 */
public interface ContextElement {
    Key getKey();

    interface Key {
    }
}
