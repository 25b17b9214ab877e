/*
 * Runs as queued background work that reads the current conversation id from saved preferences,
 * then registers socket listeners through Constants.listen that turn server events into
 * notifications, preference writes and portal refreshes. The static mContext, conversationId and
 * message are shared by the work and every listener: a listener sets message and calls
 * processStartNotification, which posts it on the channel from createNotificationChannel and then
 * clears it. Because Constants.listen replaces a service's earlier listener for the same event,
 * each new work item swaps in fresh callbacks rather than stacking them. An ACTION_START intent
 * also posts whatever message is pending when the work runs.
 */
package mobileApp.codegreen.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.github.nkzawa.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends JobIntentService {

    /**
     * Used both as the notify id and as the PendingIntent request code, so each new notification
     * replaces the one already shown.
     */
    public static final int NOTIFICATION_ID = 123;
    /**
     * Job id passed to JobIntentService.enqueueWork, which needs the same id on every enqueue of
     * this class.
     */
    final static int SERVICE_JOB_ID = 50;

    private static final String ACTION_START = "ACTION_START";
    private static final String ACTION_DELETE = "ACTION_DELETE";

    /**
     * Set by onHandleIntent from preferences; listeners compare incoming event ids against it to
     * decide whether an event concerns this user's conversation.
     */
    public static String conversationId = "";
    /**
     * Static context set by enqueueWork and onStartCommand; every preference read inside the
     * listeners goes through it.
     */
    public static Context mContext;
    /**
     * Text handed from a listener to processStartNotification; it is cleared after posting, so an
     * ACTION_START with no new event posts nothing.
     */
    public static String message = "";


    /**
     * Holds the last message list received by NEW_MESSAGE, for any conversation, not only the
     * current one.
     */
    JSONArray pastMessages;



    @Override
    protected void onHandleWork(Intent intent) {
        onHandleIntent(intent);
    }




    /**
     * Stores the context before queuing so the work and the listeners it registers can read
     * preferences; the caller's intent is the one that reaches onHandleIntent.
     */
    public static void enqueueWork(Context context, Intent intent){
        mContext = context;
        GCMIntentService.createIntentStartNotificationService(context);
        GCMIntentService.enqueueWork(context, GCMIntentService.class, SERVICE_JOB_ID, intent);
    }


    public static Intent createIntentStartNotificationService(Context context){
        Intent mIntent = new Intent(context, GCMIntentService.class);
        mIntent.setAction(ACTION_START);
        return mIntent;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the application
     * context is stored so it outlives any activity.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        mContext = getApplicationContext();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartService = new Intent(getApplicationContext(),
                GCMIntentService.class);

        PendingIntent restartPendingIntent = PendingIntent.getService(    this, 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);
        //restartService to be called with 5 seconds delay
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so the restart fires at the first wake-up
        // after five seconds; FLAG_ONE_SHOT lets the PendingIntent be used only once.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, restartPendingIntent);
        super.onTaskRemoved(rootIntent);
    }

    private void onHandleIntent(final Intent intent) {
        // Needs both a context and a stored role; a doctor takes "_id" from the conversation
        // detail, a patient takes "conversationId" from patient info. A missing preference or a
        // JSONException leaves conversationId at its earlier value.
        if(mContext != null && PreferenceUtils.getIsDoctor(mContext) != null) {
            try {
                String detailForConversation = PreferenceUtils.get("detailForConversationScreen", mContext);
                String patientInfo = PreferenceUtils.get("patientInfo", mContext);
                if (PreferenceUtils.getIsDoctor(mContext).equals("true")) {
                    if (detailForConversation != null) {
                        JSONObject jsonObject = new JSONObject(detailForConversation);
                        conversationId = jsonObject.getString("_id");
                    }
                } else {
                    if(patientInfo != null){
                        JSONObject jsonObject = new JSONObject(patientInfo);
                        conversationId = jsonObject.getString("conversationId");
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Listeners are added only while the socket is connected. Each one takes the place of the
        // one earlier work added for its event.
        if (Constants.mSocket.connected()){
            // For a doctor, notifies when the doctor's designation equals the event's doctorType;
            // otherwise a doctor outside the three listed specialties is notified only for NORMAL
            // patients. Example: designation "General Physician" with doctorType "NORMAL"
            // notifies, while "Dentist" with "NORMAL" does not.
            Constants.listen(GCMIntentService.class, "NEW_PATIENT", new Emitter.Listener() {

                @Override
                public void call(final Object... args) {

                    // The payload must be a JSONObject; any other first argument throws
                    // ClassCastException inside the socket callback.
                    JSONObject data = (JSONObject) args[0];
                    if(PreferenceUtils.getIsDoctor(mContext) != null && PreferenceUtils.getIsDoctor(mContext).equals("true")) {
                        try {
                            JSONObject jsonObject = new JSONObject(PreferenceUtils.getDoctorRecord(mContext));
                            String designation = jsonObject.getString("designation");

                            String patientCategory = data.getString("doctorType");
                            if (designation.equals(patientCategory)) {
                                message = "There's a new patient , waiting for your consultation.";
                                processStartNotification(intent);
                            } else {
                                if (!designation.equals("Dentist") && (!designation.equals("Obstetrician/Gynaecologist")) && (!designation.equals("Paediatrician/Child specialist"))) {
                                    if (patientCategory.equals("NORMAL")) {
                                        message = "There's a new patient , waiting for your consultation.";
                                        processStartNotification(intent);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    // Refreshes the pending-chat list whenever the doctor portal context exists,
                    // whatever the stored role and even after a JSONException above.
                    if(doctorPortal.cxt != null){
                        commonClass.apiIntegration("GET",doctorPortal.cxt,"conversation/getAllPendingConversations","",PreferenceUtils.getToken(mContext),"pendingChats");

                    }

                }
            });
        }
        if (Constants.mSocket.connected()){
            // A patient whose own conversation was taken gets a notification; the doctor portal
            // reloads past conversations, with the role checked against the portal's context
            // rather than mContext.
            Constants.listen(GCMIntentService.class, "PATIENT_TAKEN", new Emitter.Listener() {

                @Override
                public void call(final Object... args) {

                    JSONObject data = (JSONObject) args[0];
                    try {
                        String takeConversationID = data.getString("takenConversationId");
                        if(conversationId.equals(takeConversationID)){
                            if(PreferenceUtils.getIsDoctor(mContext) != null && PreferenceUtils.getIsDoctor(mContext).equals("false")){
                                message = "You are being served by the doctor";
                                processStartNotification(intent);
                            }
                        }



                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(doctorPortal.cxt != null && "true".equals(PreferenceUtils.getIsDoctor(doctorPortal.cxt))){
                        commonClass.apiIntegration("GET", doctorPortal.cxt,"conversation/getPastConversation","",PreferenceUtils.getToken(mContext),"pastConversation");

                    }

                }
            });
        }

        if (Constants.mSocket.connected()){
            // The notification depends on who closed the conversation: a patient (role "false") is
            // told when DOCTOR closed it, any other role when PATIENT closed it, so the side that
            // closed it gets nothing.
            Constants.listen(GCMIntentService.class, "CLOSE_CONVERSATION", new Emitter.Listener() {

                @Override
                public void call(final Object... args) {


                    JSONObject data = (JSONObject) args[0];
                    try {
                        String conversationIdentity = data.getString("conversationId");
                        if(conversationId.equals(conversationIdentity) && PreferenceUtils.getIsDoctor(mContext) != null){
                            if(PreferenceUtils.getIsDoctor(mContext).equals("false")){
                                if("DOCTOR".equals(data.getString("closedBy"))){
                                    message = "You have been served by the doctor , please give your feedback";
                                    processStartNotification(intent);
                                }
                            }else{
                                if("PATIENT".equals(data.getString("closedBy"))){
                                    message = "Patient left the chat";
                                    processStartNotification(intent);
                                }
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        if (Constants.mSocket.connected()){
            // For the current conversation the referral certificate URL is saved under
            // "referredLetter" for either role, and only a patient is notified; a missing key
            // throws before the save.
            Constants.listen(GCMIntentService.class, "REFER_PATIENT", new Emitter.Listener() {

                @Override
                public void call(final Object... args) {


                    JSONObject data = (JSONObject) args[0];
                    try {
                        String conversationIdentity = data.getString("conversationId");
                        if(conversationId.equals(conversationIdentity)){
                            PreferenceUtils.save(data.getString("referCertificateUrl"),"referredLetter",mContext);
                            if(PreferenceUtils.getIsDoctor(mContext) != null && PreferenceUtils.getIsDoctor(mContext).equals("false")){
                                message = "You are being referred to nearby hospital";
                                processStartNotification(intent);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }



        if (Constants.mSocket.connected()) {
            try{

                Constants.listen(GCMIntentService.class, "DOCTOR_TYPING_START", new Emitter.Listener() {

                    @Override
                    public void call(final Object... args) {


                    JSONObject data = (JSONObject) args[0];

                    }
                });

            }catch (Exception e){

            }
        }



        // Registered outside the connected check, so every work item replaces it; this relies on
        // Constants.mSocket being non-null.
        Constants.listen(GCMIntentService.class, "NEW_MESSAGE", new Emitter.Listener() {

            @Override
            public void call(final Object... args) {


                try {
                    JSONObject data = (JSONObject) args[0];

                    pastMessages = data.getJSONArray("messages");
                    // Fails on an empty or malformed message list before anything is stored
                    pastMessages.getJSONObject(pastMessages.length() - 1).getString("sender");
                    // The full list is saved as "chatList" and passed to APIServices.newMessage
                    // only when the event belongs to the current conversation.
                    String conversationIdentity = data.getString("conversationId");
                    if (conversationId.equals(conversationIdentity)) {
                        PreferenceUtils.save(pastMessages.toString(),"chatList",mContext);
                        APIServices.newMessage(pastMessages);

                   }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });




        // The finally block releases any wake lock the intent carries from
        // WakefulBroadcastReceiver, even when a handler throws.
        try {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                processStartNotification(intent);
            }
            if (ACTION_DELETE.equals(action)) {
                processDeleteNotification(intent);
            }
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }




    /**
     * Posts nothing while message is null or empty; this guards both the ACTION_START path and
     * listener calls.
     */
    private void processStartNotification(Intent intent) {
        String channelId= createNotificationChannel(mContext);

        // channelId is null below Android O, where the builder ignores channels.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channelId);

        if(!"".equals(message) && message != null) {
            // Later setters override earlier ones, so the title shown is "CODE GREEN" and the
            // priority is PRIORITY_HIGH; priority applies only below O, where channels do not
            // exist.
            builder.setContentTitle("Scheduled Notification")
                    .setContentTitle("CODE GREEN")
                    .setAutoCancel(true)
                    .setColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setContentText(message)
                    .setSmallIcon(R.drawable.notificationlogo)
                    .setDefaults(3)//sound and vibration
                    .setPriority(NotificationManager.IMPORTANCE_HIGH)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

// Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(this, SplashScreen.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(intent);
            // Request code NOTIFICATION_ID with FLAG_UPDATE_CURRENT reuses one PendingIntent, so
            // tapping any of these notifications opens SplashScreen.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
                    NOTIFICATION_ID,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            // Dismissing the notification fires the PendingIntent that getDeleteIntent returns.
            builder.setDeleteIntent(wakeFullBroadCastReceiver.getDeleteIntent(this));



            // Add as notification
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Reusing NOTIFICATION_ID replaces any notification still shown, so only the latest
            // event's text is visible; message is then cleared for the next event.
            manager.notify(NOTIFICATION_ID, builder.build());
            message = "";
        }



    }
    /**
     * Called before every notification; creating a channel whose id already exists changes nothing
     * except its name and description, so repeated calls are harmless.
     */
    public static String createNotificationChannel(Context context) {

        // NotificationChannels are required for Notifications on O (API 26) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id of the channel.
            String channelId = "Channel_id";

            // The user-visible name of the channel.
            CharSequence channelName = "Application_name";
            // The user-visible description of the channel.
            String description = "Application_name Alert";


            // From O onward the channel's importance, not the builder priority, decides how the
            // notification appears, and the user's later changes to it win over this value.
            int importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(description);
            notificationChannel.enableVibration(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            return channelId;
        } else {
            // Returns null for pre-O (26) devices.

            return null;
        }

    }

    private void processDeleteNotification(Intent intent) {
    }
}
