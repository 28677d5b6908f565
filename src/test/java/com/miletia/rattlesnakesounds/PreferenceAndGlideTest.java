/*
 * Runs two Robolectric checks: that binding a CustomCheckboxPreference lets its title view span
 * more than one line, and that the Glide instance built for the application holds PREFER_ARGB_8888
 * as its decode format.
 */
package com.miletia.rattlesnakesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PreferenceAndGlideTest {
	@Test
	public void checkboxTitleWrapsAfterBinding() {
		// Wraps the application in the preference theme overlay, giving the preference its theme
		// attributes.
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
				android.support.v7.preference.R.style.PreferenceThemeOverlay);
		LinearLayout row = new LinearLayout(context);
		TextView title = new TextView(context);
		title.setId(android.R.id.title);
		// The title starts at one line, so a max-lines count above one can only come from
		// onBindViewHolder.
		title.setSingleLine(true);
		row.addView(title);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("A title long enough to need a second line");
		// The bare row holds just the title view, found through its android.R.id.title id.
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
		assertTrue(title.getMaxLines() > 1);
	}

	@Test
	public void glideLoadsTheModuleAndDecodesInArgb8888() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// Reads the field by reflection; setAccessible lets get succeed even if the field is not
		// public.
		Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
	}
}
