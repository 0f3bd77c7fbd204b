/*
 * Dialog preference that stores a time interval as one string: a number, a space and a localized
 * unit word. Its summary is that string after the localized "every". onBindDialogView splits the
 * stored string to fill the number field and highlight the minute or hour button. The two buttons
 * act as a toggle through the shared minenabled and hourenabled flags. onDialogClosed rebuilds the
 * string from the field and the flag, using the singular unit when the text is exactly "1", and
 * persists it if the change listener accepts it.
 */
package com.lanrador.rightweigh.main;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanrador.rightweigh.R;

import java.util.Scanner;

public class TimeIntervalPreference extends DialogPreference {
    EditText timeEditText;
    boolean minenabled = true;
    boolean hourenabled = false;
    /**
     * Current value in number-space-unit form; getSummary reads it, and onBindDialogView parses it
     * each time the dialog opens.
     */
    String persistvalue;
    /**
     * Field initializers run right after the superclass constructor, so res is ready when the
     * constructor body uses it.
     */
    Resources res = getContext().getResources();

    public TimeIntervalPreference(Context ctxt) {
        this(ctxt, null);
    }

    public TimeIntervalPreference(Context ctxt, AttributeSet attrs) {
        this(ctxt, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TimeIntervalPreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);

        setDialogLayoutResource(R.layout.time_interval_dialog);
        // Starting value, replaced when the framework calls onSetInitialValue.
        persistvalue = "15 " + res.getString(R.string.minute);
    }

    @Override
    public void onBindDialogView(final View view) {
        timeEditText = (EditText) view.findViewById(R.id.time_edit);
        final Button minButton = (Button) view.findViewById(R.id.min_button);
        final Button hourButton = (Button) view.findViewById(R.id.hour_button);


        Scanner scan = new Scanner(persistvalue);
        // The number becomes line[0] and the unit word line[1]; the unit word picks the branch
        // below, and a value with no space would leave no line[1].
        String [] line = scan.nextLine().split(" ");

        if(line[1].equals(res.getString(R.string.hour))){
            // These flags are fields and keep their values between dialog openings, so each
            // branch sets both of them.
            minenabled = false;
            hourenabled = true;
            // A singular unit is stored only when the number was exactly "1", so the field can be
            // set to 1 directly.
            timeEditText.setText("1");
            minButton.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));
            minButton.setTextColor(getContext().getResources().getColor(R.color.textColor));
            hourButton.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
            hourButton.setTextColor(getContext().getResources().getColor(R.color.toolbarTextColor));
        }
        else if(line[1].equals(res.getString(R.string.hours))){
            minenabled = false;
            hourenabled = true;
            timeEditText.setText(line[0]);
            minButton.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));
            minButton.setTextColor(getContext().getResources().getColor(R.color.textColor));
            hourButton.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
            hourButton.setTextColor(getContext().getResources().getColor(R.color.toolbarTextColor));
        }
        else if(line[1].equals(res.getString(R.string.minute))){
            minenabled = true;
            hourenabled = false;
            timeEditText.setText("1");
            minButton.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
            minButton.setTextColor(getContext().getResources().getColor(R.color.toolbarTextColor));
            hourButton.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));
            hourButton.setTextColor(getContext().getResources().getColor(R.color.textColor));
        }
        else if(line[1].equals(res.getString(R.string.minutes))){
            minenabled = true;
            hourenabled = false;
            timeEditText.setText(line[0]);
            minButton.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
            minButton.setTextColor(getContext().getResources().getColor(R.color.toolbarTextColor));
            hourButton.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));
            hourButton.setTextColor(getContext().getResources().getColor(R.color.textColor));
        }

        // Clicking the unit already selected does nothing; clicking the other one swaps the
        // highlight and both flags, so exactly one flag stays true.
        minButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!minenabled) {
                    minButton.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
                    minButton.setTextColor(getContext().getResources().getColor(R.color.toolbarTextColor));
                    minenabled = true;
                    if (hourenabled) {
                        hourButton.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));
                        hourButton.setTextColor(getContext().getResources().getColor(R.color.textColor));
                        hourenabled = false;
                    }
                }
            }
        });

        hourButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!hourenabled) {
                    hourButton.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
                    hourButton.setTextColor(getContext().getResources().getColor(R.color.toolbarTextColor));
                    hourenabled = true;
                    if (minenabled) {
                        minButton.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));
                        minButton.setTextColor(getContext().getResources().getColor(R.color.textColor));
                        minenabled = false;
                    }

                }
            }
        });
        super.onBindDialogView(view);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // The default is read as a string, matching the string form that is persisted.
        return (typedArray.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When a value was persisted, it is read back with defaultValue as fallback; otherwise the
        // XML default is used, or one minute in singular form if there is none.
        if (restoreValue) {
            persistvalue=getPersistedString((String)defaultValue);
        }
        else {
            if (defaultValue == null) {
                persistvalue = "1" + " " + res.getString(R.string.minute);
            }
            else {
                persistvalue = (String) defaultValue;
            }
        }
        // Refreshes the shown summary from persistvalue.
        setSummary(getSummary());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // The field text is used as typed and the unit is appended, e.g. "1" with minutes
            // selected gives "1" plus a space and the singular minute word, and "20" with hours
            // gives "20" plus the plural hour word.
            persistvalue = timeEditText.getText().toString();
            if(minenabled){
                if(persistvalue.equals("1")) {
                    persistvalue += " " + res.getString(R.string.minute);
                }
                else{
                    persistvalue += " " + res.getString(R.string.minutes);
                }
            }
            else{
                if(persistvalue.equals("1")) {
                    persistvalue += " " + res.getString(R.string.hour);
                }
                else{
                    persistvalue += " " + res.getString(R.string.hours);
                }
            }
            setSummary(getSummary());
            // A listener returning false stops only persistString and notifyChanged; persistvalue
            // and the summary already hold the new text.
            if (callChangeListener(persistvalue)) {
                persistString(persistvalue);
                notifyChanged();
            }
        }
        setSummary(getSummary());
    }

    @Override
    public CharSequence getSummary(){
        // The every string, a space and the stored value; null only while persistvalue is null.
        return persistvalue == null ? null : res.getString(R.string.every) + " " + persistvalue;
    }
}
