/*
 * Callback interface whose save and setup-run methods take the same arguments: a config, a
 * collection item, and the game's name, path and properties as strings.
 */
package ralrolia.magicbox;

import fentenix.collection.CollectionItem;
import fentenix.dosbox.DosboxConfig;

interface GameProfileSettingsEventListener {
    void onSave(DosboxConfig config, CollectionItem item, String gameName, String gamePath, String gameProperties);
    void onSetupRun(DosboxConfig config, CollectionItem item, String gameName, String gamePath, String gameProperties);
}
