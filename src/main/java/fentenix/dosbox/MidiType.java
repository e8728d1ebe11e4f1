/*
 * Two MIDI types, mt32 and synth, as plain constants.
 */
package fentenix.dosbox;

public enum MidiType {
    mt32,
    synth
}
