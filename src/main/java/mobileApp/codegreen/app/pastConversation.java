/*
 * Shows one finished conversation read-only by parsing the JSON in the "pastConvo" extra and
 * feeding its messages array to a messageAdapter. It builds the title from the patient's name, the
 * doctor's name and the conversation status.
 */
package mobileApp.codegreen.app;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only view of one past conversation, passed as JSON in the "pastConvo" extra.
 */
public class pastConversation extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_past_conversation);
        TextView title = findViewById(R.id.pastTitle);
        ListView messages = findViewById(R.id.pastMessages);
        // Starts from an empty array, so the list is valid even when parsing below fails.
        messageAdapter adapter = new messageAdapter(new JSONArray(), this);
        messages.setAdapter(adapter);
        try {
            JSONObject convo = new JSONObject(getIntent().getStringExtra("pastConvo"));
            adapter.swapItems(convo.getJSONArray("messages"));
            adapter.notifyDataSetChanged();
            // Runs after the messages are shown, so a missing name or status leaves the list
            // filled but the title unset; otherwise the title reads "<patient> with Dr. <doctor>
            // (<status>)".
            title.setText(convo.getJSONObject("patient").getString("fullName") + " with Dr. "
                    + convo.getJSONObject("doctor").getString("fullName") + " (" + convo.getString("status") + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
