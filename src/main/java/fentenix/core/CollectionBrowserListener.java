package fentenix.core;

import fentenix.collection.CollectionItem;

/**
 * Told which game was picked in a CollectionBrowser; returns true to close the browser.
 */
public interface CollectionBrowserListener {
    boolean onPick(CollectionItem item);
}
