/*
 * Maps each entry of a JSONArray of message objects to one list row, inflating chat_message_row
 * only when the list passes no recycled view. getView fills the sender, text and image views anew
 * on every call, hiding the text or image view when that field is empty. swapItems only replaces
 * the array, so the caller must call notifyDataSetChanged for the list to redraw.
 */
package mobileApp.codegreen.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of chat messages {sender, message, imageUrl, voiceNoteUrl}, used by the chat screen and by
 * pastConversation. The viewer's own messages are labelled "You".
 */
class messageAdapter extends BaseAdapter {
    Activity activity;
    JSONArray messages;

    messageAdapter(JSONArray messages, Activity activity) {
        this.messages = messages;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return messages.length();
    }

    @Override
    public Object getItem(int position) {
        return messages.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a message across swapItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.chat_message_row, parent, false);
        }
        TextView sender = row.findViewById(R.id.messageSender);
        TextView text = row.findViewById(R.id.messageText);
        ImageView image = row.findViewById(R.id.messageImage);
        JSONObject message = (JSONObject) getItem(position);
        String from = message.optString("sender");
        // Only the stored string "true" counts as a doctor; any other value makes the viewer a
        // patient. For example, a patient viewing a "DOCTOR" message sees "Doctor", while a doctor
        // sees "You".
        String own = "true".equals(PreferenceUtils.getIsDoctor(activity)) ? "DOCTOR" : "PATIENT";
        // Any sender other than the two roles, including the empty string of a missing field,
        // shows as "Patient".
        sender.setText(from.equals(own) ? "You" : from.equals("DOCTOR") ? "Doctor" : "Patient");
        text.setText(message.optString("message"));
        // optString gives "" for a missing key, so a message with no text field hides the text
        // view.
        text.setVisibility(message.optString("message").isEmpty() ? View.GONE : View.VISIBLE);
        String imageUrl = message.optString("imageUrl");
        if (imageUrl.isEmpty()) {
            // Clears a load still pending for the message this recycled row showed before.
            Glide.with(activity).clear(image);
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            Glide.with(activity).load(imageUrl).into(image);
        }
        return row;
    }

    public void swapItems(JSONArray swappedItems) {
        this.messages = swappedItems;
    }
}
