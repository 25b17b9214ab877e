/*
 * Shows a patient waiting in the doctor queue and reacts to the shared socket's PATIENT_TAKEN
 * event until a doctor takes their conversation. onCreate reads the queue number and patient info
 * from preferences. It wires the cancel button to a leave-queue request and registers the
 * listener. The listener either opens the chat screen for this conversation or refreshes the queue
 * number shown for it. onPause and onResume toggle stop, so a take that arrives while the screen
 * is hidden is parked in isStart and turned into a status request on return.
 */
package mobileApp.codegreen.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.github.nkzawa.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class loading_conversation extends AppCompatActivity {
    Button cancel;
    TextView queueNum;
    String myQueueNumber;
    String myConversationID;
    JSONObject myInfo;
    /**
     * stop is true between onPause and onResume. The listener reads it to choose between opening
     * the chat and setting isStart.
     */
    public boolean stop=false;
    public static Context cxt;
    public boolean isStart=false;
    /**
     * Holds the message for the next notification. processStartNotification posts only when it is
     * non-empty and then resets it to the empty string.
     */
    public static String notification="";
    /**
     * Used both as the notification id and as the PendingIntent request code, so each new
     * notification replaces the one before.
     */
    public static final int NOTIFICATION_ID = 123;
    Emitter.Listener patientTaken;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_conversation);
        setContext(this);
        // The static cxt keeps this activity so the status check posted from onResume has a
        // context. onDestroy clears it while it is still this activity.
        cxt=this;
        myQueueNumber= PreferenceUtils.get("queueNumber",this);
        cancel=findViewById(R.id.cancel);
        try {
            PreferenceUtils.save("false","suggestionPosted",this);
            // The cancel listener is set inside this try. If patientInfo is not valid JSON or
            // lacks conversationId, the cancel button gets no listener and myConversationID stays
            // null.
            myInfo=new JSONObject(PreferenceUtils.get("patientInfo",this));
            myConversationID= myInfo.getString("conversationId");
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject cancelInfo=new JSONObject();
                    try {
                        cancelInfo.put("conversationId",myConversationID);
                        // The click only sends the leave request; it does not finish this activity
                        // itself.
                        commonClass.apiIntegration("POST",loading_conversation.this,"patient/leaveQueue",cancelInfo.toString(),PreferenceUtils.getPatientToken(loading_conversation.this),"canceleQueue");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        queueNum=findViewById(R.id.queueNumberText);
        queueNum.setText("Your token number is "+myQueueNumber+" in the queue. We will be connecting you with the doctor soon , please stay connected. If doctor get connected and you didn't respond within 5 minutes,then you will be redirected to the queue again.");
        // The listener is kept in patientTaken so onDestroy can remove this exact listener and
        // leave any others on the shared socket registered.
        Constants.mSocket.on("PATIENT_TAKEN", patientTaken = new Emitter.Listener() {
            @Override
            public void call(final Object... args) {

                JSONObject data = (JSONObject) args[0];
                try {
                    // A takenConversationId equal to this screen's id means a doctor took this
                    // patient; any other id means the queue moved.
                    if(data.getString("takenConversationId").equals(myConversationID))
                    {
                        // The conversation's messages are stored for the chat screen whether or
                        // not a notification follows.
                        PreferenceUtils.save(data.getJSONArray("messages").toString(),"chatList",loading_conversation.this);
                        // The doctor's name is saved and a notification posted only when the
                        // is-doctor preference is exactly "false". A null or any other value skips
                        // both.
                        if(PreferenceUtils.getIsDoctor(loading_conversation.this)!=null&&PreferenceUtils.getIsDoctor(loading_conversation.this).equals("false")){
                            PreferenceUtils.save(data.getJSONObject("doctor").getString("fullName"), "doctorNameforChat", loading_conversation.this);
                            notification="You are being served by the doctor";
                            processStartNotification(getIntent());
                        }

                        // A visible screen opens the chat at once; a paused one only records the
                        // take in isStart for onResume.
                        if(stop==false)
                        {
                            Intent intent=new Intent(loading_conversation.this,patient_chat_screen.class);
                            startActivity(intent);
                        }
                        else
                        {
                            isStart=true;
                        }


                    }

                    else
                    {
                        // Another patient was taken. Every entry in convQueue whose conversationId
                        // equals this screen's id refreshes the number, so with duplicates the
                        // last one read wins. For example, an entry with queueNo "2" makes the
                        // text read "Your token number is 2 in the queue...".
                        JSONArray convQueue=data.getJSONArray("convQueue");
                        for(int i=0;i<convQueue.length();i++)
                        {
                            if(myConversationID.equals( convQueue.getJSONObject(i).getString("conversationId")))
                            {
                                myQueueNumber=convQueue.getJSONObject(i).getString("queueNo");
                                final String temp=myQueueNumber;
                                // The preference save and the text change are posted to the UI
                                // thread, because the text view may only be changed there.
                                loading_conversation.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyIntentService.createIntentStartNotificationService(loading_conversation.this);
                                        PreferenceUtils.save(temp,"queueNumber",loading_conversation.this);
                                        queueNum.setText("Your token number is "+myQueueNumber+" in the queue. We will be connecting you with the doctor soon , please stay connected. If doctor get connected and you didn't respond within 5 minutes,then you will be redirected to the queue again.");
                                    }
                                });

                            }
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }
        });

    }
    public void setContext(Context context){
        cxt=context;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The shared socket is kept connecting while the screen is hidden, so PATIENT_TAKEN can
        // still arrive; stop then routes the event to isStart.
        Constants.mSocket.connect();
        stop=true;



    }

    @Override
    protected void onResume() {
        // Reconnects and clears stop before the isStart check, so an event arriving from now on
        // opens the chat directly.
        Constants.mSocket.connect();
        stop=false;
        super.onResume();
        // isStart means the conversation was taken while paused. The server is asked once for its
        // current status instead of opening the chat directly. The id sent comes from the
        // "conversationId" preference, not myConversationID.
        if(isStart==true)
        {
           // Cleared first, so the status request goes out once per parked take and not on every
           // later resume.
           isStart=false;
           if(cxt!=null) {
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       try {
                           JSONObject checkStatus = new JSONObject();
                           checkStatus.put("conversationId", PreferenceUtils.get("conversationId", loading_conversation.this));
                           commonClass.apiIntegration("POST", cxt, "conversation/checkStatusOfConversation", checkStatus.toString(), PreferenceUtils.getPatientToken(cxt), "conversationStatus");
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }
                   }
               });
           }

        }
    }
    /**
     * The PATIENT_TAKEN listener goes with the screen, so a closed screen no longer acts on it,
     * and the static cxt no longer keeps it.
     */
    @Override
    protected void onDestroy() {
        Constants.mSocket.off("PATIENT_TAKEN", patientTaken);
        // A newer instance may already have replaced cxt; the identity check leaves that value in
        // place.
        if (cxt == this) {
            cxt = null;
        }
        super.onDestroy();
    }
    /**
     * Builds an auto-cancelling notification on the channel from createNotificationChannel.
     * Tapping it opens SplashScreen, and dismissing it fires the delete intent from
     * wakeFullBroadCastReceiver. Nothing is posted while notification is empty, and after posting
     * it is reset, so the same message is not shown twice.
     */
    private void processStartNotification(Intent intent) {
        String id=createNotificationChannel(this);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this,id);
        // Set the small icon, the notification title, and text.
        if(!"".equals(notification)&&notification!=null){
        builder.setContentTitle("Scheduled Notification")
                .setContentTitle("CODE GREEN").setAutoCancel(true).setColor(getResources().getColor(R.color.colorPrimaryDark))
                .setContentText(notification)
                .setSmallIcon(R.drawable.notificationlogo);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(intent);
        Intent resultIntent = new Intent(this,
               SplashScreen.class);

        // Tapping the notification opens the splash screen
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, NOTIFICATION_ID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);


        PendingIntent deletePendingIntent = wakeFullBroadCastReceiver.getDeleteIntent(this);

        builder.setDeleteIntent(deletePendingIntent);
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(NOTIFICATION_ID, builder.build());
        notification="";
        }
    }
    /**
     * On API 26 and up, it registers channel "Channel_id" with high importance and returns that
     * id; registering an existing id again does not add a second channel. Below API 26 channels do
     * not exist, and it returns null.
     */
    public String createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+
        String id=null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Application_name";
            String description = "Application_name Alert";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(id="Channel_id", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);


        }
        return id;

    }
    /**
     * Returns without calling super, so the back key is ignored on this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
