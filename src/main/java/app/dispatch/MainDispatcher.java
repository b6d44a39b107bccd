package app.dispatch;

/**
 * Base for main-thread dispatchers. Each subclass also supplies an immediate variant, which
 * describe() matches by identity.
 */
public abstract class MainDispatcher extends BaseDispatcher {
    public abstract MainDispatcher getImmediate();

    /**
     * Returns the well-known name when this is the main dispatcher or its immediate variant, otherwise null.
     */
    protected final String describe() {
        MainDispatcher main = DispatcherProvider.getMain();
        if (this == main) {
            return "Dispatchers.Main";
        }
        MainDispatcher immediate = null;
        // getImmediate may throw UnsupportedOperationException. That counts as having no immediate
        // variant, so only the main name can match.
        try {
            immediate = main.getImmediate();
        } catch (UnsupportedOperationException ignored) {
        }
        if (this == immediate) {
            return "Dispatchers.Main.immediate";
        }
        return null;
    }
}
