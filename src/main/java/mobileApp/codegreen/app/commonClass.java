package mobileApp.codegreen.app;

import android.content.Context;

/**
 * Entry point for every REST call: the path is resolved against serverUrl and APIServices runs
 * the request. The context must be an Activity (see APIServices).
 */
public class commonClass {
    /**
     * The one server URL setting. It points at this machine, where the stand-in in stubs/ listens.
     */
    static final String serverUrl = "http://127.0.0.1:8790/";

    public static void apiIntegration(String method, Context context, String path, String myData, String header, String screen) {
        new APIServices(method, context, serverUrl + path, myData, header, screen).execute();
    }
}
