/*
 * Tests the start flow under Robolectric: which screen SplashScreen opens for each stored role and
 * session, and that the patient button on MainActivity asks for consent only the first time. The
 * route helper writes preferences, launches the splash screen and checks the activity it started.
 * Preferences carry over between route calls within one test, so the order of calls matters.
 */
package mobileApp.codegreen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Start and role choice: the launcher routes by the stored role; the role choice asks for consent once. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

    @Test
    public void splashRoutesByRoleAndSession() {
        // Expected routing: no role goes to MainActivity; a patient goes to sign-up unless a
        // patient token and saved patientInfo are both present, which leads to the portal; a
        // doctor with a token goes to loadingScreen and one without goes to login.
        route(null, null, MainActivity.class);
        route("false", null, patient_sign_1.class);
        route("false", "patient-token", patient_sign_1.class);
        // patientInfo stays saved for every later route call in this test, so the doctor cases run
        // with it present.
        PreferenceUtils.save("{\"conversationId\":\"c1\"}", "patientInfo", RuntimeEnvironment.getApplication());
        route("false", "patient-token", patientPortal.class);
        route("true", "doctor-token", loadingScreen.class);
        route("true", null, login.class);
    }

    /**
     * Only "true" counts as a doctor: the token is then stored as the doctor token and the patient
     * token is cleared. Any other role, null included, does the opposite; for example, "false"
     * with "patient-token" clears the doctor token and stores the patient token.
     */
    private static void route(String isDoctor, String token, Class<? extends Activity> expected) {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceUtils.SaveIsDoctor(isDoctor, app);
        PreferenceUtils.SaveToken("true".equals(isDoctor) ? token : null, app);
        PreferenceUtils.SavePatientToken("true".equals(isDoctor) ? null : token, app);
        launch(SplashScreen.class);
        started(expected);
    }

    @Test
    public void patientConsentsOnceThenSignsUp() {
        MainActivity main = launch(MainActivity.class);
        Button patient = main.findViewById(R.id.patientSignUp);
        patient.performClick();
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // Consenting must open the first sign-up screen and store the patient role as "false".
        consent.findViewById(R.id.iConsent).performClick();
        started(patient_sign_1.class);
        assertEquals("false", PreferenceUtils.getIsDoctor(main));

        patient.performClick();
        // The second click must show no new dialog, since one dialog in total has been shown, and
        // must open sign-up directly.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        started(patient_sign_1.class);
    }
}
