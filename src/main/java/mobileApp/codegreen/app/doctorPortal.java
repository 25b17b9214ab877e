package mobileApp.codegreen.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * The doctor's portal: a "Patients" tab hosting home (pending and past lists) and a "Profile" tab
 * hosting my_profile, plus the logout control.
 */
public class doctorPortal extends AppCompatActivity {
    /**
     * The live portal, or null. GCMIntentService uses it to refresh the lists.
     */
    public static Context cxt;
    TextView tabPatients, tabProfile;
    boolean homeShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_portal);
        cxt = this;
        tabPatients = findViewById(R.id.tabPatients);
        tabProfile = findViewById(R.id.tabProfile);
        Button logout = findViewById(R.id.logoutButton);
        // patients_list starts empty and fills only from a reply, so the pending chats are
        // requested each time its view is made: on start and when the Patients tab comes back.
        // The reply is stored as patientInfoForDoctor and shown through patients_list.updateList.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f instanceof patients_list) {
                    commonClass.apiIntegration("GET", doctorPortal.this, "conversation/getAllPendingConversations", "", PreferenceUtils.getToken(doctorPortal.this), "pendingChats");
                }
            }
        }, true);
        showTab(true);
        tabPatients.setOnClickListener(new View.OnClickListener() {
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
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logout tag sends myData, the token, as the token header.
                commonClass.apiIntegration("POST", doctorPortal.this, "doctor/logout", PreferenceUtils.getToken(doctorPortal.this), "", "logout");
            }
        });
    }

    void showTab(boolean homeTab) {
        homeShown = homeTab;
        Fragment fragment = homeTab ? new home() : new my_profile();
        getSupportFragmentManager().beginTransaction().replace(R.id.portalContainer, fragment).commit();
        tabPatients.setBackgroundColor(ContextCompat.getColor(this, homeTab ? R.color.colorPrimaryDark : R.color.colorPrimary));
        tabProfile.setBackgroundColor(ContextCompat.getColor(this, homeTab ? R.color.colorPrimary : R.color.colorPrimaryDark));
    }

    /**
     * On the home tab back goes to home's own handling; on the profile tab it returns home.
     */
    @Override
    public void onBackPressed() {
        if (homeShown) {
            home.onBackPressed(this);
        } else {
            showTab(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cxt == this) {
            cxt = null;
        }
    }
}
