package ralrolia.magicbox;

/**
 * Enumerates four named core variants as constants, with no fields or behavior.
 */
public enum DosboxCore {
    v74,
    svn,
    x,
    daum
}
