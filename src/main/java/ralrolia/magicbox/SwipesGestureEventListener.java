/*
 * Callback that delivers the picked swipes together with their list of viewer images.
 */
package ralrolia.magicbox;

import java.util.List;

import fentenix.controls.ImageViewerItem;
import fentenix.gestures.Swipes;

interface SwipesGestureEventListener {
    void onPick(Swipes swipes, List<ImageViewerItem> images);
}
