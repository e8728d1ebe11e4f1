package fentenix.collection;

/**
 * standard: taps start games and open folders; edit: taps select items.
 */
enum CollectionMode {
    standard,
    edit
}
