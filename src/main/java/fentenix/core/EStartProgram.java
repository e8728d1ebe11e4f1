package fentenix.core;

/**
 * Which program the generated emulator config starts: the game or the user's own expert script.
 */
public enum EStartProgram {
    main,
    expert
}
