/*
 * Shows the sign-up details received as a JSON string in the "pastInfoComplete" extra for review,
 * then posts them. onCreate fills the text views from that object and lists each symptom other
 * than "Others" on its own line. When "Others" is present, it shows the free-text box and removes
 * that entry from symptoms. Next copies symptoms, adds the box text if there is any, builds body
 * from the same nine fields, and passes it to commonClass.apiIntegration as a POST to
 * "patient/createPatient" tagged "pSignup".
 */
package mobileApp.codegreen.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class patient_sign_3 extends AppCompatActivity {

    TextView pName,fEmail,phoneNum,dob,pGender,meritalStatus,pAddress,ePhone;
    TextView medicalHistory,pSymptomList;
    EditText others;
    /**
     * body is created once and reused, so each Next press overwrites the same keys rather than
     * adding new ones.
     */
    JSONObject completeInfo,body= new JSONObject();
    /**
     * Holds the extra's symptom array, which onCreate changes by removing the "Others" entry it
     * finds.
     */
    JSONArray symptoms;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_sign_3);
        Button prevButton= findViewById(R.id.prev);
        Button nextButton = findViewById(R.id.next2);
        pName= findViewById(R.id.pName);
        fEmail= findViewById(R.id.fEmail);
        phoneNum = findViewById(R.id.phoneNum);
        dob = findViewById(R.id.dob);
        pGender = findViewById(R.id.pGender);
        meritalStatus = findViewById(R.id.meritalStatus);
        pAddress = findViewById(R.id.pAddress);
        medicalHistory = findViewById(R.id.medicalHistory);
        pSymptomList = findViewById(R.id.pSymptomList);
        ePhone = findViewById(R.id.fEPhone);
        others = findViewById(R.id.others);


        try {
            // A missing key throws JSONException, and every view after the failing field is left
            // unfilled.
            completeInfo = new JSONObject(getIntent().getStringExtra("pastInfoComplete"));
            pName.setText(completeInfo.getString("fullName"));
            fEmail.setText(completeInfo.getString("email"));
            phoneNum.setText(completeInfo.getString("phoneNumber"));
            dob.setText(completeInfo.getString("dob"));
            pGender.setText(completeInfo.getString("gender"));
            meritalStatus.setText(completeInfo.getString("maritalStatus"));
            pAddress.setText(completeInfo.getString("address"));
            medicalHistory.setText(completeInfo.getString("pastMedicalHistory"));
            ePhone.setText(completeInfo.getString("emergencyContactNo"));
            symptoms=completeInfo.getJSONArray("symptoms");
            // Example: for ["Fever","Others","Cough"] the label shows "Fever\nCough\n", and the
            // box is shown.
            String s = "";
            for(int i=0;i<symptoms.length();i++){
                // Hides the box whenever there is at least one symptom; the next loop shows it
                // again if "Others" is found. With an empty array the box keeps the layout's
                // visibility.
                others.setVisibility(View.GONE);
                if(!"Others".equals(symptoms.getString(i)) && "Others" != symptoms.getString(i))
                s+=symptoms.getString(i)+"\n";
            }
            for(int i=0;i<symptoms.length();i++) {
                if ("Others".equals(symptoms.getString(i)) || "Others" == symptoms.getString(i)) {
                    others.setVisibility(View.VISIBLE);
                    symptoms.remove(i);
                }
            }
            pSymptomList.setText(s);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                patient_sign_3.super.onBackPressed();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The box text goes in place of "Others" on a copy, so a second submit does not
                    // repeat it. An empty box adds nothing; it is empty unless "Others" showed it.
                    JSONArray sent = new JSONArray(symptoms.toString());
                    if (others.getText().length() > 0) {
                        sent.put(others.getText().toString());
                    }
                    // The fields are read again from completeInfo, not from the views, so the
                    // posted values are the ones received in the extra.
                    body.put("fullName",completeInfo.getString("fullName"));
                    body.put("email",completeInfo.getString("email"));
                    body.put("phoneNumber",completeInfo.getString("phoneNumber"));
                    body.put("dob",completeInfo.getString("dob"));
                    body.put("gender",completeInfo.getString("gender"));
                    body.put("maritalStatus",completeInfo.getString("maritalStatus"));
                    body.put("address",completeInfo.getString("address"));
                    body.put("pastMedicalHistory",completeInfo.getString("pastMedicalHistory"));
                    body.put("emergencyContactNo",completeInfo.getString("emergencyContactNo"));
                    body.put("symptoms",sent);

                    // The fifth argument is "" here, where stats_list passes
                    // PreferenceUtils.getToken, since this request is sent during sign-up.
                    commonClass.apiIntegration("POST",patient_sign_3.this,"patient/createPatient",body.toString(),"","pSignup");
                } catch (JSONException e) {
                }

            }
        });

    }
}
