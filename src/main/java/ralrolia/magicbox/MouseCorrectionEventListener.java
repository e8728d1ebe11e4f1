/*
 * Callback for a changed correction and time range, flagging dialog-originated changes.
 */
package ralrolia.magicbox;

interface MouseCorrectionEventListener
{
    void onChange(boolean fromDialog, int correction, int timeRange);
}
