/*
 * Hosts the settings screen. It sets up a toolbar with an up button and a custom title, then picks
 * a support number in display and dialling forms and a help website from the locale's country. The
 * three strings go to a SettingsFragment as arguments. Leaving by the up button or the back key
 * finishes the activity with the same result, so the caller sees one outcome either way.
 */
package com.lanrador.rightweigh.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.lanrador.rightweigh.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is shown in the toolbar's own TextView; the action bar title is set to null so
        // the two don't both appear.
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        getSupportActionBar().setTitle(null);
        mTitle.setText(R.string.settings);
        setTheme(R.style.NavigationTheme);

        //GET PHONE NUMBER
        String helpNumberString;
        String helpNumber;
        String website;
        String countryCode;

        // The country code comes from the configuration locale, e.g. "AU"; any country not listed
        // in the branches below falls to the final else.
        countryCode = getResources().getConfiguration().locale.getCountry();

        // Each branch sets all three strings: a display form for the summary, a digits-only form
        // used in the tel: URI, and a website; FI and SE share values, as do US, UY and the
        // default.
        if(countryCode.equals("US"))
        {
            helpNumberString = "(555)010\u20140100";
            helpNumber = "5550100100";
            website = "http://www.support-a.example/how-to-calibrate/";
        }
        else if(countryCode.equals("AU"))
        {
            helpNumberString = "03\u20145550\u20140101";
            helpNumber = "0355500101";
            website = "http://www.support-b.example/";
        }
        else if(countryCode.equals("RU"))
        {
            helpNumberString = "+7 555 010 0102";
            helpNumber = "75550100102";
            website = "http://www.support-c.example/";
        }
        else if(countryCode.equals("ZA"))
        {
            helpNumberString = "+27 (0) 55 501\u20140103/1";
            helpNumber = "270555010103";
            website = "http://www.support-d.example/";
        }
        else if(countryCode.equals("CL"))
        {
            helpNumberString = "+56 555\u2014010\u2014104";
            helpNumber = "56555010104";
            website = "http://www.support-e.example/";
        }
        else if(countryCode.equals("UY"))
        {
            helpNumberString = "+598 555 10105";
            helpNumber = "59855510105";
            website = "http://www.support-a.example/how-to-calibrate/";
        }
        else if(countryCode.equals("FI"))
        {
            helpNumberString = "+358 5 550 0106";
            helpNumber = "35855500106";
            website = "http://www.support-f.example/";
        }
        else if(countryCode.equals("SE"))
        {
            helpNumberString = "+358 5 550 0106";
            helpNumber = "35855500106";
            website = "http://www.support-f.example/";
        }
        else
        {
            helpNumberString = "(555)010\u20140100";
            helpNumber = "5550100100";
            website = "http://www.support-a.example/how-to-calibrate/";
        }
        // These keys must match the ones SettingsFragment reads through getArguments().
        Bundle bundle = new Bundle();
        bundle.putString("helpNumberString", helpNumberString);
        bundle.putString("helpNumber", helpNumber);
        bundle.putString("website", website);

        SettingsFragment fragobj = new SettingsFragment();
        fragobj.setArguments(bundle);

        // On recreation the fragment manager restores the earlier fragment together with its saved
        // arguments, so a new fragment is added only on first creation and the one built above is
        // then discarded.
        if(savedInstanceState == null) {

            // Display the fragment as the main content.
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragobj).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The up button sets the same result as onBackPressed, so the caller handles both exits
        // alike.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent returnIntent = new Intent();
                returnIntent.putExtra("NewName", "None");
                setResult(105, returnIntent);
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("NewName", "None");
        setResult(105, returnIntent);
        finish();
    }

}
