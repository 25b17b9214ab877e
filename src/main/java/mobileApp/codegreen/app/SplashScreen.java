/*
 * Shows the splash layout, then after one second connects the shared socket, arms the alarm and
 * opens the screen that fits the stored session. With no stored role it opens MainActivity. A
 * doctor goes to loadingScreen or login, depending on the token. A patient goes to patient_sign_1
 * or patientPortal, or, when a conversationId is stored, a status request for that conversation is
 * sent. The Handler field lets onDestroy cancel the pending routing.
 */
package mobileApp.codegreen.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {
    Handler handler;

    public static Context cxt;
    public Socket mSocket;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        handler =  new Handler();
        // The Handler is created on the main thread in onCreate, so this runnable runs on the UI
        // thread 1000 ms later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                // Same connection step as MyIntentService.onCreate: the application's socket is
                // stored in Constants.mSocket and connected.
                Constants.mSocket = ((socket_connection)getApplicationContext()).getmSocket();
                Constants.mSocket.connect();
                wakeFullBroadCastReceiver.setupAlarm(SplashScreen.this);
                String isDoctor = PreferenceUtils.getIsDoctor(SplashScreen.this);
                // Each branch that opens a screen finishes this one, so back does not return to
                // it. Only the conversation status check keeps it, as that request's screen.
                if(isDoctor != null){
                    // Any role text other than true, such as false, takes the patient branch.
                    if(isDoctor.equals("true")){

                        // A doctor token stored as an empty string counts as missing, so it leads
                        // to login just as null does.
                        if(PreferenceUtils.getToken(SplashScreen.this) != null && !PreferenceUtils.getToken(SplashScreen.this).isEmpty()){
                            intent = new Intent(SplashScreen.this , loadingScreen.class);
                            startActivity(intent);
                            finish();


                        } else{
                              intent = new Intent(SplashScreen.this,login.class);
                              startActivity(intent);
                              finish();
                        }



                    } else{
                        // A patient without a token, or with a token but no patientInfo, goes to
                        // patient_sign_1.
                        if(PreferenceUtils.getPatientToken(SplashScreen.this) !=  null ){
                            if(PreferenceUtils.get("patientInfo",SplashScreen.this) != null){
                                // With a stored conversationId, the body {"conversationId": stored
                                // id} is POSTed to conversation/checkStatusOfConversation with the
                                // patient token, and the result is tagged conversationStatus.
                                if(PreferenceUtils.get("conversationId",SplashScreen.this) != null){
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("conversationId",PreferenceUtils.get("conversationId",SplashScreen.this));
                                        commonClass.apiIntegration("POST",SplashScreen.this,"conversation/checkStatusOfConversation",jsonObject.toString(), PreferenceUtils.getPatientToken(SplashScreen.this),"conversationStatus");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }



                                } else{
                                    intent = new Intent(SplashScreen.this,patientPortal.class);
                                    startActivity(intent);
                                    finish();
                                }



                            } else{
                                intent = new Intent(SplashScreen.this , patient_sign_1.class);
                                startActivity(intent);
                                finish();
                            }

                        } else{
                            intent = new Intent(SplashScreen.this , patient_sign_1.class);
                            startActivity(intent);
                            finish();
                        }

                    }

                } else{
                        // With no isDoctor value at all, both token checks are skipped.
                        intent = new Intent(SplashScreen.this,MainActivity.class);
                         startActivity(intent);
                        finish();
                     }

            }


        },1000);
    }

    /**
     * A screen closed or recreated within the first second drops its pending routing.
     */
    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback on this handler, including the delayed
        // routing runnable.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
