/*
 * Checks that binding CustomCheckboxPreference to a view holder turns off single-line mode on the
 * title view it finds there.
 */
package com.sellevel.haruskahakumatimp3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void boundTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        TextView title = new TextView(context);
        // The holder finds the title by this id, so the preference's binding reaches this view.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        assertTrue(title.isSingleLine());

        // createInstanceForTests wraps the bare TextView as the item view.
        new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(title));

        assertFalse(title.isSingleLine());
    }
}
