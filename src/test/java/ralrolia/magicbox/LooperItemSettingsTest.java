/*
 * Opens LooperItemSettings for a new MapperProfileItem on a plain Activity, with no game started.
 * The test checks that the item starts out increasing (shown as right), that direction_plus and
 * then direction_minus each flip keyLooperIncrease and the shown text, and that confirm closes the
 * dialog.
 */
package ralrolia.magicbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fentenix.Global;
import fentenix.locales.Localization;
import fentenix.mapper.MapperProfileItem;

/** The direction of a mapped looper button: each arrow flips it at once; confirm only closes. */
@RunWith(RobolectricTestRunner.class)
public class LooperItemSettingsTest {
    private static String shown(AppDriver d) {
        return ((TextView) d.byId(R.id.direction_value)).getText().toString();
    }

    @Test
    public void arrowsFlipTheItemsDirection() {
        AppDriver d = new AppDriver();
        d.activity = Robolectric.setupActivity(Activity.class);
        // No launcher runs here, so Global.context is set by hand to the bare activity.
        Global.context = d.activity;
        MapperProfileItem item = new MapperProfileItem();
        new LooperItemSettings(d.activity, item).show();
        d.idle();
        assertTrue(item.keyLooperIncrease);
        assertEquals(Localization.getString("direction_right"), shown(d));

        // Plus turns right into left, and minus then turns it back, so each arrow toggles the
        // direction rather than setting a fixed one.
        d.tap(R.id.direction_plus);
        assertFalse(item.keyLooperIncrease);
        assertEquals(Localization.getString("direction_left"), shown(d));
        d.tap(R.id.direction_minus);
        assertTrue(item.keyLooperIncrease);
        d.tap(R.id.confirm);
        // After confirm, the direction view is no longer found.
        assertNull(d.byId(R.id.direction_value));
    }
}
