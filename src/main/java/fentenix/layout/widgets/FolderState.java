/*
 * The two states a folder can be in: opened or closed.
 */
package fentenix.layout.widgets;

public enum FolderState {
    opened,
    closed
}
