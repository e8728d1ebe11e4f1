/*
 * Seven page constants; their ordinals follow declaration order, from home to hints.
 */
package ralrolia.magicbox;

enum WelcomePage {
    home,
    data_dir_setup,
    data_dir_games,
    theme,
    console,
    console_detail,
    hints,
}
