/*
 * Drives patient_chat_screen in both roles against the server the harness starts, looking at the
 * screen and also at the server's own copy of the conversation. Each test first calls doctor(),
 * which fills the doctorToken and doctorName fields, and then creates a patient with patient().
 * The doctor takes the patient with take(). asPatient or asDoctor then writes the preferences the
 * chat screen reads, and only after that is the screen launched. status() and messages() are used
 * afterwards to check what the server recorded, since the screen alone does not show it.
 */
package mobileApp.codegreen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.http.entity.mime.MultipartEntity;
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

/** The chat for both roles, prescribing, referring and closing. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends AppHarness {
    /** A 1x1 PNG, the image the patient picks. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by doctor(); take, asDoctor and asPatient read both fields, so doctor() has to run first
     * in every test.
     */
    private String doctorToken, doctorName;

    @Test
    public void patientChatsLiveWithTextAndImage() throws Exception {
        doctor();
        JSONObject patient = patient();
        take(patient);
        asPatient(patient);
        // The service is started before the screen opens, so its listeners are in place before the
        // doctor's message is posted below.
        startServices();
        patient_chat_screen chat = launch(patient_chat_screen.class);
        assertEquals("Dr. " + doctorName, ((TextView) chat.findViewById(R.id.chatTitle)).getText().toString());
        ListView list = chat.findViewById(R.id.chatMessages);
        EditText input = chat.findViewById(R.id.messageInput);
        Button send = chat.findViewById(R.id.sendButton);
        // A new conversation already holds one message on the server, so the list starts with one
        // row. Each send then adds exactly one, giving 2, 3 and 4 rows below.
        assertEquals(1, list.getCount());

        input.setText("  ");
        send.performClick();
        // A blank message is not sent: a real send disables the button until its reply comes back.
        assertTrue(send.isEnabled());
        input.setText("I have a headache");
        send.performClick();
        assertFalse(send.isEnabled());
        // The reply re-enables the button and clears the input; the new row may arrive separately,
        // so it gets its own wait.
        waitFor("the send reply and the cleared input", () -> send.isEnabled() && input.getText().toString().isEmpty());
        waitFor("the sent message", () -> list.getCount() == 2);
        assertEquals(2, messages(patient).length());

        // Posted through the server with the doctor's token, as the doctor's phone would; the open
        // list must pick it up without any action on this screen.
        sendMessage(doctorToken, patient.getString("conversationId"), "DOCTOR", "Take some rest");
        waitFor("the doctor's message", () -> list.getCount() == 3);
        assertEquals("Take some rest", message(list, 2).getString("message"));

        chat.findViewById(R.id.imageButton).performClick();
        // The image button must start a pick for result with ACTION_GET_CONTENT; the test then
        // answers that same intent with a file Uri holding the PNG.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(app.getFilesDir(), "picked.png");
        Files.write(picked.toPath(), PNG);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor("the image message", () -> list.getCount() == 4);
        String imageUrl = message(list, 3).getString("imageUrl");
        assertTrue(imageUrl.startsWith(commonClass.serverUrl));
        try (InputStream in = new URL(imageUrl).openStream()) {
            // Fetching the stored URL returns the exact picked bytes, so the upload kept the file
            // unchanged.
            assertArrayEquals(PNG, in.readAllBytes());
        }
        // The adapter builds row 3 afresh, so the check does not depend on which rows are on
        // screen.
        View row = list.getAdapter().getView(3, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.messageImage).getVisibility());

        // An upload the server turns down, with no filenames in its reply, is told and lets go.
        new APIServices(chat, commonClass.serverUrl + "upload", new MultipartEntity(), "", "uploadImage", "patient_chat_screen").execute();
        waitFor("the upload's failure", () -> "Unexpected reply from the server".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed upload the progress dialog must be closed, not left over the chat.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void doctorPrescribesIntoTheChat() throws Exception {
        doctor();
        JSONObject patient = patient();
        asDoctor(take(patient), patient);
        patient_chat_screen chat = launch(patient_chat_screen.class);
        // The doctor sees the patient's name as the title, which patient() sets to "Chat Patient".
        assertEquals("Chat Patient", ((TextView) chat.findViewById(R.id.chatTitle)).getText().toString());
        chat.findViewById(R.id.prescribeButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.medicine)).setText("Paracetamol 500mg");
        ((EditText) dialog.findViewById(R.id.instructions)).setText("Twice a day");
        dialog.findViewById(R.id.dialogSend).performClick();
        waitFor("the dialog to close", () -> !dialog.isShowing());
        // Two messages on the server: the one the conversation started with plus the prescription.
        waitFor("the prescription message", () -> messages(patient).length() == 2);
        JSONObject prescription = messages(patient).getJSONObject(1);
        assertEquals("DOCTOR", prescription.getString("sender"));
        assertTrue(prescription.getString("message").contains("Paracetamol 500mg"));
    }

    @Test
    public void doctorRefersAndThePatientGetsTheLetter() throws Exception {
        doctor();
        JSONObject patient = patient();
        asDoctor(take(patient), patient);
        patient_chat_screen chat = launch(patient_chat_screen.class);
        chat.findViewById(R.id.referButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.hospital)).setText("General Hospital");
        ((EditText) dialog.findViewById(R.id.reason)).setText("Needs a scan");
        dialog.findViewById(R.id.dialogSend).performClick();
        waitFor("the dialog to close", () -> !dialog.isShowing());
        // Only the server state is checked; referring changes the conversation's status.
        assertEquals("REFFERED", status(patient).getString("status"));
    }

    @Test
    public void closingSendsPatientToFeedbackAndDoctorToPortal() throws Exception {
        doctor();
        JSONObject first = patient();
        JSONObject conversation = take(first);
        // This second patient is never taken before the close, so it must still be in the pending
        // list the portal reloads.
        JSONObject waiting = patient();
        asDoctor(conversation, first);
        patient_chat_screen chat = launch(patient_chat_screen.class);
        chat.findViewById(R.id.closeButton).performClick();
        started(doctorPortal.class);
        assertTrue(chat.isFinishing());
        String waitingId = waiting.getString("conversationId");
        // String.valueOf turns a missing preference into "null", so the wait keeps polling until
        // the list is stored.
        waitFor("the pending list", () -> String.valueOf(PreferenceUtils.get("patientInfoForDoctor", app)).contains(waitingId));
        assertEquals("CLOSED", status(first).getString("status"));

        take(waiting);
        asPatient(waiting);
        // The same conversation is now taken and then closed from the patient's side, which must
        // open the feedback screen instead.
        launch(patient_chat_screen.class).findViewById(R.id.closeButton).performClick();
        started(feedback.class);
        assertEquals("CLOSED", status(waiting).getString("status"));
    }

    /** Delivers the alarm's broadcast and runs the service it starts, so its socket listeners register. */
    private void startServices() {
        app.sendBroadcast(new Intent(app, wakeFullBroadCastReceiver.class).setAction("ACTION_START_NOTIFICATION_SERVICE"));
        Intent[] started = new Intent[1];
        // The started intent is captured through an array because a lambda cannot assign a local
        // variable.
        waitFor("the service to start", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // Only onCreate runs through the controller, so onHandleIntent is called directly here, on
        // the test thread.
        Robolectric.buildService(MyIntentService.class, started[0]).create().get().onHandleIntent(started[0]);
    }

    private void doctor() throws Exception {
        // A unique name makes the "Dr. " title check identify this doctor and no other.
        doctorName = unique("Chat Doctor ");
        doctorToken = doctorAccount(unique("chat.doctor") + "@example.com", doctorName, "General Physician").getString("token");
    }

    /** A new patient waiting in the queue: the createPatient data {token, conversationId, patientInfo}. */
    private static JSONObject patient() throws Exception {
        return waitingPatient("Chat Patient", "headache");
    }

    /** The doctor takes the patient from the pending list; returns that list's entry. */
    private JSONObject take(JSONObject patient) throws Exception {
        String id = patient.getString("conversationId");
        JSONArray pending = call("GET", "conversation/getAllPendingConversations", doctorToken, null).getJSONArray("data");
        JSONObject conversation = null;
        for (int i = 0; i < pending.length(); i++) {
            // The loop keeps the last entry whose _id matches; if none matches, null is returned
            // and asDoctor fails when it reads _id.
            if (pending.getJSONObject(i).getString("_id").equals(id)) {
                conversation = pending.getJSONObject(i);
            }
        }
        // The pending entry is read first, and only then does the doctor open the conversation.
        call("POST", "conversation/openConversationFromDoctor", doctorToken, new JSONObject().put("conversationId", id));
        return conversation;
    }

    private void asDoctor(JSONObject conversation, JSONObject patient) throws Exception {
        PreferenceUtils.SaveIsDoctor("true", app);
        PreferenceUtils.SaveToken(doctorToken, app);
        PreferenceUtils.save(conversation.getString("_id"), "conversationIdForDoctor", app);
        PreferenceUtils.save(conversation.toString(), "detailForConversationScreen", app);
        // chatList is seeded with the server's current messages, as the screen expects on opening.
        PreferenceUtils.save(messages(patient).toString(), "chatList", app);
    }

    private void asPatient(JSONObject patient) throws Exception {
        storePatient(patient);
        // The chat title for the patient is built from this stored doctor name.
        PreferenceUtils.save(doctorName, "doctorNameforChat", app);
        PreferenceUtils.save(messages(patient).toString(), "chatList", app);
    }

    private static JSONArray messages(JSONObject patient) {
        try {
            // Checked exceptions are rethrown as AssertionError, so this can be called inside
            // waitFor's BooleanSupplier lambdas.
            return status(patient).getJSONObject("convData").getJSONObject("conversation").getJSONArray("messages");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject message(ListView list, int position) {
        // The adapter's items are the message JSONObjects, so message fields can be read straight
        // from the list.
        return (JSONObject) list.getAdapter().getItem(position);
    }
}
