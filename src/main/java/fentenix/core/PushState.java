/*
 * An enum with two values, up and down, and no fields or methods.
 */
package fentenix.core;

public enum PushState {
    up,
    down
}
