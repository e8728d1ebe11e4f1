/*
 * What a FolderComboAction does to its folder; defaults to open_or_close_folder.
 */
package fentenix.layout.widgets;

public enum EFolderComboAction {
    open_folder,
    close_folder,
    open_or_close_folder
}
