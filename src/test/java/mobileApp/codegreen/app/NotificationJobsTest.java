/*
 * Robolectric tests that drive the app's alarm, receiver and service chain, then check the
 * notifications and list updates that server events produce. Each test sets up a doctor or patient
 * with the inherited helpers and calls fireAlarm. fireAlarm runs MyIntentService and
 * GCMIntentService by hand, and notified then polls the shadow NotificationManager for the
 * expected text. freshProcess clears static state before every test, so listeners, message text or
 * a cached job scheduler from an earlier test cannot leak into the next. pendingNames reads the
 * doctor's pending list from its adapter, and waitFor polls it until the patient appears.
 */
package mobileApp.codegreen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.FrameLayout;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Notifications: the alarm SplashScreen arms starts MyIntentService and enqueues GCMIntentService,
 * whose socket listeners turn the stand-in's events into notifications; the boot receiver re-arms
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest extends AppHarness {

    /** Statics outlive a test, as they would not outlive the app's process. */
    @Before
    public void freshProcess() throws Exception {
        // JobIntentService keeps the first test's JobScheduler for each service.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is a private static map, so it must be made accessible and read with a null
        // receiver. Clearing it makes JobIntentService build a new enqueuer bound to this test's
        // JobScheduler shadow. Without that, enqueue would reach an earlier test's scheduler and
        // getPendingJob in fireAlarm would find no job.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // The services hold the last event's text and conversation in statics, so text from an
        // earlier test could otherwise be posted as this test's notification.
        MyIntentService.message = "";
        MyIntentService.conversationId = "";
        GCMIntentService.message = "";
        GCMIntentService.conversationId = "";
        // Cleared so that a context read later, such as the FrameLayout's in the third test,
        // belongs to the portal this test launches.
        doctorPortal.cxt = null;
    }

    @Test
    public void newPatientNotifiesTheDoctorOfItsSpecialtyAndRefreshesTheList() throws Exception {
        doctorAtPortal("Dentist");
        fireAlarm();
        // Started again, and restarted by the system with no intent, each service listens once.
        fireAlarm();
        // Calling onHandleIntent with null mimics the system restarting the service without its
        // intent, which is the third start the listener count below must survive.
        Robolectric.buildService(MyIntentService.class).create().get().onHandleIntent(null);
        settle();
        // Two listeners means one per service; a start that registered again would raise this
        // count.
        assertEquals(2, Constants.mSocket.listeners("NEW_PATIENT").size());

        // A patient whose symptom falls outside the dentist's specialty.
        String other = patient("pregnancy").getJSONObject("patientInfo").getString("fullName");
        waitFor("the list to show the other patient", () -> pendingNames().contains(other));
        // Checked only after that patient reaches the list, so the event has already been handled
        // when the absence of the notification is asserted.
        assertFalse(notified("There's a new patient , waiting for your consultation."));

        String mine = patient("toothache").getJSONObject("patientInfo").getString("fullName");
        waitFor("the notification", () -> notified("There's a new patient , waiting for your consultation."));
        waitFor("the list to show the new patient", () -> pendingNames().contains(mine));
    }

    @Test
    public void waitingPatientIsToldOfTakingReferralAndClose() throws Exception {
        JSONObject data = patient("fever");
        storePatient(data);
        launch(SplashScreen.class);
        fireAlarm();

        // A General Physician is created to take the patient registered with fever.
        String token = doctorToken("Dr General Physician", "General Physician");
        JSONObject conversation = new JSONObject().put("conversationId", data.getString("conversationId"));
        call("POST", "conversation/openConversationFromDoctor", token, conversation);
        waitFor("the taken notification", () -> notified("You are being served by the doctor"));

        JSONObject referral = call("POST", "conversation/referPatient", token, conversation).getJSONObject("data");
        waitFor("the referral notification", () -> notified("You are being referred to nearby hospital"));
        // The referral listener stores the letter URL that the server returned under
        // "referredLetter", which the feedback screen reads later.
        assertEquals(referral.getString("referLetterUrl"), PreferenceUtils.get("referredLetter", RuntimeEnvironment.getApplication()));

        call("POST", "conversation/closeConversation", token, conversation);
        waitFor("the feedback notification",
                () -> notified("You have been served by the doctor , please give your feedback"));
    }

    @Test
    public void patientLeavingTellsTheDoctorWhoTookThem() throws Exception {
        JSONObject data = patient("cough");
        doctorAtPortal("General Physician");
        String name = data.getJSONObject("patientInfo").getString("fullName");
        waitFor("the list to show the patient", () -> pendingNames().contains(name));
        ExpandableListAdapter list = patients_list.patientList.getExpandableListAdapter();
        int group = pendingNames().indexOf(name);
        // The child row is built straight from the adapter for the patient's group, with a parent
        // made from the portal's context. Clicking its start button stands in for the doctor
        // tapping the row.
        ViewGroup child = (ViewGroup) list.getChildView(group, 0, true, null, new FrameLayout(doctorPortal.cxt));
        child.findViewById(R.id.startConversation).performClick();
        started(patient_chat_screen.class);
        // Fired only after the chat screen has started, so the services are listening when the
        // patient closes.
        fireAlarm();

        JSONObject conversation = new JSONObject().put("conversationId", data.getString("conversationId"));
        // The close is sent with the patient's own token, which is what must produce the doctor's
        // "left" notification.
        call("POST", "conversation/closeConversation", data.getString("token"), conversation);
        waitFor("the left notification", () -> notified("Patient left the chat"));
    }

    @Test
    public void doctorLoggingInIsWelcomedWithTheNextAlarm() throws Exception {
        String email = unique("doc") + "@mail.com";
        doctorAccount(email, "Dr Surgeon", "Surgeon");
        PreferenceUtils.SaveIsDoctor("true", RuntimeEnvironment.getApplication());
        launch(SplashScreen.class);
        login screen = launch(login.class, started(login.class));
        // Fired before login, so the listener is already registered when the login succeeds.
        fireAlarm();
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText("secret123");
        screen.findViewById(R.id.loginButton).performClick();
        started(loadingScreen.class);
        // On SDK 35 MyIntentService's listener keeps the text for its next start's notification.
        waitFor("the welcome", () -> {
            // The alarm is fired on every poll because the welcome text only becomes a
            // notification on a later start of the service.
            fireAlarm();
            return notified("welcome to portal");
        });
    }

    @Test
    public void bootReArmsTheAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage makes the broadcast explicit to this app, so the manifest's boot receiver
        // gets it; idle then runs that receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(wakeFullBroadCastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Fires the armed alarm as the system would, then runs the two services its receiver hands
     * on: MyIntentService as started, and GCMIntentService's job with the work it was given.
     */
    private static void fireAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        // The alarm may not be armed yet when this is called, so it is polled first; firing sends
        // its PendingIntent, and idling the main looper delivers the broadcast.
        waitFor("the alarm", () -> alarms().peekNextScheduledAlarm() != null);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedService takes the oldest queued start, so the assertion fails if the
        // receiver started anything else first.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyIntentService.class.getName(), started.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 runs onStartCommand with the exact intent the
        // receiver sent.
        Robolectric.buildService(MyIntentService.class, started).create().startCommand(0, 1);

        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(GCMIntentService.SERVICE_JOB_ID);
        assertNotNull("GCMIntentService enqueued", job);
        assertEquals(GCMIntentService.class.getName(), job.getService().getClassName());
        // The job scheduler shadow keeps the job, not its work item: this is the intent enqueued.
        Robolectric.buildService(GCMIntentService.class).create().get()
                .onHandleWork(GCMIntentService.createIntentStartNotificationService(app));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    private static boolean notified(String text) {
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", which matches no expected text, so
            // notifications without text are skipped instead of throwing.
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }

    /** The patients' names the doctor's pending list shows. */
    private static List<String> pendingNames() {
        List<String> names = new ArrayList<>();
        // patientList is static and stays null until the portal builds it. Returning an empty list
        // lets waitFor keep polling instead of failing.
        ExpandableListAdapter list = patients_list.patientList == null ? null : patients_list.patientList.getExpandableListAdapter();
        for (int i = 0; list != null && i < list.getGroupCount(); i++) {
            names.add(((JSONObject) list.getGroup(i)).optJSONObject("patient").optString("fullName"));
        }
        return names;
    }

    /**
     * A doctor logged in on this device as the login screen leaves it, started from SplashScreen
     * (which arms the alarm) through loadingScreen (which stores the record) to the portal, its
     * pending list loaded.
     */
    private static void doctorAtPortal(String designation) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtils.SaveIsDoctor("true", app);
        // The doctor flag and token are saved before SplashScreen launches, so it routes the
        // session as a logged-in doctor.
        PreferenceUtils.SaveToken(doctorToken("Dr " + designation, designation), app);
        launch(SplashScreen.class);
        launch(loadingScreen.class, started(loadingScreen.class));
        launch(doctorPortal.class, started(doctorPortal.class));
        // Waits until loadingScreen has stored the doctor's pending patients under
        // "patientInfoForDoctor".
        waitFor("the pending list", () -> PreferenceUtils.get("patientInfoForDoctor", app) != null);
    }

    /** Another user signs a patient up with one symptom; returns the reply's data. */
    private static JSONObject patient(String symptom) throws Exception {
        // unique gives each patient a distinct name, so pendingNames can tell this patient apart
        // from others on the list.
        return waitingPatient(unique("Pat"), symptom);
    }
}
