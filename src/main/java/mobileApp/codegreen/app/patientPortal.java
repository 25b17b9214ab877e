package mobileApp.codegreen.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * The patient's portal: a "Home" tab hosting patient_home (past conversations, consult again) and
 * a "Profile" tab hosting patient_profile.
 */
public class patientPortal extends AppCompatActivity {
    TextView tabHome, tabProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_portal);
        tabHome = findViewById(R.id.tabHome);
        tabProfile = findViewById(R.id.tabProfile);
        showTab(true);
        tabHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(true);
            }
        });
        tabProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(false);
            }
        });
        // Stored as myAllpaytients, which the consult-again dialog offers. POST, because
        // APIServices handles the getAllMyPatients reply only among its POST replies.
        commonClass.apiIntegration("POST", this, "patient/getAllMyPatients", "", PreferenceUtils.getPatientToken(this), "getAllMyPatients");
    }

    void showTab(boolean homeTab) {
        Fragment fragment = homeTab ? new patient_home() : new patient_profile();
        getSupportFragmentManager().beginTransaction().replace(R.id.portalContainer, fragment).commit();
        tabHome.setBackgroundColor(ContextCompat.getColor(this, homeTab ? R.color.colorPrimaryDark : R.color.colorPrimary));
        tabProfile.setBackgroundColor(ContextCompat.getColor(this, homeTab ? R.color.colorPrimary : R.color.colorPrimaryDark));
    }
}
