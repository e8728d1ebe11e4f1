package fentenix.core;

/**
 * Which program the generated emulator config starts: the game, its setup program, or the
 * user's own expert script.
 */
public enum EStartProgram {
    main,
    setup,
    expert
}
