/*
 * Callback that receives a single int position when an item is picked.
 */
package ralrolia.magicbox;

interface MapperEventListener
{
    void onPick(int position);
}
