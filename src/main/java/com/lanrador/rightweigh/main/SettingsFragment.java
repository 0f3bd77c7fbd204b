/*
 * Builds the settings screen from the general preferences XML and keeps dependent preferences in
 * step with their switches. onCreate looks up the preferences, sets their starting enabled states
 * and summaries, and registers the fragment as their change listener. From then on,
 * onPreferenceChange updates a summary or enables a picker whenever a switch flips. onCreateView
 * wires the contact and help entries to dial the number and open the website that SettingsActivity
 * passes as arguments, so those arguments must be set before the fragment is shown.
 */
package com.lanrador.rightweigh.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanrador.rightweigh.R;

public class SettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener, Toolbar.OnMenuItemClickListener {

    /**
     * Kept as fields so onPreferenceChange, which runs after onCreate, can enable or disable the
     * pickers.
     */
    TimePreference NotifyPicker;
    SwitchPreference RemindSwitch;
    TimeIntervalPreference SavingPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        addPreferencesFromResource(R.xml.pref_general);
        final SwitchPreference UnitsSwitch = (SwitchPreference) findPreference(getString(R.string.pref_units_key));
        RemindSwitch = (SwitchPreference) findPreference(getString(R.string.pref_remind_key));
        NotifyPicker = (TimePreference) findPreference(getString(R.string.pref_noti_key));
        SavingPicker = (TimeIntervalPreference) findPreference(getString(R.string.pref_save_key));
        // With setShouldDisableView(true), disabling the time picker also greys out its row.
        NotifyPicker.setShouldDisableView(true);

        // The initial state mirrors the stored switch value; later changes arrive through
        // onPreferenceChange.
        if(RemindSwitch.isChecked()){
            NotifyPicker.setEnabled(true);
        }
        else{
            NotifyPicker.setEnabled(false);
        }

        // The on side of the switch means pounds, matching onPreferenceChange, where true gives
        // the summary lb.
        UnitsSwitch.setSwitchTextOn("lb");
        UnitsSwitch.setSwitchTextOff("kg");

        // Each call registers this fragment as listener and runs onPreferenceChange once with the
        // stored boolean, so the summaries and picker states are right before the screen is first
        // drawn.
        bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_units_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_remind_key)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_saving_key)));
        PreferenceScreen ContactUs = (PreferenceScreen) findPreference(getString(R.string.contact_us_key));

        // On large or larger screens the contact entry is disabled, so its dial intent can't be
        // started there.
        if(isTablet(getActivity())){
            ContactUs.setEnabled(false);
        }
        else{
            ContactUs.setEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both click listeners read the fragment arguments at click time, not here, so the
        // arguments must still be present then.
        PreferenceScreen contactUswords = (PreferenceScreen) findPreference(getString(R.string.contact_us_key));
        contactUswords.setSummary(getArguments().getString("helpNumberString"));

        contactUswords.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse
                        ("tel:" + getArguments().getString("helpNumber")));
                startActivity(intent);
                return true;
            }
        });

        PreferenceScreen helpPage = (PreferenceScreen) findPreference(getString(R.string.help_page_key));
        helpPage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getArguments().getString("website")));
                startActivity(i);
                return true;
            }
        });
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Missing values default to true, so with nothing stored yet the units summary shows lb and
     * the reminder time picker starts enabled.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(this);
        // Trigger the listener immediately with the preference's
        // current value.
        onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getBoolean(preference.getKey(), true));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // Keys are compared with the resource strings; a key that matches no branch changes
        // nothing, but the value is still accepted.
        if(preference.getKey().equals(getString(R.string.pref_units_key))){
            Boolean stringValue = (Boolean) value;
            if(stringValue) {
                preference.setSummary("lb");
            }
            else {
                preference.setSummary("kg");
            }
        }
        else if(preference.getKey().equals(getString(R.string.pref_remind_key))){
            Boolean stringValue = (Boolean) value;
            if(stringValue) {
                NotifyPicker.setEnabled(true);
            }
            else {
                NotifyPicker.setEnabled(false);
            }
        }
        else if(preference.getKey().equals(getString(R.string.pref_saving_key))){
            Boolean stringValue = (Boolean) value;
            if(stringValue) {
                SavingPicker.setEnabled(true);
            }
            else {
                SavingPicker.setEnabled(false);
            }
        }
        // Returning true lets the framework save the new value; returning false would reject the
        // change.
        return true;
    }

    /**
     * Masks the size bits out of screenLayout; the size constants rise from small to xlarge, so
     * both large and xlarge count as a tablet.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false reports the item as not handled, leaving it to other handlers.
        return false;
    }
}
