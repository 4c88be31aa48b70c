/*
 * Checks that binding a CustomCheckboxPreference lets its title wrap by lifting the title view's
 * line limit. It also checks that binding a row that has no title view does not throw.
 */
package com.cytavel.lagumandarin.offline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theBoundRowsTitleWrapsOverSeveralLines() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        PreferenceViewHolder row = PreferenceViewHolder.createInstanceForTests(
                LayoutInflater.from(context).inflate(preference.getLayoutResource(), null));
        TextView title = (TextView) row.findViewById(android.R.id.title);
        // The inflated layout limits the title to a single line before any binding.
        assertEquals(1, title.getMaxLines());

        preference.onBindViewHolder(row);

        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void aRowWithoutATitleViewStillBinds() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        // Passes only if binding finds no android.R.id.title view and still returns without an
        // exception.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
    }
}
