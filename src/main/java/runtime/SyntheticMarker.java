/*
 * Final with only a private constructor, so only this class could create one.
 */
package runtime;

/**
 * Parameter type that only selects a synthetic constructor; no instance is ever made.
 */
public final class SyntheticMarker {
    private SyntheticMarker() {
    }
}
