/*
 * Kind of collection entry: a single game item, or a folder holding entries.
 */
package fentenix.collection;

public enum CollectionItemType {
    item,
    folder
}
