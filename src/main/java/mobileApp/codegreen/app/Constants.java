package mobileApp.codegreen.app;

import android.net.Uri;

import com.github.nkzawa.socketio.client.Socket;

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

}
