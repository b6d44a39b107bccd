/*
 * Static holder of the main dispatcher: main is public and writable, and getMain returns it as is,
 * null included.
 */
package app.dispatch;

/**
 * Holds the main dispatcher; null until one is set.
 */
public final class DispatcherProvider {
    public static MainDispatcher main = null;

    private DispatcherProvider() {
    }

    public static MainDispatcher getMain() {
        return main;
    }
}
