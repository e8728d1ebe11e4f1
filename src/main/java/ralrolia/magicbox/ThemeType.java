/*
 * Two theme constants, magic and conservative, with no fields or behaviour.
 */
package ralrolia.magicbox;

enum ThemeType {
    magic,
    conservative
}
