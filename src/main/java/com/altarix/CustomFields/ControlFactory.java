/*
 * Builds Android input views from CustomField definitions, choosing the widget by the field's
 * shortName. Each builder inflates or creates a view and stores the CustomField in the view's tag.
 * It seeds the value first from the field's default, then from assetFields under the key
 * "#Asset.<tag>#", so a stored asset value wins. Choice controls split the field's items string on
 * "$$". Date and time fields open picker dialogs on click or focus and write the chosen value back
 * as zero-padded text.
 */
package com.altarix.CustomFields;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.melretix.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

public class ControlFactory {

    //builds the view for a custom field
    public View build(Context context, CustomField customField, HashMap<String, String> assetFields) {
        // The switch on a String requires shortName to be non-null; a null value throws
        // NullPointerException.
        switch (customField.getShortName()) {
            case "text":
                return buildEditText(context, customField, assetFields);
            case "select":
                return buildSelect(context, customField, assetFields);
            case "radio":
                return buildRadio(context, customField, assetFields);
            case "check":
                return buildCheckBoxes(context, customField, assetFields);
            case "date":
                return buildDate(context, customField, assetFields);
            case "time":
                return buildTime(context, customField, assetFields);
            case "txtbox":
                return buildTextBox(context, customField, assetFields);
            case "hr":
                return buildHR(context, customField);
            default:
                // An unrecognised shortName gets a bare EditText with no tag and no value.
                return new EditText(context);
        }
    }

    /**
     * The CustomField is ignored and no tag is set, so the separator carries no field value.
     */
    private View buildHR(Context context, CustomField customField) {
        return LayoutInflater.from(context)
                .inflate(R.layout.separator, null);
    }

    private EditText buildEditText(Context context, CustomField customField, HashMap<String, String> assetFields) {
        EditText editText = (EditText) LayoutInflater.from(context)
                .inflate(R.layout.edittext, null);
        // Storing the field as the view's tag lets any holder of the view recover which
        // CustomField it edits.
        editText.setTag(customField);

        if (customField.getDefaultVal() != null && !customField.getDefaultVal().equals("")) {
            editText.setText(customField.getDefaultVal());
        }

        Log.v("ControlFactory", customField.getTag());
        // Because this runs after the default is applied, an asset value under "#Asset.<tag>#"
        // replaces the default.
        if (assetFields.containsKey("#Asset." + customField.getTag() + "#"))
            editText.setText(assetFields.get("#Asset." + customField.getTag() + "#"));

        // Only the sentence-capitalisation flag is set, with no input class given.
        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setSingleLine(true);
        editText.setFocusable(true);
        editText.setBackgroundResource(R.drawable.edittext_states);

        return editText;
    }

    private EditText buildTextBox(Context context, CustomField customField, HashMap<String, String> assetFields) {
        EditText editText = (EditText) LayoutInflater.from(context)
                .inflate(R.layout.edittext, null);
        editText.setTag(customField);
        if (customField.getDefaultVal() != null && !customField.getDefaultVal().equals("")) {
            editText.setText(customField.getDefaultVal());
        }
        if (assetFields.containsKey("#Asset." + customField.getTag() + "#"))
            editText.setText(assetFields.get("#Asset." + customField.getTag() + "#"));

        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Multi-line variant of buildEditText: it shows 5 lines and grows to at most 8.
        editText.setSingleLine(false);
        editText.setLines(5);
        editText.setMaxLines(8);
        editText.setBackgroundResource(R.drawable.edittext_states);
        return editText;
    }

    private Spinner buildSelect(Context context, CustomField customField, HashMap<String, String> assetFields) {
        Spinner selectField = (Spinner) LayoutInflater.from(context)
                .inflate(R.layout.spinner, null);
        selectField.setTag(customField);

        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectField.setAdapter(adapter);

        // The placeholder takes position 0, so the real items start at position 1.
        adapter.add("Please Select");
        Vector<Object> items = new Vector<Object>();
        // The regex escapes "$" to split on the literal "$$". For example, "Red$$Green" gives an
        // adapter holding "Please Select", "Red", "Green".
        items.addAll(Arrays.asList(customField.getItems().split("\\$\\$")));

        for (int i = 0; i < items.size(); i++) {
            adapter.add(items.elementAt(i).toString());
        }

        if (customField.getDefaultVal() != null && !customField.getDefaultVal().equals("")) {
            // getPosition finds the first entry equal to the default; the asset lookup below can
            // then override this selection.
            selectField.setSelection(adapter.getPosition(customField.getDefaultVal()));
        }
        if (assetFields.containsKey("#Asset." + customField.getTag() + "#"))
            selectField.setSelection(adapter.getPosition(assetFields.get("#Asset." + customField.getTag() + "#")));

        return selectField;
    }

    private RadioGroup buildRadio(Context context, CustomField customField, HashMap<String, String> assetFields) {
        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setTag(customField);

        Vector<Object> items = new Vector<Object>();
        // items must be non-null here, as in buildSelect and buildCheckBoxes, because split is
        // called on it directly.
        items.addAll(Arrays.asList(customField.getItems().split("\\$\\$")));
        RadioButton selectedRadioButton = null;

        for (int i = 0; i < items.size(); i++) {
            RadioButton radioButton = (RadioButton) LayoutInflater.from(context)
                    .inflate(R.layout.radiobutton, null);
            // Each button id is its item index, so radioGroup.check below selects by position. For
            // items "Yes$$No" and an asset value of "No", id 1 is checked.
            radioButton.setId(i);
            radioButton.setText(items.elementAt(i).toString());
            radioGroup.addView(radioButton);

            // When an asset value exists, the default is never consulted, even if the asset value
            // matches no item. In that case no button is checked.
            if (assetFields.containsKey("#Asset." + customField.getTag() + "#")) {
                if (items.elementAt(i).toString().equals(assetFields.get("#Asset." + customField.getTag() + "#")))
                    selectedRadioButton = radioButton;
            } else {
                if (items.elementAt(i).toString().equals(customField.getDefaultVal()))
                    selectedRadioButton = radioButton;
            }
        }

        // If several items share the chosen text, the last match is the one checked.
        if (selectedRadioButton != null)
            radioGroup.check(selectedRadioButton.getId());

        return radioGroup;
    }

    /**
     * The CheckBox children are added in item order inside a vertical LinearLayout that carries
     * the CustomField tag.
     */
    private LinearLayout buildCheckBoxes(Context context, CustomField customField, HashMap<String, String> assetFields) {
        LinearLayout checkboxForm = new LinearLayout(context);
        checkboxForm.setOrientation(LinearLayout.VERTICAL);
        checkboxForm.setTag(customField);

        Vector<Object> items = new Vector<Object>();
        items.addAll(Arrays.asList(customField.getItems().split("\\$\\$")));
        // The stored asset value is a "$$"-joined list of checked labels; "A$$C" checks the boxes
        // labelled A and C. defaultVal is not used for checkboxes.
        Vector<String> selected = new Vector<String>();
        if (assetFields.containsKey("#Asset." + customField.getTag() + "#"))
            selected.addAll(Arrays.asList(assetFields.get("#Asset." + customField.getTag() + "#").split("\\$\\$")));

        for (int i = 0; i < items.size(); i++) {
            CheckBox checkBox = (CheckBox) LayoutInflater.from(context)
                    .inflate(R.layout.checkbox, null);
            checkBox.setId(i);
            checkBox.setText(items.elementAt(i).toString());

            // Matching is exact and case-sensitive against each item label.
            if (selected.indexOf(items.elementAt(i).toString()) > -1)
                checkBox.setChecked(true);

            checkboxForm.addView(checkBox);
        }

        return checkboxForm;
    }

    /**
     * Builds a single-line EditText whose value is set through a date picker rather than typed.
     */
    private EditText buildDate(final Context context, CustomField customField, HashMap<String, String> assetFields) {
        final EditText editText = (EditText) LayoutInflater.from(context)
                .inflate(R.layout.edittext, null);
        editText.setTag(customField);

        if (customField.getDefaultVal() != null && !customField.getDefaultVal().equals("")) {
            editText.setText(customField.getDefaultVal());
        }
        if (assetFields.containsKey("#Asset." + customField.getTag() + "#"))
            editText.setText(assetFields.get("#Asset." + customField.getTag() + "#"));

        editText.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
        editText.setSingleLine(true);
        editText.setBackgroundResource(R.drawable.edittext_states);

        // Both a click and gaining focus open the picker, so the dialog appears whichever of the
        // two events the tap produces.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("setDateListener", "EditText clicked");
                openDatePickerDialog(context, editText);
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    openDatePickerDialog(context, editText);
                }
            }
        });
        return editText;
    }

    /**
     * Same structure as buildDate, but it opens a 24-hour time picker.
     */
    private EditText buildTime(final Context context, CustomField customField, HashMap<String, String> assetFields) {
        final EditText editText = (EditText) LayoutInflater.from(context).inflate(R.layout.edittext, null);
        editText.setTag(customField);

        if (customField.getDefaultVal() != null && !customField.getDefaultVal().equals("")) {
            editText.setText(customField.getDefaultVal());
        }
        if (assetFields.containsKey("#Asset." + customField.getTag() + "#"))
            editText.setText(assetFields.get("#Asset." + customField.getTag() + "#"));

        editText.setInputType(InputType.TYPE_DATETIME_VARIATION_TIME);
        editText.setSingleLine(true);
        editText.setBackgroundResource(R.drawable.edittext_states);

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("setDateListener", "EditText clicked");
                openTimePickerDialog(context, editText);
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    openTimePickerDialog(context, editText);
                }
            }
        });
        return editText;
    }

    //region Date Picker Dialog
    private void openDatePickerDialog(final Context context, final EditText et) {
        // Switching to TYPE_NULL once the picker opens stops the field from taking typed input
        // from then on.
        et.setInputType(InputType.TYPE_NULL);
        // The chosen date is written as day/month/year, with day and month padded to two digits.
        // Day 5 and month index 2 give "05/03/" followed by the year.
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Month is 0 based, just add 1
                et.setText(new StringBuilder()
                        .append(pad(day))
                        .append("/")
                        .append(pad(month + 1))
                        .append("/")
                        .append(year));
            }

        };

        // The dialog always opens on the current date, not on the date already in the field.
        final Calendar c = Calendar.getInstance();
        new DatePickerDialog(context, android.R.style.Theme_Material_Dialog, dateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }
    //endregion

    //region Time Picker Dialog
    private void openTimePickerDialog(final Context context, final EditText et) {
        // As with the date picker, typed input is turned off once the dialog is used.
        et.setInputType(InputType.TYPE_NULL);
        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // hour 9 and minute 5 produce "09:05".
                et.setText(new StringBuilder()
                                .append(pad(hour)).append(":").append(pad(minute))
                );
            }
        };

        final Calendar c = Calendar.getInstance();
        // The final true shows a 24-hour picker, matching the hour-of-day value it starts from.
        new TimePickerDialog(context, R.style.AppCompatAlertDialogStyle , timeListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
    }
    //endregion

    private static String pad(int c) {
        // Adds a leading zero to values 0 to 9 so that day, month, hour and minute are always two
        // digits.
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }
}
