/*
 * Checks that ColumnGridLayoutManager, asked for three columns, changes its span count only on a
 * large screen and only when the list is wider than the screen. Each case builds a fresh Activity
 * holding a RecyclerView of a given pixel width, lets it lay out, and reads the span count back.
 */
package com.sellevel.haruskahakumatimp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * The span count of three columns, once a list of that width is laid out on an 800 pixel wide
     * screen.
     */
    private static int spanCount(int listWidth) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(layoutManager);
        activity.setContentView(list, new ViewGroup.LayoutParams(listWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        // Running the main looper for 100 ms lets the layout pass happen, so the manager has seen
        // the list's width before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Fails early if the list did not get the requested width, since the span count depends on
        // it.
        assertEquals(listWidth, list.getWidth());
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-large-mdpi")
    public void largeScreenRaisesTheCountForAListWiderThanTheScreen() {
        // 800 / 3 gives a column of 266 pixels; 1200 / 5 = 240 comes closest.
        assertEquals(5, spanCount(1200));
        // Narrower columns would only be further from 266.
        assertEquals(3, spanCount(600));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-normal-mdpi")
    public void normalScreenKeepsTheCount() {
        assertEquals(3, spanCount(1200));
    }
}
