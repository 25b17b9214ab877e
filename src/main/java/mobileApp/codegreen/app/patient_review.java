/*
 * Activity that only shows the activity_patient_review layout and holds no state of its own.
 */
package mobileApp.codegreen.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class patient_review extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_review);
    }
}
