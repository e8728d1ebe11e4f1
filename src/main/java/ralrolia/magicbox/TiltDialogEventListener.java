/*
 * Callback that receives a mapping list together with sensitivity, inversion, start index, turbo
 * delay and button settings.
 */
package ralrolia.magicbox;

import java.util.List;

import fentenix.mapper.MapperProfileItem;

interface TiltDialogEventListener{
    void onPick(List<MapperProfileItem> mapList, double sensX, boolean sensInverted, int startIndex, int turboDelay, int buttonPress, int buttonMapping);
}
