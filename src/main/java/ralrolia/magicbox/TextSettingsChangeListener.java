/*
 * Callback that receives a language, alignment, text size, stretch flag and font together.
 */
package ralrolia.magicbox;

import fentenix.core.Align;

interface TextSettingsChangeListener {
    void onChange(String lang, Align textAlign, int textSize, boolean stretch, String font);
}
