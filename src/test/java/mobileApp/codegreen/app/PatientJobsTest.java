/*
 * Robolectric tests that walk the patient's screens end to end. They cover three-step sign-up into
 * the queue, the terms page, queue-number updates and cancel, feedback with the referral download,
 * the consult-again dialog, profile edits, past conversations, and SplashScreen routing by
 * conversation status. Each test drives views through setText and performClick and checks the next
 * activity with the inherited started helper. Server state is set up and checked through call and
 * the private helpers take, refer and queueNumber. Preferences carry the patient record, queue
 * number and letter URL from one screen to the next, so tests save them before launching the
 * screen that reads them.
 */
package mobileApp.codegreen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The patient's jobs, each run as a patient would against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PatientJobsTest extends AppHarness {

    @Test
    public void signUpTicksSymptomsAndJoinsTheQueue() throws Exception {
        patient_sign_1 one = launch(patient_sign_1.class);
        Button proceed = one.findViewById(R.id.button);
        // Proceed stays disabled until the terms checkbox is ticked.
        assertFalse(proceed.isEnabled());
        one.findViewById(R.id.checkBox).performClick();
        // Month 13 is out of range, while name and day are left empty, so one click must set all
        // three errors below.
        type(one, R.id.code2, "13");
        proceed.performClick();
        assertEquals("Invalid Name", error(one, R.id.pName));
        assertEquals("Invalid Month", error(one, R.id.code2));
        assertEquals("Invalid Day", error(one, R.id.code));

        String email = unique("sara") + "@mail.pk";
        type(one, R.id.pName, "Sara Ahmed");
        type(one, R.id.pEmail, email);
        type(one, R.id.pPhone, "03001234567");
        type(one, R.id.code, "15");
        type(one, R.id.code2, "04");
        type(one, R.id.code3, "1990");
        type(one, R.id.pSStreetAddress, "12 Mall Road");
        type(one, R.id.emergencyContactNum, "03007654321");
        type(one, R.id.medicalHistory, "None");
        one.findViewById(R.id.femaleRadio).performClick();
        one.findViewById(R.id.singleRadio).performClick();
        proceed.performClick();
        // The returned intent carries the first screen's data into the symptoms screen.
        Intent toSymptoms = started(patient_sign_2.class);

        patient_sign_2 two = launch(patient_sign_2.class, toSymptoms);
        // Positions 0 and 2 are the ones the summary below expects to show as fever and headache.
        tick(two.findViewById(R.id.symptomsList), 0);
        tick(two.findViewById(R.id.symptomsList), 2);
        two.findViewById(R.id.next2).performClick();
        patient_sign_3 three = launch(patient_sign_3.class, started(patient_sign_3.class));
        assertEquals("fever\nheadache\n", text(three, R.id.pSymptomList));
        // The date is shown month first: day "15", month "04", year "1990" gives "04-15-1990".
        assertEquals("04-15-1990", text(three, R.id.dob));

        three.findViewById(R.id.next2).performClick();
        // body is the request the third screen sent; ticked symptoms keep their list order.
        assertEquals(new JSONArray().put("fever").put("headache").toString(), three.body.getJSONArray("symptoms").toString());
        loading_conversation waiting = launch(loading_conversation.class, started(loading_conversation.class));
        JSONObject me = new JSONObject(PreferenceUtils.get("patientInfo", app()));
        assertEquals(email, me.getJSONObject("patientInfo").getString("email"));
        // The regex keeps only the digits between "token number is " and the next space, for
        // example "7", and compares them with the server's number.
        assertEquals(queueNumber(me), text(waiting, R.id.queueNumberText).replaceFirst(".*token number is (\\d+) .*", "$1"));
    }

    @Test
    public void termsOpenFromBothSignUpsAndBackClosesThem() {
        for (Class<? extends Activity> signUp : List.of(patient_sign_1.class, doctor_sign_up.class)) {
            launch(signUp).findViewById(R.id.goToTerms).performClick();
            terms screen = launch(terms.class, started(terms.class));
            screen.findViewById(R.id.back).performClick();
            // The back button must finish the terms screen rather than start another.
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void queueNumberMovesWhenOneAheadIsTakenAndCancelLeaves() throws Exception {
        // This patient joins first, so it is ahead of the one stored on the device.
        JSONObject ahead = waitingPatient("Bilal Shah", "fever");
        JSONObject me = waitingPatient("Sara Ahmed", "fever");
        storePatient(me);
        String before = queueNumber(me);
        // Saved because the waiting screen reads the queue number from preferences.
        PreferenceUtils.save(before, "queueNumber", app());
        loading_conversation screen = launch(loading_conversation.class);
        assertTrue(text(screen, R.id.queueNumberText).contains("token number is " + before + " "));

        take(doctorToken("Ali Khan", "Surgeon"), ahead);
        // Polls both the server and the screen until the number has dropped and the new value is
        // shown.
        waitFor("the queue number to move", () -> {
            String now = queueNumber(me);
            return Integer.parseInt(now) < Integer.parseInt(before)
                    && text(screen, R.id.queueNumberText).contains("token number is " + now + " ");
        });

        // Cancel must clear the stored conversationId and leave the conversation CANCELLED on the
        // server.
        screen.findViewById(R.id.cancel).performClick();
        started(patientPortal.class);
        assertNull(PreferenceUtils.get("conversationId", app()));
        assertEquals("CANCELLED", status(me).getString("status"));
    }

    @Test
    public void feedbackDownloadsTheReferralAndPostsASuggestion() throws Exception {
        JSONObject me = waitingPatient("Sara Ahmed", "fever");
        String letter = refer(doctorToken("Ali Khan", "Surgeon"), me);
        storePatient(me);
        PreferenceUtils.save(letter, "referredLetter", app());
        // Without the isReferred extra, the download button stays hidden.
        assertFalse(launch(feedback.class).findViewById(R.id.download).isShown());
        feedback screen = launch(feedback.class, new Intent(app(), feedback.class).putExtra("isReferred", "true"));
        assertTrue(screen.findViewById(R.id.download).isShown());

        // Back is refused until feedback is given: a toast is shown and the screen stays open.
        screen.onBackPressed();
        assertEquals("Please give your feedback!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Storage permissions are granted so that the click reaches DownloadManager rather than a
        // permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.download).performClick();
        DownloadManager downloads = app().getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // Exactly one request is made, and its URI is the letter URL returned by referPatient.
        assertEquals(letter, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        // An empty suggestion must start no activity; settle lets any pending request finish
        // before that is checked.
        screen.findViewById(R.id.submit).performClick();
        settle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        type(screen, R.id.suggestion, "Very helpful");
        screen.findViewById(R.id.submit).performClick();
        started(patientPortal.class);
        assertEquals("true", PreferenceUtils.get("suggestionPosted", app()));
    }

    @Test
    public void consultAgainForAnExistingThenANewPatient() throws Exception {
        JSONObject me = waitingPatient("Sara Ahmed", "fever");
        storePatient(me);
        JSONArray symptoms = call("GET", "patient/getAllSymptoms", null, null).getJSONArray("data");
        // The dialog's symptom list comes from this preference, and index 1 is the value expected
        // in the pending conversation below.
        PreferenceUtils.save(symptoms.toString(), "symptomsList", app());
        patientPortal portal = launch(patientPortal.class);
        // The portal fills "myAllpaytients" from the server; the dialog's patient spinner needs
        // it.
        waitFor("the account's patients", () -> PreferenceUtils.get("myAllpaytients", app()) != null);

        // A cancelled dialog's tick and new-patient form do not reach the next one.
        portal.findViewById(R.id.consultAgain).performClick();
        // getLatestAlertDialog returns the dialog just opened, replacing the cancelled one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        tick(dialog.findViewById(R.id.specializ), 0);
        dialog.findViewById(R.id.addPatient).performClick();
        dialog.findViewById(R.id.cancel).performClick();
        portal.findViewById(R.id.consultAgain).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sara Ahmed", ((Spinner) dialog.findViewById(R.id.patientSelection)).getAdapter().getItem(0));
        tick(dialog.findViewById(R.id.specializ), 1);
        type(dialog, R.id.otherSymptoms, "rash");
        // Saving twice sends the free text once each time.
        for (int save = 0; save < 2; save++) {
            dialog.findViewById(R.id.save).performClick();
            started(loading_conversation.class);
        }
        JSONObject again = new JSONObject(PreferenceUtils.get("patientInfo", app()));
        // Consulting again opens a new conversation but keeps the same patient _id.
        assertNotEquals(id(me), id(again));
        assertEquals(me.getJSONObject("patientInfo").getString("_id"),
                again.getJSONObject("patientInfo").getString("_id"));
        assertEquals(queueNumber(again), PreferenceUtils.get("queueNumber", app()));
        JSONArray pending = call("GET", "conversation/getAllPendingConversations", doctorToken("Ali Khan", "Surgeon"), null).getJSONArray("data");
        // The newest pending conversation must hold the ticked symptom and "rash" exactly once,
        // even after two saves.
        assertEquals(new JSONArray().put(symptoms.getJSONObject(1).getString("value")).put("rash").toString(),
                pending.getJSONObject(pending.length() - 1).getJSONArray("symptoms").toString());

        portal.findViewById(R.id.consultAgain).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.addPatient).performClick();
        // Saving the empty new-patient form must show every field error at once.
        dialog.findViewById(R.id.save).performClick();
        assertEquals("Invalid Name", error(dialog, R.id.newPatientName));
        assertEquals("Invalid Month", error(dialog, R.id.code2));
        assertEquals("Invalid Day", error(dialog, R.id.code));
        assertEquals("Required Field", error(dialog, R.id.pastMedHis));
        type(dialog, R.id.newPatientName, "Omar Ahmed");
        // code is the day and code2 the month, matching the sign-up form.
        type(dialog, R.id.code, "03");
        type(dialog, R.id.code2, "11");
        type(dialog, R.id.code3, "2015");
        dialog.findViewById(R.id.maleRadio).performClick();
        dialog.findViewById(R.id.singleRadio).performClick();
        type(dialog, R.id.pastMedHis, "Asthma");
        dialog.findViewById(R.id.save).performClick();
        started(loading_conversation.class);
        // "pInfo" holds the patient the consultation was opened for, here the new one.
        assertEquals("Omar Ahmed", new JSONObject(PreferenceUtils.get("pInfo", app())).getString("fullName"));

        // The profile now shows the new patient, and its edit changes that patient.
        portal.findViewById(R.id.tabProfile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        portal.findViewById(R.id.nameEdit).performClick();
        type(ShadowAlertDialog.getLatestAlertDialog(), R.id.newValue, "Omar Khan");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.save).performClick();
        waitFor("the new name", () -> text(portal, R.id.patientName).equals("Omar Khan"));
        JSONArray patients = call("POST", "patient/getAllMyPatients", PreferenceUtils.getPatientToken(app()), null).getJSONArray("data");
        assertEquals("Sara Ahmed", patients.getJSONObject(0).getString("fullName"));
        // The account lists its first patient before the added one, so index 1 is the renamed new
        // patient.
        assertEquals("Omar Khan", patients.getJSONObject(1).getString("fullName"));
    }

    @Test
    public void profileShowsAndEditsThePatient() throws Exception {
        storePatient(waitingPatient("Sara Ahmed", "fever"));
        patientPortal portal = launch(patientPortal.class);
        portal.findViewById(R.id.tabProfile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sara Ahmed", text(portal, R.id.patientName));

        portal.findViewById(R.id.nameEdit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, R.id.newValue, "");
        dialog.findViewById(R.id.save).performClick();
        // The profile editor's message is "Required field", with a lowercase f, unlike the
        // new-patient form's.
        assertEquals("Required field", error(dialog, R.id.newValue));
        type(dialog, R.id.newValue, "Sara Khan");
        dialog.findViewById(R.id.save).performClick();
        waitFor("the new name", () -> text(portal, R.id.patientName).equals("Sara Khan"));
        portal.findViewById(R.id.tabHome).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After switching to Home, the profile's static pName must be null; the string is only the
        // failure message.
        assertNull("the closed profile's views are kept", patient_profile.pName);
    }

    @Test
    public void pastConversationsListAndOpen() throws Exception {
        // A patient stored with no name is listed too.
        JSONObject me = waitingPatient("", "fever");
        // Taking the conversation is what makes it appear among the past conversations.
        take(doctorToken("Ali Khan", "Surgeon"), me);
        storePatient(me);
        patientPortal portal = launch(patientPortal.class);
        ListView list = portal.findViewById(R.id.past_convo);
        waitFor("the past conversation", () -> list.getChildCount() == 1);
        // The row shows the doctor's name with a "Dr. " prefix.
        assertEquals("Dr. Ali Khan", ((TextView) list.getChildAt(0).findViewById(R.id.drName)).getText().toString());

        // The Profile tab is tapped, and a reply's thread posts a list update while the home view
        // is still up. The looper then replaces that view before it runs the update.
        portal.findViewById(R.id.tabProfile).performClick();
        // updateList is called from another thread and joined, so its posted work is queued before
        // idle runs it after the tab switch.
        Thread reply = new Thread(() -> patient_home.updateList(portal));
        reply.start();
        reply.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("923007654321", text(portal, R.id.patientPhone));
        // The late update must not bring back the closed home view's static list.
        assertNull("the closed home view is kept", patient_home.chatList);
        portal.findViewById(R.id.tabHome).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView again = portal.findViewById(R.id.past_convo);
        waitFor("the past conversation again", () -> again.getChildCount() == 1);
    }

    @Test
    public void returningPatientIsRoutedByConversationStatus() throws Exception {
        JSONObject me = waitingPatient("Sara Ahmed", "fever");
        storePatient(me);
        // A waiting patient is routed to the queue screen, which stores the server's queue number.
        launch(SplashScreen.class);
        started(loading_conversation.class);
        assertEquals(queueNumber(me), PreferenceUtils.get("queueNumber", app()));

        String doctor = doctorToken("Ali Khan", "Surgeon");
        take(doctor, me);
        // Once taken, the patient is routed to chat, and the doctor's name is stored without the
        // "Dr. " prefix.
        launch(SplashScreen.class);
        started(patient_chat_screen.class);
        assertEquals("Ali Khan", PreferenceUtils.get("doctorNameforChat", app()));

        call("POST", "conversation/closeConversation", doctor, new JSONObject().put("conversationId", id(me)));
        launch(SplashScreen.class);
        // A closed conversation with no referral opens feedback without the isReferred extra.
        assertNull(started(feedback.class).getStringExtra("isReferred"));

        JSONObject referred = waitingPatient("Bilal Shah", "fever");
        String letter = refer(doctor, referred);
        storePatient(referred);
        launch(SplashScreen.class);
        assertEquals("true", started(feedback.class).getStringExtra("isReferred"));
        assertEquals(letter, PreferenceUtils.get("referredLetter", app()));

        // Once a suggestion has been posted, SplashScreen skips feedback and opens the portal.
        PreferenceUtils.save("true", "suggestionPosted", app());
        launch(SplashScreen.class);
        started(patientPortal.class);
    }

    @Test
    public void reviewShowsItsLayout() {
        ViewGroup content = launch(patient_review.class).findViewById(android.R.id.content);
        // The first view of the layout's root is the title text.
        assertEquals("Patient review", ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String id(JSONObject patient) throws Exception {
        return patient.getString("conversationId");
    }

    private static void take(String doctor, JSONObject patient) throws Exception {
        // Asserting "OK" stops a test at a failed take instead of at a later, less clear check.
        assertEquals("OK", call("POST", "conversation/openConversationFromDoctor", doctor,
                new JSONObject().put("conversationId", id(patient))).getString("status"));
    }

    /** The doctor takes and refers the patient: the letter's URL. */
    private static String refer(String doctor, JSONObject patient) throws Exception {
        take(doctor, patient);
        // The conversation is taken before it is referred, and the hospital name is sent with the
        // request.
        return call("POST", "conversation/referPatient", doctor, new JSONObject().put("conversationId", id(patient))
                .put("hospital", "General Hospital")).getJSONObject("data").getString("referLetterUrl");
    }

    private static String queueNumber(JSONObject patient) {
        // Checked exceptions are wrapped as AssertionError so this can be called inside waitFor's
        // lambdas.
        try {
            return call("GET", "patient/getMyQueueNumber?conversationId=" + id(patient),
                    patient.getString("token"), null).getString("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String error(Activity screen, int id) {
        // String.valueOf turns a missing error into "null", so assertEquals reports a mismatch
        // instead of throwing.
        return String.valueOf(((TextView) screen.findViewById(id)).getError());
    }

    private static String error(AlertDialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getError());
    }
}
