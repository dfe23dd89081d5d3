/*
 * Checks that a grid layout manager given 3 columns reports 3 before layout and 4 once the list is
 * laid out 1600 wide on a display whose shorter side is 1080. That is 3 × 1600 / 1080 ≈ 4.4, which
 * the test expects as 4.
 */
package com.valdelio.lguonahetharuaofln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** The display's shorter side, 1080, is the reference width for the given 3 columns. */
    @Test
    @Config(qualifiers = "w1600dp-h1080dp-mdpi")
    public void aWiderListGetsMoreColumnsOnceItIsLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(manager);
        activity.setContentView(list);
        // No layout pass has run yet, so the count is still the one passed to the constructor.
        assertEquals(3, manager.getSpanCount());

        // Runs the measure and layout that setContentView left on the main looper; until then the
        // list has no width and the count cannot change.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1600, list.getWidth());
        assertEquals(4, manager.getSpanCount());
    }
}
