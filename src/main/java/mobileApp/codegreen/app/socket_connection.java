package mobileApp.codegreen.app;

import android.app.Application;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

/**
 * The application object. It owns the one socket.io socket that every screen and service shares.
 */
public class socket_connection extends Application {
    /**
     * The socket URL setting. It points at this machine, where the stand-in in stubs/ listens.
     */
    static final String socketUrl = "http://127.0.0.1:8791";
    private Socket mSocket;

    /**
     * The socket is created on first use and then kept; it connects only when a caller asks.
     */
    public synchronized Socket getmSocket() {
        if (mSocket == null) {
            try {
                mSocket = IO.socket(socketUrl);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }
        return mSocket;
    }
}
