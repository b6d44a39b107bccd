package app.dispatch;

/**
 * Marks a dispatcher that has an immediate variant (MainDispatcher.getImmediate).
 */
public interface ImmediateCapable {
}
