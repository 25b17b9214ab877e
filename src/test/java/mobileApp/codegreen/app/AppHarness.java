package mobileApp.codegreen.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared by the job tests: starts the stand-in server from stubs/ once, gives each test the app's
 * socket as SplashScreen would, and waits for replies that arrive on background threads.
 */
public abstract class AppHarness {
    private static Process standIn;

    @Before
    public void connectSocket() throws Exception {
        startStandIn();
        Constants.mSocket = ((socket_connection) RuntimeEnvironment.getApplication()).getmSocket();
        Constants.mSocket.connect();
        waitFor("socket connected", () -> Constants.mSocket.connected());
    }

    @After
    public void disconnectSocket() {
        Constants.mSocket.off();
        Constants.mSocket.disconnect();
    }

    static synchronized void startStandIn() throws Exception {
        if (listening(8790) && listening(8791)) {
            return;
        }
        if (standIn == null) {
            File jar = new File("stubs/target/codegreen-stub.jar");
            if (!jar.exists()) {
                fail("build the stand-in first: mvn -f stubs/pom.xml package");
            }
            standIn = new ProcessBuilder("java", "-jar", jar.getPath())
                    .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        }
        long end = System.currentTimeMillis() + 30000;
        while (!(listening(8790) && listening(8791))) {
            if (System.currentTimeMillis() > end) {
                fail("the stand-in did not start: see target/stub.log");
            }
            Thread.sleep(200);
        }
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds, as the UI
     * would while replies arrive.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start the given screen, skipping others started on the way. */
    static Intent started(Class<? extends Activity> screen) {
        final Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName() + " to start", () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Ticks the row's check box in a shown list, as a tap would. */
    static void tick(ListView list, int row) {
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(row).findViewById(R.id.checkBox).performClick();
    }

    /** Lets half a second of replies arrive. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    static <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Calls the stand-in directly, for the setup a test needs from the other role. */
    static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(commonClass.serverUrl + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("token", token);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A doctor who signed up and logged in elsewhere: the login reply's data, the record with its token. */
    static JSONObject doctorAccount(String email, String name, String designation) throws Exception {
        call("POST", "doctor/signup", null, new JSONObject().put("fullName", name).put("email", email)
                .put("phoneNumber", "923001234567").put("hospitalName", "City Hospital").put("designation", designation)
                .put("qualification", "MBBS, FCPS").put("password", "secret123").put("pmdcNumber", "PM-1"));
        return call("POST", "doctor/login", null, new JSONObject().put("email", email).put("password", "secret123"))
                .getJSONObject("data");
    }

    /** A doctor signed up and logged in elsewhere: the token. */
    static String doctorToken(String name, String designation) throws Exception {
        return doctorAccount(unique("doc") + "@example.com", name, designation).getString("token");
    }

    /** A patient who signed up elsewhere and waits in the queue: createPatient's data. */
    static JSONObject waitingPatient(String name, String... symptoms) throws Exception {
        return call("POST", "patient/createPatient", null, new JSONObject().put("fullName", name)
                .put("email", unique("patient") + "@example.com").put("phoneNumber", "923007654321")
                .put("dob", "04-15-1990").put("gender", "Female").put("maritalStatus", "Single")
                .put("address", "12 Mall Road").put("pastMedicalHistory", "None").put("emergencyContactNo", "923000000000")
                .put("symptoms", new JSONArray(symptoms))).getJSONObject("data");
    }

    /** Stores the patient, createPatient's data, as sign-up leaves it on the phone. */
    static void storePatient(JSONObject patient) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceUtils.SaveIsDoctor("false", app);
        PreferenceUtils.save(patient.toString(), "patientInfo", app);
        PreferenceUtils.save(patient.getJSONObject("patientInfo").toString(), "pInfo", app);
        PreferenceUtils.save(patient.getString("conversationId"), "conversationId", app);
        PreferenceUtils.SavePatientToken(patient.getString("token"), app);
    }

    /** The patient's conversation as the stand-in has it: checkStatusOfConversation's data. */
    static JSONObject status(JSONObject patient) throws Exception {
        return call("POST", "conversation/checkStatusOfConversation", patient.getString("token"),
                new JSONObject().put("conversationId", patient.getString("conversationId"))).getJSONObject("data");
    }

    /** Another device posts a text message to the conversation. */
    static void sendMessage(String token, String conversationId, String sender, String text) throws Exception {
        call("POST", "conversation/sendMessage", token, new JSONObject().put("conversationId", conversationId)
                .put("message", new JSONObject().put("sender", sender).put("message", text).put("imageUrl", "").put("voiceNoteUrl", "")));
    }

    static String unique(String name) {
        return name + System.nanoTime();
    }
}
