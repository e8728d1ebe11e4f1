/*
 * Four performance settings; unset is the first constant (ordinal 0).
 */
package fentenix.dosbox;

public enum PerformanceType {
    unset,
    automatic,
    cycles_custom,
    cycles_max
}
