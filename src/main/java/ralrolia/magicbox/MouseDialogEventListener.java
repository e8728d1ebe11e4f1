/*
 * Callback delivering a picked correction value and a picked sensitivity value.
 */
package ralrolia.magicbox;

interface MouseDialogEventListener
{
    void onPick(int correctionValue, int sensitivityValue);
}
