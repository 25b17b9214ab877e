/*
 * Backs the doctor's pending list with a JSONArray of conversation objects, so group and child
 * both read from the same object at a position. The header shows the patient's name and queue
 * number, and the detail row shows the patient fields, the symptoms and a start button. Pressing
 * start stores the conversation id and the whole conversation in preferences, then posts the id
 * with the doctor token. The array is replaced only through swapItems.
 */
package mobileApp.codegreen.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the pending conversations. Each group is one conversation, shown by the patient's
 * name and queue number; its single child shows the patient's details and the start button.
 */
public class patientListAdapter extends BaseExpandableListAdapter {

    Activity activity;
    JSONArray conversations;

    patientListAdapter(JSONArray conversations, Activity activity) {
        this.conversations = conversations;
        this.activity = activity;
    }

    @Override
    public int getGroupCount() {
        return conversations.length();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one child per group, so childPosition is always 0 and every expanded group adds
        // exactly one row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return conversations.optJSONObject(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child is the same JSONObject as its group; the detail row just reads other fields
        // from it.
        return getGroup(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions; because hasStableIds is false, the list does not expect an id
        // to follow the same conversation after swapItems.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.patient_list_group, parent, false);
        }
        JSONObject conversation = (JSONObject) getGroup(groupPosition);
        TextView name = row.findViewById(R.id.pendingPatientName);
        TextView queueNo = row.findViewById(R.id.pendingQueueNo);
        // A missing "patient" or "queueNo" skips the rest of the block, so a recycled row keeps
        // the text it had before.
        try {
            name.setText(conversation.getJSONObject("patient").getString("fullName"));
            // getString turns a numeric queue number into text, so 3 shows as "Queue no. 3".
            queueNo.setText("Queue no. " + conversation.getString("queueNo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.patient_list_child, parent, false);
        }
        // Final so the click listener below captures the conversation bound to this row.
        final JSONObject conversation = (JSONObject) getChild(groupPosition, childPosition);
        try {
            // Only "patient" and "symptoms" can throw here; the optString reads below give "" for
            // missing keys.
            JSONObject patient = conversation.getJSONObject("patient");
            // Symptoms are values and free text, shown comma-separated.
            JSONArray symptomList = conversation.getJSONArray("symptoms");
            StringBuilder symptoms = new StringBuilder();
            for (int i = 0; i < symptomList.length(); i++) {
                // Puts ", " only before the second and later items, so ["fever", "cough"] gives
                // "fever, cough" and an empty array gives an empty string.
                symptoms.append(i == 0 ? "" : ", ").append(symptomList.getString(i));
            }
            ((TextView) row.findViewById(R.id.pendingGender)).setText("Gender: " + patient.optString("gender"));
            ((TextView) row.findViewById(R.id.pendingDob)).setText("Date of birth: " + patient.optString("dob"));
            ((TextView) row.findViewById(R.id.pendingMaritalStatus)).setText("Marital status: " + patient.optString("maritalStatus"));
            ((TextView) row.findViewById(R.id.pendingHistory)).setText("Past medical history: " + patient.optString("pastMedicalHistory"));
            ((TextView) row.findViewById(R.id.pendingSymptoms)).setText("Symptoms: " + symptoms);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Button start = row.findViewById(R.id.startConversation);
        // Set on every bind, so a recycled row starts the conversation it now shows.
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Stored first: the chat screen and the notification services read both.
                    PreferenceUtils.save(conversation.getString("_id"), "conversationIdForDoctor", activity);
                    PreferenceUtils.save(conversation.toString(), "detailForConversationScreen", activity);
                    JSONObject body = new JSONObject();
                    body.put("conversationId", conversation.getString("_id"));
                    // Sent with the doctor token; the "openConversationFromDoctor" tag selects how
                    // APIServices handles the reply.
                    commonClass.apiIntegration("POST", activity, "conversation/openConversationFromDoctor", body.toString(), PreferenceUtils.getToken(activity), "openConversationFromDoctor");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returns false because the row's only action is its button; the row itself is never
        // selected.
        return false;
    }

    /**
     * Replaces only the backing array. Callers must call notifyDataSetChanged afterwards.
     */
    public void swapItems(JSONArray swappedItems) {
        this.conversations = swappedItems;
    }
}
