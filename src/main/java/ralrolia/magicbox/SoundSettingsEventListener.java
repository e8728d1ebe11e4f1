/*
 * Callback that delivers the picked sample rate, buffer size and volume boost together.
 */
package ralrolia.magicbox;

interface SoundSettingsEventListener {
    void onPick(int sampleRate, int bufferSize, int volumeBoost);
}
