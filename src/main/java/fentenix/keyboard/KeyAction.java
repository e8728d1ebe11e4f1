package fentenix.keyboard;

/**
 * What a key sends when it is used: a press, a release, or both.
 */
public enum KeyAction
{
    down,
    up,
    down_up
}
