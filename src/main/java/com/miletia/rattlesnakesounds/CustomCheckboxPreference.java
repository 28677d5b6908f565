/*
 * Shows a checkbox preference whose title may wrap over several lines; the four constructors only
 * pass their arguments to the superclass, and the title view is changed each time the preference
 * is bound to a view.
 */
package com.miletia.rattlesnakesounds;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Displays the title of a checkbox preference in multiple lines
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Marked for Lollipop because it also forwards a default style resource to the superclass.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomCheckboxPreference(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Runs after the superclass bind so the title text set there is kept; a layout without the
        // standard title id yields null and is left single-line as it was.
        final TextView textView = (TextView) holder.findViewById(android.R.id.title);
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
