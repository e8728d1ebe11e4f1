/*
 * Declares a single callback that receives a chosen path and name.
 */
package ralrolia.magicbox;

interface AddStorageEventListener {
	void onPick(String path, String name);
}
