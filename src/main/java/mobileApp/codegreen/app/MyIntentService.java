/*
 * Keeps a socket connection open in the background and turns socket events into local
 * notifications for the doctor or patient whose role is stored in preferences. onCreate connects
 * the application's socket, arms the alarm through wakeFullBroadCastReceiver and, on Android O and
 * later, runs in the foreground. Each handled intent first copies the current conversation id from
 * preferences into the static conversationId. It then registers listeners that check incoming
 * events against that id and the stored role, put a text into the static message and call
 * processStartNotification. That method and getNotification both post under NOTIFICATION_ID and
 * reset message to empty after posting.
 */
package mobileApp.codegreen.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.github.nkzawa.emitter.Emitter;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyIntentService extends IntentService {

    private static final String ACTION_START = "ACTION_START";
    private static final String ACTION_DELETE = "ACTION_DELETE";
    /**
     * Id of every chat notification and request code of its content PendingIntent, so each new
     * notification replaces the one before it. The foreground notification uses 23 instead and is
     * not replaced by these.
     */
    public static final int NOTIFICATION_ID = 123;
    /**
     * Text of the next notification, shared by every listener and the Timer thread. Both posting
     * methods post nothing while it is empty or null, and set it back to empty after posting.
     */
    public static String message = "";
    /**
     * Conversation that the listeners match events against. It is set on each handled intent from
     * preferences and otherwise keeps its last value. It starts empty, so before one is read only
     * an event carrying an empty id matches.
     */
    public static String conversationId = "";
    NotificationCompat.Builder builder;
    boolean started = false;
    private Context mContext;
    private NotificationManager notificationManager;
    /**
     * Messages array of the last NEW_MESSAGE event, assigned before the conversation check, so it
     * may belong to another conversation.
     */
    JSONArray pastMessages;

    /**
     * The name passed to IntentService labels the worker thread that runs onHandleIntent.
     */
    public MyIntentService() {
        super("MyIntentService");
    }

    /**
     * Intent carrying ACTION_START, which makes onHandleIntent post a notification with the
     * current message.
     */
    public static Intent createIntentStartNotificationService(Context context) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_START);
        return intent;
    }

    /**
     * Intent carrying ACTION_DELETE, which onHandleIntent routes to processDeleteNotification.
     */
    public static Intent createIntentDeleteNotification(Context context) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_DELETE);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // mContext must be set before the socket and alarm calls below; onStartCommand sets it
        // again before each intent is queued.
        mContext = getApplicationContext();
        // The application object must be a socket_connection. Its socket is stored in
        // Constants.mSocket, so the connected() checks in onHandleIntent test this same instance.
        Constants.mSocket = ((socket_connection) mContext.getApplicationContext()).getmSocket();
        Constants.mSocket.connect();
        wakeFullBroadCastReceiver.setupAlarm(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the service runs in the foreground under id 23 with the notification
            // from getNotification, which may first post a pending message on its own.
            startForeground(23, getNotification());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Removes the foreground notification shown under id 23.
            stopForeground(true);
        } else {
            stopSelf();
        }
    }

    @Override
    public Binder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is reached only through start
        // intents.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restart after the system killed the service delivers no intent; the start intent
        // stands in for it. Kept in a final local so the anonymous listeners can pass it on to
        // processStartNotification.
        if (intent == null) {
            intent = createIntentStartNotificationService(mContext);
        }
        final Intent startIntent = intent;
        intent.getExtras();

        // The conversation id is refreshed only when a role is stored: a doctor reads _id from
        // detailForConversationScreen, a patient reads conversationId from patientInfo. A doctor
        // without that preference, a missing key or bad JSON leaves conversationId at its old
        // value; the JSONException from the last two is caught.
        if (PreferenceUtils.getIsDoctor(mContext) != null) {
            //Find conversationID of the chatscreen
            try {
                String detailForConversation = PreferenceUtils.get("detailForConversationScreen", mContext);
                String patientInfo = PreferenceUtils.get("patientInfo", mContext);
                if (PreferenceUtils.getIsDoctor(mContext).equals("true")) {
                    if (detailForConversation != null) {
                        JSONObject jsonObject = new JSONObject(detailForConversation);
                        conversationId = jsonObject.getString("_id");

                    }

                } else if (patientInfo != null) {
                    JSONObject jsonObject = new JSONObject(patientInfo);
                    conversationId = jsonObject.getString("conversationId");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        // Listeners are added only if the socket is already connected at this moment. Each one
        // takes the place of the one an earlier start added for its event.
        if (Constants.mSocket.connected()) {
            // Notifies only when the email in the event equals the stored email. The payload is
            // parsed from its text form, and a stored email of null drops the event.
            Constants.listen(MyIntentService.class, "NEW_DOCTOR_LOGIN", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    try {
                        JSONObject data = new JSONObject(args[0].toString());
                        String doctorEmail = PreferenceUtils.get("email", mContext);
                        if (doctorEmail != null) {
                            if (doctorEmail.equals(data.getString("email"))) {
                                message = "welcome to portal";
                                processStartNotification(startIntent);
                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        if (Constants.mSocket.connected()) {
            Constants.listen(MyIntentService.class, "DOCTOR_TYPING_START", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    JSONObject obj = (JSONObject) args[0];
                }
            });
        }
        if (Constants.mSocket.connected()) {
            Constants.listen(MyIntentService.class, "NEW_PATIENT", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // A doctor is told about a waiting patient when the event's doctorType equals
                    // the stored designation, or when it is NORMAL and the designation is none of
                    // the three named specialties. Example: Cardiologist with NORMAL notifies;
                    // Dentist with NORMAL does not; Dentist with Dentist does. Any role text other
                    // than true takes the delayed patient check.
                    final JSONObject data = (JSONObject) args[0];
                    if (PreferenceUtils.getIsDoctor(mContext) != null) {
                        if (PreferenceUtils.getIsDoctor(mContext).equals("true")) {
                            try {
                                // Without a stored doctor record there is no designation to
                                // compare, so the event is dropped.
                                if (PreferenceUtils.getDoctorRecord(mContext) == null) {
                                    return;
                                }
                                JSONObject doctorRecord = new JSONObject(PreferenceUtils.getDoctorRecord(mContext));
                                String designation = doctorRecord.getString("designation");
                                String doctorType = data.getString("doctorType");

                                if (designation.equals(doctorType)) {
                                    message = "There's a new patient , waiting for your consultation.";
                                    processStartNotification(startIntent);

                                } else if (!designation.equals("Dentist") && !designation.equals("Obstetrician/Gynaecologist") && doctorType.equals("NORMAL") && !designation.equals("Paediatrician/Child specialist")) {
                                    message = "There's a new patient , waiting for your consultation.";
                                    processStartNotification(startIntent);

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {

                            // The patient check runs 2000 ms later on a new Timer thread and reads
                            // patientInfo at that moment.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        // The event's conversationId is read only when the timer
                                        // fires. A missing key throws JSONException, which is
                                        // caught, and nothing is posted.
                                        String patientConversationId = data.getString("conversationId");
                                        String patientInfo = PreferenceUtils.get("patientInfo", mContext);
                                        String conversationIdPatient = "";
                                        if (patientInfo != null) {
                                            JSONObject jsonObject = new JSONObject(patientInfo);
                                            conversationIdPatient = jsonObject.getString("conversationId");

                                        }

                                        // With no patientInfo stored, the id stays empty, so only
                                        // an event with an empty conversationId matches.
                                        if (conversationIdPatient.equals(patientConversationId)) {
                                            message = "You'll be served soon";
                                            processStartNotification(startIntent);

                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }, 2000);


                        }
                    }

                }
            });

        }

        if (Constants.mSocket.connected()) {
            Constants.listen(MyIntentService.class, "PATIENT_TAKEN", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        // For the matching conversation, the messages array is saved as JSON text
                        // under chatList for both roles. Only a patient also stores the doctor's
                        // fullName and gets a notification.
                        String takenConversationId = data.getString("takenConversationId");
                        if (conversationId.equals(takenConversationId)) {
                            PreferenceUtils.save(data.getJSONArray("messages").toString(), "chatList", mContext);
                            if (PreferenceUtils.getIsDoctor(mContext) != null) {
                                if (PreferenceUtils.getIsDoctor(mContext).equals("false")) {
                                    String doctorName = data.getJSONObject("doctor").getString("fullName");
                                    PreferenceUtils.save(doctorName, "doctorNameforChat", mContext);
                                    message = "You are being served by the doctor";
                                    processStartNotification(startIntent);
                                }
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        if (Constants.mSocket.connected()) {
            Constants.listen(MyIntentService.class, "CLOSE_CONVERSATION", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    JSONObject data = (JSONObject) args[0];
                    try {
                        // A missing closedBy throws JSONException here, so the event is dropped
                        // before the conversation check.
                        String closedBy = data.getString("closedBy");
                        if (conversationId.equals(data.getString("conversationId"))) {
                            if (PreferenceUtils.getIsDoctor(mContext) != null) {
                                // The patient is told when the doctor closed the conversation, and
                                // the doctor when the patient did; closing it yourself posts
                                // nothing. Any role text other than false takes the doctor branch.
                                if (PreferenceUtils.getIsDoctor(mContext).equals("false")) {
                                    if ("DOCTOR".equals(data.getString("closedBy"))) {
                                        message = "You have been served by the doctor , please give your feedback.";
                                        processStartNotification(startIntent);
                                    }
                                } else {
                                    if ("PATIENT".equals(data.getString("closedBy"))) {
                                        message = "Patient left the chat";
                                        processStartNotification(startIntent);

                                    }
                                }
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });
        }
        if (Constants.mSocket.connected()) {
            Constants.listen(MyIntentService.class, "REFER_PATIENT", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        // For the matching conversation the referral URL is saved under
                        // referredLetter for either role, but only a patient is notified.
                        if (conversationId.equals(data.getString("conversationId"))) {
                            String referLetter = data.getString("referCertificateUrl");
                            PreferenceUtils.save(referLetter, "referredLetter", mContext);

                            if (PreferenceUtils.getIsDoctor(mContext) != null) {
                                if (PreferenceUtils.getIsDoctor(mContext).equals("false")) {
                                    message = "You are being referred to nearby hospital";

                                    processStartNotification(startIntent);

                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });
        }

        // Unlike the listeners above, this one is registered whether or not the socket is
        // connected at this moment.
        Constants.listen(MyIntentService.class, "NEW_MESSAGE", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject data = (JSONObject) args[0];
                    pastMessages = data.getJSONArray("messages");
                    int lengthOfArray = pastMessages.length();
                    // The sender is taken from the last message in the array. An empty array makes
                    // getJSONObject(-1) throw JSONException, so such an event is dropped before
                    // the conversation check.
                    String sender = pastMessages.getJSONObject(lengthOfArray - 1).getString("sender");
                    String msgConversationId = data.getString("conversationId");
                    // Only the current conversation is saved under chatList and passed to
                    // APIServices.newMessage, whichever side sent the last message.
                    if (conversationId.equals(msgConversationId)) {
                        PreferenceUtils.save(pastMessages.toString(), "chatList", mContext);
                        APIServices.newMessage(pastMessages);

                        // A notification is posted only for a message from the other side, and
                        // only while chatScreen is unset or false. Example: a doctor with
                        // chatScreen true receives a PATIENT message; it is saved but no
                        // notification appears.
                        if ("true".equals(PreferenceUtils.getIsDoctor(mContext))) {
                            if (sender.equals("PATIENT")) {
                                if (PreferenceUtils.get("chatScreen", mContext) == null || PreferenceUtils.get("chatScreen", mContext).equals("false")) {
                                    message = "New message received";
                                    processStartNotification(startIntent);
                                }

                            }
                        } else if ("false".equals(PreferenceUtils.getIsDoctor(mContext))) {
                            if (sender.equals("DOCTOR")) {
                                if (PreferenceUtils.get("chatScreen", mContext) == null || PreferenceUtils.get("chatScreen", mContext).equals("false")) {
                                    message = "New message received";
                                    processStartNotification(startIntent);
                                }
                            }

                        }


                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        try {
            String action = intent.getAction();
            // The two actions are checked separately. An intent with neither action only refreshes
            // conversationId and the listeners.
            if (ACTION_START.equals(action)) {
                processStartNotification(intent);
            }
            if (ACTION_DELETE.equals(action)) {
                processDeleteNotification(intent);
            }
        } finally {
            // Releases the wake lock held for this intent if a WakefulBroadcastReceiver started
            // it. The finally makes that happen even when processing throws.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // super.onStartCommand queues the intent for onHandleIntent on the worker thread, so
        // mContext is set before that happens.
        mContext = getApplicationContext();
        super.onStartCommand(intent, flags, startId);
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    private void processStartNotification(Intent startIntent) {
        // Notifications are built here only below Android O. On O and later this method posts
        // nothing and leaves message unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, "");
            if (!"".equals(message) && message != null) {

                // Later setContentTitle and setPriority calls override earlier ones, so "CODE
                // GREEN" and the last priority, high, take effect.
                builder.setContentTitle("Scheduled Notification")
                        .setContentTitle("CODE GREEN").setAutoCancel(true)
                        .setColor(getResources().getColor(R.color.colorPrimaryDark))
                        .setContentText(message)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setSmallIcon(R.drawable.notificationlogo).
                        setDefaults(Notification.DEFAULT_SOUND)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setPriority(Notification.PRIORITY_HIGH)

                        .build();
                // Tapping the notification opens SplashScreen, which routes by the stored role.
                // FLAG_UPDATE_CURRENT reuses the PendingIntent with request code NOTIFICATION_ID
                // and updates its extras.
                Intent intent = new Intent(this, SplashScreen.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addNextIntent(startIntent);

                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                this,
                                NOTIFICATION_ID,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                builder.setContentIntent(resultPendingIntent);
                // The delete intent from wakeFullBroadCastReceiver fires when the user dismisses
                // the notification.
                builder.setDeleteIntent(wakeFullBroadCastReceiver.getDeleteIntent(this));
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // Posting under the fixed NOTIFICATION_ID replaces any earlier chat notification.
                // Clearing message afterwards keeps the same text from being posted again.
                notificationManager.notify(NOTIFICATION_ID, builder.build());
                message = "";
            }
        }

    }

    private void processDeleteNotification(Intent intent) {

    }

    /**
     * On O and later, creates the high-importance channel for message notifications and returns
     * its id; below O it returns null.
     */
    private String createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        } else {
            String CHANNEL_ID = "Channel_id";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Application_name", NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            notificationChannel.setDescription("Application_name Alert");
            notificationChannel.enableVibration(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(notificationChannel);

            return CHANNEL_ID;
        }
    }

    /**
     * Called from onCreate on O and later. When message holds text, it first posts that text on
     * the high-importance channel under NOTIFICATION_ID and clears it. It then always returns a
     * separate notification with empty text on the createChannel channel, for startForeground.
     */
    public Notification getNotification() {

        if (!message.equals("") && message != null) {

            String Channel_id = createNotificationChannel();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Channel_id);

            if (!"".equals(message) && message != null) {

                builder.setContentTitle("Scheduled Notification")
                        .setContentTitle("CODE GREEN").setAutoCancel(true)
                        .setColor(getResources().getColor(R.color.colorPrimaryDark))

                        .setContentText(message)

                        .setSmallIcon(R.drawable.notificationlogo)

                        .setPriority(Notification.PRIORITY_HIGH)
                        .setPriority(Notification.PRIORITY_HIGH);

                Intent intent = new Intent(this, SplashScreen.class);
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                this,
                                NOTIFICATION_ID,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                builder.setContentIntent(resultPendingIntent);
                builder.setDeleteIntent(wakeFullBroadCastReceiver.getDeleteIntent(this));
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_ID, builder.build());
                message = "";
            }

        }
        // The foreground notification goes on the IMPORTANCE_NONE channel, so it does not alert
        // the user.
        String Channel_id = createChannel();

        return new NotificationCompat.Builder(this, Channel_id)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("").setContentTitle("CODE GREEN").setAutoCancel(true)
                .setColor(getResources().getColor(R.color.colorPrimaryDark))

                .setContentText("")
                .setSmallIcon(R.drawable.notificationlogo)

                .build();
    }


    /**
     * Creates the IMPORTANCE_NONE channel used by the foreground notification, with one string as
     * both id and name, and returns that id. Creating a channel whose id already exists does not
     * change its importance. With no NotificationManager the service stops itself, but the id is
     * still returned.
     */
    private synchronized String createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String name = "snap map channel";
        int importance = NotificationManager.IMPORTANCE_NONE;

        NotificationChannel mChannel = new NotificationChannel(
                name, name, importance);

        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            stopSelf();
        }
        return name;
    }

    /**
     * Same as createNotificationChannel but with id Channel_id2 and IMPORTANCE_NONE; below O it
     * returns null.
     */
    private String createNotificationChannel2() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        } else {
            String CHANNEL_ID = "Channel_id2";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Application_name2", NotificationManager.IMPORTANCE_NONE);
            // Configure the notification channel.
            notificationChannel.setDescription("Application_name Alert");
            notificationChannel.enableVibration(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(notificationChannel);

            return CHANNEL_ID;
        }
    }


}
