/*
 * Tests each doctor screen flow against the server the harness starts. Setup comes from
 * doctorAccount or doctorSession, which write the role, token and record preferences the way login
 * and loadingScreen would. Each outcome is checked in several places: the views, the toasts, the
 * stored preferences and the next started activity. The server is also called directly, with login
 * or verifylogin, to see what it recorded. expand() locates a pending patient in the portal's
 * expandable list and opens that patient's details row by scrolling and clicking, as a user would.
 */
package mobileApp.codegreen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The doctor's jobs: sign-up, login, session check, pending list, taking a patient, past list, profile, logout. */
@RunWith(RobolectricTestRunner.class)
public class DoctorJobsTest extends AppHarness {

    @Test
    public void signUpPostsTheFormAndOpensLogin() throws Exception {
        doctor_sign_up screen = launch(doctor_sign_up.class);
        String[] designations = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.designation);
        // The first designation entry must stay at position 0 while the rest appear sorted. For an
        // array such as {prompt, C, A, B} the spinner would show prompt, A, B, C.
        String[] sorted = Arrays.copyOfRange(designations, 1, designations.length);
        Arrays.sort(sorted);
        Spinner designation = screen.findViewById(R.id.designation);
        assertEquals(designations.length, designation.getCount());
        assertEquals(designations[0], designation.getItemAtPosition(0));
        for (int i = 0; i < sorted.length; i++) {
            assertEquals(sorted[i], designation.getItemAtPosition(i + 1));
        }
        String email = unique("doc") + "@example.com";
        fillSignUp(screen, "Sara Khan", email, "secret123", "secret123");
        // Position 2 is sorted[1], which the server record is checked against below.
        designation.setSelection(2);
        screen.findViewById(R.id.specialization).performClick();
        ListView specializations = screen.findViewById(R.id.specializ);
        // Rows 1 and 2 are clicked next, so at least three rows must be laid out first.
        waitFor("specialization rows", () -> specializations.getChildCount() > 2);
        specializations.getChildAt(1).performClick();
        specializations.getChildAt(2).performClick();
        termsBox(screen).performClick();
        Button submit = screen.findViewById(R.id.signup);
        // Submit is enabled only after the terms box is ticked.
        assertTrue(submit.isEnabled());
        submit.performClick();
        started(login.class);

        JSONObject record = call("POST", "doctor/login", null, new JSONObject().put("email", email).put("password", "secret123")).getJSONObject("data");
        // Qualification holds the picked specialization strings in click order.
        assertEquals(new JSONArray().put(specializations.getItemAtPosition(1)).put(specializations.getItemAtPosition(2)).toString(), record.getJSONArray("qualification").toString());
        assertEquals(sorted[1], record.getString("designation"));
        // The stored phone is the picker's country code followed by the local digits. With code
        // 92, for example, that is 923001234567.
        assertEquals(((com.hbb20.CountryCodePicker) screen.findViewById(R.id.codepick)).getSelectedCountryCode() + "3001234567", record.getString("phoneNumber"));
    }

    @Test
    public void signUpShowsEveryErrorAtOnceAndTheServersFailure() throws Exception {
        doctor_sign_up screen = launch(doctor_sign_up.class);
        // Each of these values breaks a different rule: the name is too short, the email has no @,
        // the password has fewer than 8 characters and the confirmation differs. No specialization
        // or designation is picked either.
        fillSignUp(screen, "S", unique("bad"), "short", "other");
        termsBox(screen).performClick();
        screen.findViewById(R.id.signup).performClick();
        // A single click must set all four field errors and both toasts, so validation does not
        // stop at the first failure.
        assertEquals("Invalid Name", ((EditText) screen.findViewById(R.id.fullName)).getError());
        assertEquals("Invalid email", ((EditText) screen.findViewById(R.id.email)).getError());
        assertEquals("Password must have 8 characters", ((EditText) screen.findViewById(R.id.password)).getError());
        assertEquals("Password do not match", ((EditText) screen.findViewById(R.id.confirmPass)).getError());
        assertTrue(ShadowToast.showedToast("Select Specialization"));
        assertTrue(ShadowToast.showedToast("Select Designation"));

        String email = unique("taken") + "@example.com";
        // The email is registered beforehand, so this sign-up passes local checks and only the
        // server rejects it.
        doctorAccount(email, "Taken One", "Surgeon");
        fillSignUp(screen, "Sara Khan", email, "secret123", "secret123");
        screen.findViewById(R.id.specialization).performClick();
        ListView specializations = screen.findViewById(R.id.specializ);
        waitFor("specialization rows", () -> specializations.getChildCount() > 0);
        specializations.getChildAt(0).performClick();
        ((Spinner) screen.findViewById(R.id.designation)).setSelection(1);
        screen.findViewById(R.id.signup).performClick();
        waitFor("the server's message", () -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast()));
        // Requests run one after another, so a posted first pass would have opened login by now.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void loginStoresTheTokenAndOpensTheSessionCheck() throws Exception {
        String email = unique("doc") + "@example.com";
        doctorAccount(email, "Omar Ali", "Surgeon");
        login screen = launch(login.class);
        screen.findViewById(R.id.signUpLink).performClick();
        // The sign-up link opens the sign-up screen; the login screen stays usable for the rest of
        // the test.
        started(doctor_sign_up.class);

        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText("wrong-password");
        screen.findViewById(R.id.loginButton).performClick();
        // The reply comes before the UI makes the progress dialog, which must still close.
        Thread.sleep(1000);
        waitFor("the server's message", () -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        // After a rejected login the progress dialog must be closed and no token stored.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(PreferenceUtils.getToken(screen));

        ((EditText) screen.findViewById(R.id.password)).setText("secret123");
        screen.findViewById(R.id.loginButton).performClick();
        started(loadingScreen.class);
        String token = PreferenceUtils.getToken(screen);
        // The stored token is the one the server issued, since the server accepts it.
        assertEquals("OK", call("POST", "doctor/verifylogin", token, null).getString("status"));
    }

    @Test
    public void sessionCheckOpensThePortalOrLogin() throws Exception {
        String token = doctorSession("Huma Raza");
        // Clearing the record forces loadingScreen to fetch it from the server; the name check
        // below proves the fetch happened.
        PreferenceUtils.saveDoctorRecord(null, RuntimeEnvironment.getApplication());
        launch(loadingScreen.class);
        started(doctorPortal.class);
        assertEquals("Huma Raza", new JSONObject(PreferenceUtils.getDoctorRecord(RuntimeEnvironment.getApplication())).getString("fullName"));

        // The server logout invalidates the token still stored on the phone, so the next session
        // check must fall back to login.
        call("POST", "doctor/logout", token, null);
        launch(loadingScreen.class);
        started(login.class);
    }

    @Test
    public void pendingPatientShowsAndExpandsToDetails() throws Exception {
        doctorSession("Asad Malik");
        JSONObject patient = waitingPatient(unique("Patient "), "fever", "cough");
        launch(doctorPortal.class);
        View child = expand(patient.getString("conversationId"));
        // The symptoms are joined with ", " after a "Symptoms: " prefix.
        assertEquals("Symptoms: fever, cough", ((TextView) child.findViewById(R.id.pendingSymptoms)).getText().toString());
    }

    @Test
    public void doctorTakesAPatientAndTheWaitingPatientIsTakenToTheChat() throws Exception {
        String token = doctorSession("Nadia Shah");
        String conversationId = waitingPatient(unique("Patient "), "fever", "cough").getString("conversationId");
        launch(doctorPortal.class);
        expand(conversationId).findViewById(R.id.startConversation).performClick();
        started(patient_chat_screen.class);
        // Taking a patient stores the conversation id and its pending entry, which the chat screen
        // reads.
        assertEquals(conversationId, PreferenceUtils.get("conversationIdForDoctor", RuntimeEnvironment.getApplication()));
        assertEquals(conversationId, new JSONObject(PreferenceUtils.get("detailForConversationScreen", RuntimeEnvironment.getApplication())).getString("_id"));

        // Another patient waits with the prefs sign-up leaves, and this doctor takes them.
        JSONObject patient = waitingPatient(unique("Patient "), "fever", "cough");
        PreferenceUtils.SaveIsDoctor("false", RuntimeEnvironment.getApplication());
        PreferenceUtils.save(patient.toString(), "patientInfo", RuntimeEnvironment.getApplication());
        PreferenceUtils.SavePatientToken(patient.getString("token"), RuntimeEnvironment.getApplication());
        // These are the patient-side preferences sign-up leaves on the phone, with this patient
        // first in the queue.
        PreferenceUtils.save("1", "queueNumber", RuntimeEnvironment.getApplication());
        int listening = Constants.mSocket.listeners("PATIENT_TAKEN").size();
        Robolectric.buildActivity(loading_conversation.class).setup().destroy();
        // A waiting screen that was created and destroyed must leave the PATIENT_TAKEN listener
        // count as it found it.
        assertEquals("a closed waiting screen still listens", listening, Constants.mSocket.listeners("PATIENT_TAKEN").size());
        launch(loading_conversation.class);
        // The doctor takes this patient through the server, which must bring the open waiting
        // screen to the chat.
        call("POST", "conversation/openConversationFromDoctor", token, new JSONObject().put("conversationId", patient.getString("conversationId")));
        started(patient_chat_screen.class);
        // The doctor's name arrives with the take and is stored for the chat title.
        assertEquals("Nadia Shah", PreferenceUtils.get("doctorNameforChat", RuntimeEnvironment.getApplication()));
        settle();
        // After half a second no second chat screen has started, so the take opened the chat only
        // once.
        assertNull("the chat opened twice", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void pastTabListsTheConversationAndOpensItsMessages() throws Exception {
        String token = doctorSession("Bilal Aziz");
        JSONObject patient = waitingPatient(unique("Patient "), "fever", "cough");
        String conversationId = patient.getString("conversationId");
        call("POST", "conversation/openConversationFromDoctor", token, new JSONObject().put("conversationId", conversationId));
        sendMessage(patient.getString("token"), conversationId, "PATIENT", "It started yesterday");
        doctorPortal portal = launch(doctorPortal.class);
        // The labText tab shows the past list that stats_list keeps in a static field.
        portal.findViewById(R.id.labText).performClick();
        String name = patient.getJSONObject("patientInfo").getString("fullName");
        waitFor("the past conversation", () -> stats_list.pastConversationList.getChildCount() > 0
                && name.equals(((TextView) stats_list.pastConversationList.getChildAt(0).findViewById(R.id.patientName)).getText().toString()));
        stats_list.pastConversationList.getChildAt(0).performClick();
        Intent opened = started(pastConversation.class);
        ListView messages = launch(pastConversation.class, opened).findViewById(R.id.pastMessages);
        // Two rows: the message the conversation started with and the patient's message, which is
        // row 1.
        waitFor("the messages", () -> messages.getChildCount() == 2);
        assertEquals("It started yesterday", ((TextView) messages.getChildAt(1).findViewById(R.id.messageText)).getText().toString());
    }

    @Test
    public void profileShowsTheRecordAndSavesAnEdit() throws Exception {
        String token = doctorSession("Zara Iqbal");
        doctorPortal portal = launch(doctorPortal.class);
        portal.findViewById(R.id.tabProfile).performClick();
        // The profile views exist only once the tab has loaded, so the wait is for the view
        // itself.
        waitFor("the profile", () -> portal.findViewById(R.id.drHospital) != null);
        TextView hospital = portal.findViewById(R.id.drHospital);
        assertEquals("City Hospital", hospital.getText().toString());
        assertEquals("Zara Iqbal", ((TextView) portal.findViewById(R.id.drName)).getText().toString());

        portal.findViewById(R.id.hospitalEdit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newValue)).setText("");
        dialog.findViewById(R.id.save).performClick();
        assertEquals("Required field", ((EditText) dialog.findViewById(R.id.newValue)).getError());
        // An empty value sets the error and leaves the dialog open without saving.
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.newValue)).setText("General Hospital");
        dialog.findViewById(R.id.save).performClick();
        waitFor("the refreshed hospital", () -> "General Hospital".equals(hospital.getText().toString()));
        assertFalse(dialog.isShowing());
        // The edit reaches the server: the record verifylogin returns carries the new hospital.
        assertEquals("General Hospital", call("POST", "doctor/verifylogin", token, null).getJSONObject("data").getString("hospital"));

        // A tick in a cancelled dialog is not sent with the next one's Save.
        for (int row = 0; row < 2; row++) {
            portal.findViewById(R.id.qualificationEdit).performClick();
            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ListView rows = dialog.findViewById(R.id.specializ);
            tick(rows, row);
            // A row scrolled back into view keeps its tick.
            assertTrue(((CheckBox) rows.getAdapter().getView(row, null, rows).findViewById(R.id.checkBox)).isChecked());
            dialog.findViewById(row == 0 ? R.id.cancel : R.id.save).performClick();
        }
        String second = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.specialization)[1];
        TextView qualification = portal.findViewById(R.id.drQualification);
        waitFor("the saved qualification", () -> second.equals(qualification.getText().toString()));
    }

    @Test
    public void logoutClearsTheSessionAndOpensRoleChoice() throws Exception {
        String token = doctorSession("Kamran Butt");
        PreferenceUtils.save("c1", "conversationIdForDoctor", RuntimeEnvironment.getApplication());
        PreferenceUtils.save("[]", "chatList", RuntimeEnvironment.getApplication());
        doctorPortal portal = launch(doctorPortal.class);
        portal.findViewById(R.id.logoutButton).performClick();
        started(MainActivity.class);
        assertNull(PreferenceUtils.get("conversationIdForDoctor", portal));
        assertNull(PreferenceUtils.get("chatList", portal));
        // Logout must remove every doctor preference, including ones the test seeded, and also end
        // the session on the server.
        assertNull(PreferenceUtils.getToken(portal));
        assertNull(PreferenceUtils.getDoctorRecord(portal));
        assertNull(PreferenceUtils.getIsDoctor(portal));
        assertEquals("FAIL", call("POST", "doctor/verifylogin", token, null).getString("status"));
    }

    private static void fillSignUp(doctor_sign_up screen, String name, String email, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.fullName)).setText(name);
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.contactNumber)).setText("3001234567");
        ((EditText) screen.findViewById(R.id.hospitalName)).setText("City Hospital");
        ((EditText) screen.findViewById(R.id.pmdc_code)).setText("PM-123");
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.confirmPass)).setText(confirm);
    }

    /** The terms box, found beside its link: the specialization rows carry the same id. */
    private static View termsBox(doctor_sign_up screen) {
        // The terms box is taken as the first child of the link's parent, so it depends on that
        // layout order.
        return ((ViewGroup) screen.findViewById(R.id.goToTerms).getParent()).getChildAt(0);
    }

    /** A doctor signed up and logged in, with the role, token and record stored as login and loadingScreen leave them. */
    private static String doctorSession(String name) throws Exception {
        JSONObject record = doctorAccount(unique("doc") + "@example.com", name, "Surgeon");
        PreferenceUtils.SaveIsDoctor("true", RuntimeEnvironment.getApplication());
        PreferenceUtils.SaveToken(record.getString("token"), RuntimeEnvironment.getApplication());
        // The stored record is the login reply's data, token included, so loadingScreen and the
        // profile tab can read it.
        PreferenceUtils.saveDoctorRecord(record.toString(), RuntimeEnvironment.getApplication());
        return record.getString("token");
    }

    /** Clicks the pending patient's group as a user would and returns its details row. */
    private static View expand(String conversationId) throws Exception {
        // An array so the lambda can write the index; it stays -1 until a group with this _id is
        // found, and the last match is kept.
        int[] group = {-1};
        waitFor("the pending patient", () -> {
            patientListAdapter adapter = (patientListAdapter) patients_list.patientList.getExpandableListAdapter();
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                // optString gives "" for a group without _id, so such groups are skipped instead
                // of throwing.
                if (conversationId.equals(((JSONObject) adapter.getGroup(i)).optString("_id"))) {
                    group[0] = i;
                }
            }
            return group[0] >= 0;
        });
        AnimatedExpandableList list = patients_list.patientList;
        // The group's position among the visible rows is found from its packed position;
        // setSelection then scrolls it into view.
        int flat = list.getFlatListPosition(AnimatedExpandableList.getPackedPositionForGroup(group[0]));
        list.setSelection(flat);
        waitFor("the group row", () -> flat >= list.getFirstVisiblePosition() && flat <= list.getLastVisiblePosition());
        // The view is found by its offset from the first visible row. If the group sits at
        // position 7 and row 5 is the first visible, child 2 is clicked.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, group[0]);
        list.setSelection(flat + 1);
        // The details row directly follows the expanded group, so it too is scrolled into view
        // before it is returned.
        waitFor("the details row", () -> list.isGroupExpanded(group[0]) && list.getFirstVisiblePosition() <= flat + 1 && flat + 1 <= list.getLastVisiblePosition());
        return list.getChildAt(flat + 1 - list.getFirstVisiblePosition());
    }
}
