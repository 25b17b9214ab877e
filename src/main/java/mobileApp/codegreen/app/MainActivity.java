/*
 * Acts as the entry screen where the user picks the doctor or patient role before signing up. On
 * creation it connects the socket held by the application object and wires both buttons to the
 * same flow. With no consent saved for that role, a consent dialog appears, and its consent button
 * records role and consent before moving on. With consent saved as "true", the role is recorded
 * and the next screen opens directly. One static dialog reference serves both buttons and is
 * dismissed in onPause and onDestroy.
 */
package mobileApp.codegreen.app;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.nkzawa.socketio.client.Socket;

public class MainActivity extends AppCompatActivity {
    /**
     * Taken from the application object in onCreate rather than created here.
     */
    Socket mSocket;
    /**
     * Set to this activity in onCreate; being static, it refers to whichever MainActivity instance
     * was created last.
     */
    public static Context cxt;
    /**
     * Static, so it holds the most recent consent dialog from either button; pause and destroy
     * dismiss it when set.
     */
    static  AlertDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        cxt=this;
        // Builds a broadcast intent for wakeFullBroadCastReceiver; the PendingIntent returned by
        // getBroadcast, with request code 0 and no flags, is not kept.
        Intent receiverIntent = new Intent(this, wakeFullBroadCastReceiver.class);
        PendingIntent.getBroadcast(this, 0, receiverIntent, 0);
        // The cast requires the application class to be socket_connection; otherwise it throws
        // ClassCastException before any button is wired.
        mSocket = ((socket_connection)getApplicationContext()).getmSocket();
        mSocket.connect();
        Button doctorButton = findViewById(R.id.doctorSignUp);
        Button patientButton = findViewById(R.id.patientSignUp);
        doctorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Three cases: null means consent was never given, so the dialog is shown; "true"
                // goes straight to login; any other stored value matches neither branch, and the
                // click does nothing.
                if(PreferenceUtils.get("isConsentDoctor",MainActivity.this)==null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.consent, null);
                    TextView textView = dialogView.findViewById(R.id.consentForm);
                    textView.setText(getResources().getString(R.string.consentDoctor));
                    builder.setView(dialogView);
                    dialog = builder.create();
                    // Showing a dialog from a finishing activity can fail because its window is
                    // going away, so the show is skipped then; the consent listener below is still
                    // attached.
                    if(!MainActivity.this.isFinishing())
                        dialog.show();
                    Button iConsent = dialogView.findViewById(R.id.iConsent);
                    iConsent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The role is saved before the consent flag. The dialog is not
                            // dismissed here, because starting login pauses this activity and
                            // onPause dismisses it.
                            PreferenceUtils.SaveIsDoctor("true", MainActivity.this);
                            PreferenceUtils.save("true","isConsentDoctor",MainActivity.this);
                            Intent intent = new Intent(MainActivity.this, login.class);
                            startActivity(intent);
                        }
                    });                }
                else if(PreferenceUtils.get("isConsentDoctor",MainActivity.this).equals("true")){
                    PreferenceUtils.SaveIsDoctor("true", MainActivity.this);
                    Intent intent = new Intent(MainActivity.this, login.class);
                    startActivity(intent);
                }

            }
        });

        patientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PreferenceUtils.get("isConsentPatient",MainActivity.this)==null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.consent, null);
                    builder.setView(dialogView);
                    TextView textView = dialogView.findViewById(R.id.consentForm);
                    textView.setText(getResources().getString(R.string.consentPatient));
                    dialog = builder.create();
                    // Unlike the doctor path, any exception from show is caught and ignored, so
                    // the consent listener below is still attached even if showing fails.
                    try{
                        if(!MainActivity.this.isFinishing()){
                            dialog.show();
                        }

                    }
                    catch (Exception ignored){ }
                    Button iConsent = dialogView.findViewById(R.id.iConsent);
                    iConsent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stores "false" as the doctor flag to mark the patient role, then
                            // records consent so later clicks take the else-if branch.
                            PreferenceUtils.SaveIsDoctor("false", MainActivity.this);
                            PreferenceUtils.save("true","isConsentPatient",MainActivity.this);
                            Intent intent = new Intent(MainActivity.this, patient_sign_1.class);
                            startActivity(intent);
                        }
                    });
                }
                else if(PreferenceUtils.get("isConsentPatient",MainActivity.this).equals("true")){
                    PreferenceUtils.SaveIsDoctor("false", MainActivity.this);
                    Intent intent = new Intent(MainActivity.this, patient_sign_1.class);
                    startActivity(intent);
                }

            }
        });
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Null until a button first creates a dialog; the check avoids a NullPointerException on a
        // pause before that.
        if(dialog!=null){
            dialog.dismiss();
        }
        }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The static field is not cleared after dismissing, so it keeps referring to the last
        // dialog, and this call can act on one already dismissed in onPause.
        if(dialog!=null){
            dialog.dismiss();
        }
    }
    }
