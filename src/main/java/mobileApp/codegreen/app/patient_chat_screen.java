/*
 * Runs one chat for whichever role is stored: isDoctor chooses the sender label, the preference
 * key for the conversation id, and the token for each request. The screen shows the stored
 * chatList in a messageAdapter and reloads it on every resume. It sends text, picked images
 * (uploaded first, then sent as URLs), prescriptions and referrals as POSTs tagged for
 * APIServices. Reply and event handlers that hold no chat screen reach the resumed one through
 * current, and onChatScreen runs their view changes on that screen's UI thread.
 */
package mobileApp.codegreen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The chat between a doctor and a patient, for both roles. Replies and socket events reach it
 * through the static methods, which act on the chat screen in the foreground and do nothing when
 * none is showing.
 */
public class patient_chat_screen extends AppCompatActivity {
    /**
     * Request code that onActivityResult checks to recognise the image picker's result.
     */
    static final int PICK_IMAGE = 1;
    /**
     * The resumed chat screen, or null. Set in onResume and cleared in onPause, like "chatScreen".
     */
    static patient_chat_screen current;
    ListView chatMessages;
    EditText messageInput;
    Button sendButton;
    messageAdapter adapter;
    /**
     * The open prescribe or refer dialog, which closeDialog dismisses.
     */
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_chat_screen);
        TextView title = findViewById(R.id.chatTitle);
        chatMessages = findViewById(R.id.chatMessages);
        messageInput = findViewById(R.id.messageInput);
        sendButton = findViewById(R.id.sendButton);
        Button imageButton = findViewById(R.id.imageButton);
        Button prescribe = findViewById(R.id.prescribeButton);
        Button refer = findViewById(R.id.referButton);
        Button close = findViewById(R.id.closeButton);
        // Reading chatList here fills the list before the first onResume reloads it.
        adapter = new messageAdapter(storedChat(), this);
        chatMessages.setAdapter(adapter);
        if (isDoctor(this)) {
            try {
                // The patient's name comes from detailForConversationScreen, which the pending
                // list's start button saves; if parsing fails, the title stays unset.
                title.setText(new JSONObject(PreferenceUtils.get("detailForConversationScreen", this)).getJSONObject("patient").getString("fullName"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            title.setText("Dr. " + PreferenceUtils.get("doctorNameforChat", this));
            // Prescribe and refer are doctor actions, so patients never reach formDialog.
            prescribe.setVisibility(View.GONE);
            refer.setVisibility(View.GONE);
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageInput.getText().toString().trim();
                // Blank or whitespace-only input sends nothing and leaves the button enabled.
                if (!text.isEmpty()) {
                    // Enabled again by APIServices when the reply comes.
                    sendButton.setEnabled(false);
                    sendMessage(patient_chat_screen.this, text, "");
                }
            }
        });
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_IMAGE);
            }
        });
        prescribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formDialog(R.layout.prescribe_dialog, new int[]{R.id.medicine, R.id.instructions}, new String[]{"medicine", "instructions"}, "conversation/prescribe", "prescribe");
            }
        });
        refer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is "refferPatient", spelled as it must match in APIServices.
                formDialog(R.layout.refer_dialog, new int[]{R.id.hospital, R.id.reason}, new String[]{"hospital", "reason"}, "conversation/referPatient", "refferPatient");
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject body = new JSONObject();
                    body.put("conversationId", conversationId(patient_chat_screen.this));
                    // For a patient the reply opens feedback.
                    commonClass.apiIntegration("POST", patient_chat_screen.this, "conversation/closeConversation", body.toString(), token(patient_chat_screen.this), "closeConversation");
                    // The doctor leaves at once without waiting for the reply; a patient stays
                    // here until the reply arrives.
                    if (isDoctor(patient_chat_screen.this)) {
                        startActivity(new Intent(patient_chat_screen.this, doctorPortal.class));
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so the most recently resumed chat screen receives the static
        // updates.
        current = this;
        PreferenceUtils.save("true", "chatScreen", this);
        // Messages that arrived while paused were stored in chatList by the services.
        adapter.swapItems(storedChat());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceUtils.save("false", "chatScreen", this);
        // Cleared only if it still points here, so a late pause of an older screen cannot clear a
        // newer resumed one.
        if (current == this) {
            current = null;
        }
    }

    /**
     * Copies the picked image into the cache and uploads it. APIServices passes the stored names
     * on to imageMessage.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a result with no URI does nothing.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // Maps the content's MIME type to an extension, so "image/png" gives "png"; when no
        // extension is found, the file name below falls back to "jpg".
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(data.getData()));
        // The timestamp gives each pick its own cache file, so a second upload does not overwrite
        // the first.
        File file = new File(getCacheDir(), "chat-image-" + System.currentTimeMillis() + "." + (extension == null ? "jpg" : extension));
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Could not read the image", Toast.LENGTH_SHORT).show();
            // If the copy fails, the upload is skipped.
            return;
        }
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("image", new FileBody(file));
        // Posts the file as the multipart part "image" with an empty header; the "uploadImage" tag
        // and the screen name route the reply.
        new APIServices(this, commonClass.serverUrl + "upload", entity, "", "uploadImage", "patient_chat_screen").execute();
    }

    /**
     * A dialog of two fields whose Send posts them with the conversation id.
     */
    void formDialog(int layout, final int[] fieldIds, final String[] keys, final String path, final String screen) {
        final View view = getLayoutInflater().inflate(layout, null);
        // Kept in a field so closeDialog can dismiss it after the reply; opening another form
        // replaces the reference.
        dialog = new AlertDialog.Builder(this).setView(view).create();
        // A finishing activity cannot show a window, so the dialog is only shown while the screen
        // is alive.
        if (!isFinishing()) {
            dialog.show();
        }
        view.findViewById(R.id.dialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.dialogSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject body = new JSONObject();
                    body.put("conversationId", conversationId(patient_chat_screen.this));
                    for (int i = 0; i < fieldIds.length; i++) {
                        // Field ids and keys are paired by index, so for prescribe the medicine
                        // field fills "medicine" and the instructions field fills "instructions";
                        // values are trimmed.
                        body.put(keys[i], ((EditText) view.findViewById(fieldIds[i])).getText().toString().trim());
                    }
                    // The reply closes the dialog through closeDialog.
                    commonClass.apiIntegration("POST", patient_chat_screen.this, path, body.toString(), PreferenceUtils.getToken(patient_chat_screen.this), screen);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    JSONArray storedChat() {
        try {
            // chatList is a stored JSON string; when it is absent or cannot be parsed, the method
            // returns an empty array.
            if (PreferenceUtils.get("chatList", this) != null) {
                return new JSONArray(PreferenceUtils.get("chatList", this));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    static boolean isDoctor(Context context) {
        // The role is stored as the string "true"; any other value, null included, counts as
        // patient.
        return "true".equals(PreferenceUtils.getIsDoctor(context));
    }

    static String conversationId(Context context) {
        // A doctor reads conversationIdForDoctor, which the start button saves; a patient reads
        // conversationId.
        return PreferenceUtils.get(isDoctor(context) ? "conversationIdForDoctor" : "conversationId", context);
    }

    static String token(Context context) {
        return isDoctor(context) ? PreferenceUtils.getToken(context) : PreferenceUtils.getPatientToken(context);
    }

    /**
     * Posts one message as the stored role. The reply is handled under the "sendMessage" tag.
     */
    static void sendMessage(Context context, String text, String imageUrl) {
        try {
            JSONObject message = new JSONObject();
            // These labels are the values messageAdapter compares against to show "You", "Doctor"
            // or "Patient".
            message.put("sender", isDoctor(context) ? "DOCTOR" : "PATIENT");
            message.put("message", text);
            message.put("imageUrl", imageUrl);
            // Voice notes are never sent from here, so the field is always empty.
            message.put("voiceNoteUrl", "");
            JSONObject body = new JSONObject();
            body.put("conversationId", conversationId(context));
            body.put("message", message);
            commonClass.apiIntegration("POST", context, "conversation/sendMessage", body.toString(), token(context), "sendMessage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The chat screen to act on: the given activity if it is one, or else the resumed one.
     */
    private static patient_chat_screen screen(Activity activity) {
        // A caller that is another activity, or null, falls back to current, which is null when no
        // chat screen is resumed.
        return activity instanceof patient_chat_screen ? (patient_chat_screen) activity : current;
    }

    /**
     * A change to a chat screen's views.
     */
    interface ChatChange {
        void apply(patient_chat_screen chat);
    }

    /**
     * Applies change on the UI thread of the chat screen to act on; nothing when there is none.
     */
    private static void onChatScreen(Activity activity, final ChatChange change) {
        final patient_chat_screen chat = screen(activity);
        if (chat != null) {
            // View changes must run on the UI thread, and callers may be on another thread.
            chat.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    change.apply(chat);
                }
            });
        }
    }

    static void sendButtonEnable(Activity activity) {
        onChatScreen(activity, new ChatChange() {
            @Override
            public void apply(patient_chat_screen chat) {
                chat.sendButton.setEnabled(true);
            }
        });
    }

    static void visibilityAfterMessageSend(Activity activity) {
        onChatScreen(activity, new ChatChange() {
            @Override
            public void apply(patient_chat_screen chat) {
                // Only the input text is cleared; the message list changes through
                // chatListUpdated.
                chat.messageInput.setText("");
            }
        });
    }

    static void chatListUpdated(final JSONArray messages) {
        // With no activity given, the change goes to the resumed chat screen.
        onChatScreen(null, new ChatChange() {
            @Override
            public void apply(patient_chat_screen chat) {
                // The given array replaces the whole list, so callers pass the complete chat and
                // not only the new messages.
                chat.adapter.swapItems(messages);
                chat.adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sends each uploaded file as an image message. Called from APIServices' background thread.
     */
    static void imageMessage(Activity activity, JSONArray filenames) {
        for (int i = 0; i < filenames.length(); i++) {
            // Each file becomes its own POST with empty text, so "a.png" is sent with imageUrl
            // serverUrl + "uploads/a.png".
            sendMessage(activity, "", commonClass.serverUrl + "uploads/" + filenames.optString(i));
        }
    }

    static void closeDialog(Activity activity) {
        onChatScreen(activity, new ChatChange() {
            @Override
            public void apply(patient_chat_screen chat) {
                // The null check covers a reply that arrives before any form dialog was opened on
                // this screen.
                if (chat.dialog != null) {
                    chat.dialog.dismiss();
                }
            }
        });
    }
}
