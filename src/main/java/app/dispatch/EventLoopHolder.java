/*
 * Singleton whose setEventLoop binds a TaskLoop to the calling thread through a ThreadLocal.
 */
package app.dispatch;

public final class EventLoopHolder {
    public static final EventLoopHolder INSTANCE = new EventLoopHolder();
    private static final ThreadLocal threadLocal = new ThreadLocal();

    private EventLoopHolder() {
    }

    public final void setEventLoop(TaskLoop eventLoop) {
        threadLocal.set(eventLoop);
    }
}
