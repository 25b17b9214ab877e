/*
 * First patient sign-up screen, which collects name, email, phone, a date of birth split into day,
 * month and year fields, gender, marital status, address, medical history and an emergency number.
 * The proceed button is enabled only while the terms checkbox is checked. Registered reads and
 * validates every field, marking each failing one. When all pass it saves the values as JSON under
 * "screen1Info" and requests "patient/getAllSymptoms" with the tag "getSymptoms". The two date
 * watchers share sb to move focus from day to month to year, and checked-change listeners keep the
 * gender and marital-status radio pairs mutually exclusive.
 */
package mobileApp.codegreen.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class patient_sign_1 extends AppCompatActivity {
    private TextView mPickDate;
    EditText streetAddress,phone,email,fullName,medicalHistory,emergencyNumber,dayField,monthField,yearField;
    /**
     * Tracks date entry progress. It is empty until dayField holds two characters, then has length
     * 2, then length 4 once monthField is also done.
     */
    StringBuilder sb = new StringBuilder();
    AppCompatRadioButton maleRadio,femaleRadio,singleRadio,marriedRadio;
    /**
     * Set in Registered from whichever radio of each pair is checked, with an empty string when
     * neither is. The listeners Registered installs then keep them updated.
     */
    String gender1,meritalStatus1;
    /**
     * Shared with the checkbox listener, which recolours the proceed button through it.
     */
    GradientDrawable gradientDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_sign_1);
        final TextView terms = findViewById(R.id.goToTerms);

        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToTerms=new Intent(patient_sign_1.this,terms.class);
                startActivity(goToTerms);
            }
        });

        final Button proceed = findViewById(R.id.button);
        // mutate() gives this button its own copy of the drawable, so recolouring it does not
        // change other views that share the same background resource. The cast requires the
        // background to be a GradientDrawable.
        gradientDrawable = (GradientDrawable) proceed.getBackground().mutate();
        gradientDrawable.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark) );
        proceed.setEnabled(false);
        CheckBox check = findViewById(R.id.checkBox);
        gradientDrawable = (GradientDrawable) proceed.getBackground().mutate();
        // The button was just disabled above; this brings it in line with the checkbox's current
        // state, for example a box that is already checked when the screen is built.
        if(!check.isChecked()) {
            gradientDrawable.setColor(ContextCompat.getColor(this,R.color.colorPrimaryDark) );
            proceed.setEnabled(false);
        } else {
            gradientDrawable.setColor(ContextCompat.getColor(this,R.color.colorPrimary) );
            proceed.setEnabled(true);
        }

        // Keeps colour and enabled state together: colorPrimary and enabled when checked,
        // colorPrimaryDark and disabled when unchecked.
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    gradientDrawable.setColor(ContextCompat.getColor(patient_sign_1.this,R.color.colorPrimary) );
                    proceed.setEnabled(true);
                }
                else {
                    gradientDrawable.setColor(ContextCompat.getColor(patient_sign_1.this,R.color.colorPrimaryDark) );
                    proceed.setEnabled(false);
                }
            }
        });




        fullName=findViewById(R.id.pName);
        email=findViewById(R.id.pEmail);
        phone=findViewById(R.id.pPhone);

        streetAddress=findViewById(R.id.pSStreetAddress);
        maleRadio=findViewById(R.id.maleRadio);
        femaleRadio=findViewById(R.id.femaleRadio);
        marriedRadio=findViewById(R.id.marriedRadio);
        singleRadio=findViewById(R.id.singleRadio);
        medicalHistory=findViewById(R.id.medicalHistory);
        emergencyNumber = findViewById(R.id.emergencyContactNum);
        monthField = findViewById(R.id.code2);
        yearField = findViewById(R.id.code3);
        dayField = findViewById(R.id.code);

        // Only dayField and monthField move focus on. yearField is the last date field and has no
        // watcher.
        dayField.addTextChangedListener(dayWatcher);
        monthField.addTextChangedListener(monthWatcher);

        // Each pair of radios behaves as one choice: checking one unchecks its partner, and
        // checking male also sets the highlight colour.
        maleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    maleRadio.setHighlightColor(Color.parseColor("#0c83bd"));
                    femaleRadio.setChecked(false);

                }
            }
        });

        femaleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    maleRadio.setChecked(false);

                }
            }
        });


        marriedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    singleRadio.setChecked(false);

                }
            }
        });


        singleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    marriedRadio.setChecked(false);

                }
            }
        });


    }

    /**
     * Moves focus from dayField to monthField once dayField holds two characters. This happens only
     * the first time: sb then holds those characters, so later edits of dayField don't jump again.
     */
    private TextWatcher dayWatcher = new TextWatcher() {

        // the user's changes are saved here
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Both views are looked up again on every change, which is why the watcher works even
            // though it is created before onCreate assigns the fields.
            monthField = findViewById(R.id.code2);
            dayField = findViewById(R.id.code);

            // Fires only while sb is empty, so after the first jump a later two-character day does
            // not move focus again. The full current text s is what gets appended.
            if (sb.length() == 0 & dayField.length() == 2) {
                sb.append(s);
                dayField.clearFocus();
                monthField.requestFocus();
                monthField.setCursorVisible(true);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {

            // While sb is empty, dayField has not been completed, so focus is kept there.
            if (sb.length() == 0) {
                // Until dayField has been completed once, each change to it keeps focus on
                // dayField.
                dayField.requestFocus();
            }
        }
    };

    /**
     * Moves focus from monthField to yearField once monthField holds two characters, but only after
     * dayField was completed (sb length 2). Example: "15" in dayField, then "04" in monthField,
     * leaves sb as "1504" so this does not fire again.
     */
    private TextWatcher monthWatcher = new TextWatcher() {

        // this is fired before text is changed
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // this is fired after text is changed
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            yearField = findViewById(R.id.code3);
            // Needs sb at exactly length 2, meaning the day step has happened. A month typed
            // before the day was completed causes no jump, and once appended sb is usually length
            // 4, which stops any further jumps.
            if (sb.length() == 2 & monthField.length() == 2) {
                sb.append(s);
                monthField.clearFocus();
                yearField.requestFocus();
                yearField.setCursorVisible(true);
            }
        }

        public void afterTextChanged(Editable s) {
            // If sb is still empty, meaning the day is not done yet, typing into monthField sends
            // focus back to dayField.
            if (sb.length() == 0) {
                dayField.requestFocus();
            }
        }
    };


    public void Registered(View v) {
        // Uses the radio's label as the stored value; nothing checked gives "", which the check
        // further down rejects.
        if(maleRadio.isChecked()){
            gender1 = maleRadio.getText().toString();
        }
        else if(femaleRadio.isChecked()){
            gender1 = femaleRadio.getText().toString();
        }
        else
            gender1 = "";


        if(singleRadio.isChecked()){
            meritalStatus1 = singleRadio.getText().toString();
        }
        else if(marriedRadio.isChecked()){
            meritalStatus1 = marriedRadio.getText().toString();
        }
        else
            meritalStatus1 = "";

       final String name = fullName.getText().toString();
        String emailText = email.getText().toString();
        String phoneText = phone.getText().toString();
        // Joined as month-day-year. For example, monthField "04", dayField "15" and yearField
        // "1990" give "04-15-1990".
        final String dob = monthField.getText().toString()+"-"+dayField.getText().toString()+"-"+yearField.getText().toString();
        String streetText = streetAddress.getText().toString();

        String historyText = medicalHistory.getText().toString();
        String emergencyText = emergencyNumber.getText().toString();

       // Each call replaces the listeners set in onCreate. The new ones also refresh gender1 and
       // meritalStatus1. The male listener updates gender1 only when male becomes checked, while
       // the other three update on every change.
       maleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    maleRadio.setHighlightColor(Color.parseColor("#0c83bd"));
                    femaleRadio.setChecked(false);
                    if(maleRadio.isChecked()){
                        gender1 = maleRadio.getText().toString();
                    }
                    else if(femaleRadio.isChecked()){
                        gender1 = femaleRadio.getText().toString();
                    }
                    else
                        gender1 = "";


                }
            }
        });

        femaleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    maleRadio.setChecked(false);

                }
                if(maleRadio.isChecked()){
                    gender1 = maleRadio.getText().toString();
                }
                else if(femaleRadio.isChecked()){
                    gender1 = femaleRadio.getText().toString();
                }
                else
                    gender1 = "";

            }
        });


        marriedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    singleRadio.setChecked(false);

                }
                if(singleRadio.isChecked()){
                    meritalStatus1 = singleRadio.getText().toString();
                }
                else if(marriedRadio.isChecked()){
                    meritalStatus1 = marriedRadio.getText().toString();
                }
                else
                    meritalStatus1 = "";
            }
        });


        singleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    marriedRadio.setChecked(false);

                }
                if(singleRadio.isChecked()){
                    meritalStatus1 = singleRadio.getText().toString();
                }
                else if(marriedRadio.isChecked()){
                    meritalStatus1 = marriedRadio.getText().toString();
                }
                else
                    meritalStatus1 = "";
            }
        });

        boolean check = true;

        // matches() needs the whole string to fit: a letter, then 1 to 20 letters, spaces, dots or
        // digits. So "Ab" passes and "A" fails, and names run from 2 to 21 characters.
        if (!name.matches("[a-zA-Z][a-z A-Z.\\d]{1,20}$")) {
            fullName.setError("Invalid Name");
            check = false;
        }

        if (!emailText.matches("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$")) {
            email.setError("Invalid Email");
            check = false;
        }



        // Only an empty address is rejected; spaces alone pass.
        if(streetText.equals("")){
            streetAddress.setError("Invalid Address");
            check = false;
        }
        // Empty fields leave 0, which fails every range check below. parseInt throws
        // NumberFormatException on non-digit text, and this method does not catch it.
        int MONTH = 0,Day=0,Year=0;

        if((monthField.getText().toString() !=  null) && !(monthField.getText().toString().equals(""))){
            MONTH =  Integer.parseInt(monthField.getText().toString());
        }
        if((dayField.getText().toString() !=  null) && !(dayField.getText().toString().equals(""))){
            Day =  Integer.parseInt(dayField.getText().toString());
        }
        if((yearField.getText().toString() !=  null) && !(yearField.getText().toString().equals(""))){
            Year =  Integer.parseInt(yearField.getText().toString());
        }

            // The ranges are independent, with no days-per-month check, so month 2, day 31, year
            // 1990 passes. Day is allowed 1–31 and year 1900–2100.
            if(MONTH < 1 || MONTH > 12){
                monthField.setError("Invalid Month");
                check = false;
            }
            if(Day < 1 || Day > 31){
                dayField.setError("Invalid Day");;
                check = false;
            }
            if(Year < 1900 || Year > 2100){
                yearField.setError("Invalid Year");
                check = false;
            }



        if(emergencyText.equals("")){
            emergencyNumber.setError("Required Field");
            check = false;
        }

        if(historyText.equals("")) {
            medicalHistory.setError("Required Field");
            check = false;
        }

        // setError("") marks the radio, and the Toast explains what to choose. equals runs before
        // the null test, so the value must already be non-null, which the branches above ensure.
        if(meritalStatus1.equals("") || meritalStatus1 == null){
            marriedRadio.setError("");
            Toast.makeText(this,"select merital status",Toast.LENGTH_LONG).show();
            check = false;
        }
        if(gender1.equals("") || gender1 == null){
            femaleRadio.setError("");
            Toast.makeText(this,"select gender",Toast.LENGTH_LONG).show();
            check = false;
        }

        // Every check runs before this point, so all invalid fields show their errors at once
        // rather than stopping at the first.
        if (check == true) {
            JSONObject details = new JSONObject() ;
            try {
                details.put("fullName",name);
                details.put("email",emailText);
                details.put("phoneNumber",phoneText);
                details.put("dob",dob);
                details.put("gender",gender1);
                details.put("address",streetText);
                details.put("maritalStatus",meritalStatus1);
                details.put("pastMedicalHistory",historyText);
                details.put("emergencyContactNo",emergencyText);

                // The form is saved under "screen1Info" before the symptoms request is made; that
                // GET sends an empty body and an empty token.
                PreferenceUtils.save(details.toString(),"screen1Info",this);
                //all symptoms
                commonClass.apiIntegration("GET",this,"patient/getAllSymptoms","","","getSymptoms");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
