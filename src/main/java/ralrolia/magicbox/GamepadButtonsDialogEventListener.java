package ralrolia.magicbox;

import java.util.List;

import fentenix.mapper.MapperProfileItem;

/**
 * Callback that passes back the list of picked MapperProfileItem entries through onPick.
 */
interface GamepadButtonsDialogEventListener {
    void onPick(List<MapperProfileItem> items);
}
