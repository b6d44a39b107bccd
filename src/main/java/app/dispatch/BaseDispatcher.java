package app.dispatch;

/**
 * Base of every dispatcher; an element of the context under DispatcherElement.key.
 */
public abstract class BaseDispatcher extends DispatcherElement {
}
