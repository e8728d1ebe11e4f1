/*
 * Alignment modes a folder can use: auto, custom or unaligned.
 */
package fentenix.layout.widgets;

public enum FolderLayout {
    auto_aligned,
    custom_aligned,
    unaligned
}
