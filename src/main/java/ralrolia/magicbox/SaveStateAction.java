/*
 * Selects whether a save-state action saves or loads.
 */
package ralrolia.magicbox;

enum SaveStateAction {
    save,
    load
}
