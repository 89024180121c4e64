/*
 * Checks that CustomCheckboxPreference lets its title wrap. It inflates the support library's
 * material preference layout, whose title starts as single-line, binds the preference to a holder
 * for that view, and expects the title to be multi-line afterwards.
 */
package com.pridarex.justinbieber.song;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void theCheckboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(android.support.v7.preference.R.layout.preference_material, null);
        TextView title = view.findViewById(android.R.id.title);
        assertTrue(title.isSingleLine());
        // createInstanceForTests wraps the bare view, so no RecyclerView or preference screen is
        // needed.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertFalse(title.isSingleLine());
    }
}
