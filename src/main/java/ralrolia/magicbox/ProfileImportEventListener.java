/*
 * Callbacks for a profile import: the result of loading the basics and the finished collection
 * item.
 */
package ralrolia.magicbox;

import fentenix.collection.CollectionItem;

interface ProfileImportEventListener {
    void onFinish(CollectionItem item);
    void onBasicsLoad(boolean isSuccessful);
}
