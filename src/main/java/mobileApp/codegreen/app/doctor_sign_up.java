/*
 * Doctor registration screen. If a token is already stored it opens doctorPortal; otherwise it
 * binds the form and keeps the submit button disabled and darkened until the terms box is ticked.
 * It also fills a designation spinner whose first entry is a header that cannot be picked, and
 * lists specializations as check boxes that add labels to speclist and remove them. Registered
 * reads every field and runs all checks, so each bad field is flagged in one pass. It then joins
 * speclist into a qualification string and posts the form as JSON to doctor/signup through
 * commonClassHelper.
 */
package mobileApp.codegreen.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.hbb20.CountryCodePicker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class doctor_sign_up extends AppCompatActivity {
    commonClass commonClassHelper = new commonClass();
    GradientDrawable gradientDrawable;
    EditText fullName, email, hospitalName, password, cPassword;
    Spinner designation;
    TextView content;
    nonScrollableListView specialization;
    EditText phoneNumber, pmdc_code;
    CountryCodePicker ccp;
    /**
     * Tracks whether the specialization list is shown; spec flips it along with the list's
     * visibility, and the first call shows the list because it starts false.
     */
    boolean spec = false;
    TextView specializationView;
    /**
     * Labels ticked in the specialization list, in tick order; getView reads it to restore ticks,
     * and Registered requires it non-empty and joins it.
     */
    ArrayList<String> speclist= new ArrayList<>();
    /**
     * Expected count of local phone digits; at 0 Registered skips the phone length check, and in
     * this class only its initializer assigns it.
     */
    int phoneLen =0;
    String hospitalName1, designation1;
    String value = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // With a stored token none of the view fields are bound, and the activity starts
        // doctorPortal while staying on the back stack.
        if(PreferenceUtils.getToken(this)!=null){
            startActivity(new Intent(this, doctorPortal.class));
        }else{
        final TextView loginView = findViewById(R.id.textView11);
        final Button submit = findViewById(R.id.signup);
        // mutate gives this button its own drawable state, so recoloring it does not recolor other
        // views that share the same background.
        gradientDrawable = (GradientDrawable) submit.getBackground().mutate();
        gradientDrawable.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        submit.setEnabled(false);
        final CheckBox box = findViewById(R.id.checkBox);
        gradientDrawable = (GradientDrawable) submit.getBackground().mutate();
        // Matches the button to the box's current state; from here on the listener below keeps the
        // two in step.
        if (!box.isChecked()) {
            gradientDrawable.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            submit.setEnabled(false);

        } else {
            gradientDrawable.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            submit.setEnabled(true);
        }
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    gradientDrawable.setColor(ContextCompat.getColor(doctor_sign_up.this, R.color.colorPrimary));
                    submit.setEnabled(true);
                } else {
                    gradientDrawable.setColor(ContextCompat.getColor(doctor_sign_up.this, R.color.colorPrimaryDark));
                    submit.setEnabled(false);
                }
            }
        });
            final Spinner spinner = findViewById(R.id.designation);
            String[] designations = getResources().getStringArray(R.array.designation);
            // Drops the first entry, the header, so only the real choices get sorted; e.g.
            // {"Select", "Surgeon", "Consultant"} gives choices {"Surgeon", "Consultant"}.
            String[] choices = new String[designations.length-1];
            for (int i = 1; i < designations.length; i++) {
                choices[i-1] = designations[i];
            }
            Arrays.sort(choices);
            // sortAscending sorts choices in place and returns that same array, so sortedName is
            // choices, already sorted by the line above.
            String[] sortedName = sortAscending(choices);
            // Puts the header back in front at index 0; the example ends as {"Select",
            // "Consultant", "Surgeon"}, the same length as the resource array.
            String[] withHeader = new String[designations.length];
            withHeader[0] = designations[0];
            for (int i=1; i<withHeader.length; i++){
                withHeader[i]=sortedName[i-1];
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, withHeader);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
         fullName = findViewById(R.id.fullName);
            hospitalName = findViewById(R.id.hospitalName);
            password = findViewById(R.id.password);
            cPassword = findViewById(R.id.confirmPass);
            designation = findViewById(R.id.designation);
            phoneNumber = findViewById(R.id.contactNumber);
            ccp= findViewById(R.id.codepick);
             specializationView= findViewById(R.id.specialization);
             specialization= findViewById(R.id.specializ);
             pmdc_code = findViewById(R.id.pmdc_code);
             email = findViewById(R.id.email);
            // Sets a new adapter over withHeader on the same spinner, since designation finds the
            // same view id as spinner, so this is the adapter the user sees.
            non_selectable_value(withHeader, designation);
            specializationAdapter specAdapter = new specializationAdapter(getResources().getStringArray(R.array.specialization));
             specialization.setAdapter(specAdapter);

        TextView goToTerms = findViewById(R.id.goToTerms);
        goToTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent termsIntent = new Intent(doctor_sign_up.this, terms.class);
                startActivity(termsIntent);
            }
        });
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent loginIntent = new Intent(doctor_sign_up.this, login.class);
                startActivity(loginIntent);
            }
        });
        }
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show at once, and
     * only builds and sends the request if check is still true; v is not read.
     */
    public void Registered(View v) throws UnsupportedEncodingException {
        boolean check = true;
        String fullName1 = fullName.getText().toString();
        String password1 = password.getText().toString();
        String phoneId = ccp.getSelectedCountryCode();
        // The country code comes first without a plus sign, e.g. code "92" and "3001234567" give
        // "923001234567".
        String phoneNumber1 =  phoneId + phoneNumber.getText().toString();
        String cPassword1 = cPassword.getText().toString();
        String pmdc_code1 = pmdc_code.getText().toString();
        hospitalName1 = hospitalName.getText().toString();
        designation1= designation.getSelectedItem().toString();
        String email1 = email.getText().toString();

        // Requires a letter first, then 1 to 20 letters, spaces, dots or digits, so 2 to 21
        // characters in all: "Al" passes, while "A" and any 22 character name fail.
        if(!fullName1.matches("[a-zA-Z][a-z A-Z.\\d]{1,20}$")){
            fullName.setError("Invalid Name");
            check = false;
        }
        if(!email1.matches("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$")){
            email.setError("Invalid email");
            check = false;
        }
        // Runs only when phoneLen is set; with phoneLen 10 and code "92" the joined string must be
        // exactly 12 characters long.
        if (phoneLen != 0) {
            if (phoneNumber1.length() != phoneId.length()+phoneLen) {
                phoneNumber.setError("Phone number must contain"+phoneLen+"character");
                check = false;
            }
            else if (!password1.equals(cPassword1)){
                cPassword.setError("Password do not match");
                check = false;
            }
        }
        // Counts characters of any kind, so any eight, spaces included, pass.
        if (password1.length() <8){
            password.setError("Password must have 8 characters");
            check = false;
        }
        if (!password1.equals(cPassword1)){
            cPassword.setError("Password do not match");
            check = false;
        }
        // No text field belongs to the specialization list, so a toast reports this error instead
        // of setError.
        if(speclist.size()==0){
            Toast.makeText(this, "Select Specialization", Toast.LENGTH_SHORT).show();
            check = false;
        }
        if(pmdc_code1.length()==0){
            pmdc_code.setError("Required field");
            check = false;
        }
        if(designation1.equals("") || designation1 == null ){
            Toast.makeText(this, "Select Designation", Toast.LENGTH_SHORT).show();
            check = false;
        }

        if (check == true) {
            JSONObject jsonResult = new JSONObject();
            String qualification = "";
            try {
                // Joins the specializations with ", " as my_profile does, so "A" then "B" gives
                // "A, B".
                // speclist is non-empty here because the size check above blocks submission
                // otherwise.
                for(int i=0; i<speclist.size()-1; i++) {
                    qualification += speclist.get(i) + ", ";
                }
                qualification+=speclist.get(speclist.size()-1);
                jsonResult.put("fullName", fullName1);
                jsonResult.put("email" , email1);
                jsonResult.put("phoneNumber", ""+phoneNumber1);
                jsonResult.put("hospitalName", hospitalName1);
                jsonResult.put("designation", designation1);
                jsonResult.put("qualification", qualification);
                jsonResult.put("password", password1);
                jsonResult.put("pmdcNumber" , pmdc_code1);

                // Hands the JSON body to commonClassHelper with the method, this activity, the
                // endpoint, the full phone number and the "signup" tag.
                this.commonClassHelper.apiIntegration("POST", this, "doctor/signup", jsonResult.toString(),phoneNumber1, "signup");


            } catch (JSONException e) {
                // The exception is only printed, so nothing is sent and the form stays as it was.
                e.printStackTrace();
            }
        }
    }
    /**
     * Back opens MainActivity without calling super, so this screen is not finished and stays
     * under the new one.
     */
    @Override
    public void onBackPressed() {


        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Position 0 is disabled, so the header shows in the dropdown but cannot be tapped; the
     * spinner still starts on it, since position 0 is its default selection.
     */
    public void non_selectable_value(final String[] type, Spinner spinner)
    {
        // The first entry is a header and cannot be selected
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, type)
        {
            @Override
            public boolean isEnabled(int position) {
                if (position==0)
                    return false;
                else
                    return true;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(adapter);
    }
    public void spec(View v){
        if(spec==false){
            specialization.setVisibility(View.VISIBLE);
            spec = true;
        }
        else{
            specialization.setVisibility(View.GONE);
            spec = false;
        }
    }
    /**
     * Feeds the specialization labels to the non-scrolling list and keeps speclist in step with
     * each row's tick.
     */
    public class specializationAdapter extends BaseAdapter{
        String[] specialization ;
        specializationAdapter(String[] specialization){
            this.specialization = specialization;
        }
        @Override
        public int getCount() {
            return specialization.length;
        }

        @Override
        public Object getItem(int position) {
            return specialization[position];
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; nothing in this class looks rows up by id.
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // The recycled view is not reused; every call inflates a new row, ticked when speclist
            // holds its label. The tick is set before the listener, so it adds no second copy.
            LayoutInflater inflate = (LayoutInflater)doctor_sign_up.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflate.inflate(R.layout.specialization_check_box, null);
            final CheckBox checkBox = rowView.findViewById(R.id.checkBox);
            checkBox.setText((String)getItem(position));
            checkBox.setChecked(speclist.contains(getItem(position)));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticking appends the label and unticking removes its first match, so speclist
                    // keeps tick order rather than list order.
                    if (checkBox.isChecked()) {
                        speclist.add((String)getItem(position));

                    } else {
                        speclist.remove(getItem(position));

                    }
                    if(speclist.size()>0) {
                        // The list's toString gives "[A, B]" and the regex strips both brackets,
                        // showing "A, B"; an empty list shows the prompt instead.
                        specializationView.setText(speclist.toString().replaceAll("\\[|\\]", ""));
                    }
                    else{specializationView.setText("Select Specialization");}
                }
            });
            return rowView;
        }
    }
    /**
     * Sorts the given array in place by natural String order, so upper case comes before lower
     * case, and returns that same array.
     */
    public String[] sortAscending(String[] names) {
        Arrays.sort(names);
        return names;
    }
    /**
     * Mirrors the box listener in onCreate: it enables and brightens the button, then undoes both
     * if the box is unticked; v must be a CheckBox or the cast fails.
     */
    public void checked(View v) {
        final Button submit = findViewById(R.id.signup);
        submit.setEnabled(true);
        final GradientDrawable gradientDrawable = (GradientDrawable) submit.getBackground().mutate();
        gradientDrawable.setColor(ContextCompat.getColor(this, R.color.colorPrimary));

        if(!((CheckBox)v).isChecked()){

            gradientDrawable.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            submit.setEnabled(false);

        }

    }
}
