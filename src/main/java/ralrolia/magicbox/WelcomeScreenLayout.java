/*
 * A popup that passes its parent view to the base popup, with a MATCH_PARENT width and a
 * WRAP_CONTENT height.
 */
package ralrolia.magicbox;

import android.view.View;
import android.widget.LinearLayout;

import fentenix.controls.PopupWindow;

class WelcomeScreenLayout  extends PopupWindow {

    

    public WelcomeScreenLayout(View parent) {
        super(parent, LinearLayout.LayoutParams.MATCH_PARENT,			
            LinearLayout.LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * Adds no behaviour: all four arguments go to the base popup unchanged.
     */
    @Override
    public void showAtLocation(final View layout, final int gravity, final int x, final int y){

    	super.showAtLocation(layout, gravity, x, y);
    }
}
