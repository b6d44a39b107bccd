package app.dispatch;

/**
 * The event loop that EventLoopHolder binds to a thread.
 */
public interface TaskLoop {
}
