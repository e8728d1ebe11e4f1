package ralrolia.magicbox;

import java.util.List;

import fentenix.mapper.MapperControlType;
import fentenix.mapper.MapperProfileItem;

/**
 * Callback that reports picked MapperProfileItem entries along with a touchpad flag, an analog
 * value, a control type and an error-display flag.
 */
interface KeyPadDialogEventListener {
    void onPick(List<MapperProfileItem> items, boolean isTouchpad, int analog, MapperControlType type, boolean displayError);
}
