package mobileApp.codegreen.app;

import android.net.Uri;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class Constants {
    public static final String token ="123";
    public static final String name ="jordan";
    public static final String keynumber ="number";
    public static final String tempNum ="temp";
    /**
     * Mutable shared flag, unlike the constant keys above.
     */
    public static boolean pause = false;
    public static final String isDoctor = "isDoctor";
    public static final String isPatient = "isPatient";
    public static final String patientToken = "patientToken";


    public static  final String doctorRecord = "doctorRecord";


    public static Uri fileUri;


    static JSONArray im = new JSONArray();

    /**
     * Must be assigned before GCMIntentService handles work, since it calls connected() and on()
     * on this shared socket.
     */
    public static Socket mSocket;

    /**
     * The listener each service last added for an event, keyed by service and event.
     */
    private static final Map<String, Emitter.Listener> listeners = new HashMap<>();

    /**
     * Adds the service's listener for the event in place of the one it added before, so a service
     * started again keeps one listener per event and lets the earlier instance go.
     */
    static synchronized void listen(Class<?> service, String event, Emitter.Listener listener) {
        Emitter.Listener previous = listeners.put(service.getName() + event, listener);
        if (previous != null) {
            mSocket.off(event, previous);
        }
        mSocket.on(event, listener);
    }

}
