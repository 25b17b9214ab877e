/*
 * Turns a JSON array of past conversations into list rows and opens pastConversation with a row's
 * JSON when that row is clicked. Each element is read as an object with "patient" and "doctor"
 * objects holding "fullName", plus "status" and "createdAt" strings. swapItems only replaces the
 * array reference. The caller must then call notifyDataSetChanged, as stats_list does.
 */
package mobileApp.codegreen.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class statsListAdapter extends  BaseAdapter{

    Activity activity;
    JSONArray previousChat;

    statsListAdapter(JSONArray previousChat,Activity activity)
    {
        this.previousChat=previousChat;
        this.activity=activity;
    }

    @Override
    public int getCount() {
        return previousChat.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null if get throws, for example for a position past the end of the array.
        try {
            return previousChat.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when one is passed in. Its text and click listener are set again
        // below for the new position.
        View rowView=convertView;
        if (rowView==null)
        {
            LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = li.inflate(R.layout.past_convo_list, null);
        }

        TextView patientLetter = rowView.findViewById(R.id.patientFLetter);
        TextView patientName = rowView.findViewById(R.id.patientName);
        TextView date= rowView.findViewById(R.id.date);
        TextView status= rowView.findViewById(R.id.status);
        TextView drName= rowView.findViewById(R.id.drName);

        // The element is cast to JSONObject, since every field below is read from an object.
        JSONObject currentLisItem = (JSONObject) getItem(position);
        try {
            JSONObject pat = currentLisItem.getJSONObject("patient");
            // The first letter of fullName, upper-cased: "sam" shows "S", and an empty name none.
            String fullName = pat.getString("fullName");
            patientLetter.setText(fullName.isEmpty() ? "" : Character.toUpperCase(fullName.charAt(0))+"");
            patientName.setText(pat.getString("fullName"));
            status.setText(currentLisItem.getString("status"));
            JSONObject doc = currentLisItem.getJSONObject("doctor");
            // For example, a doctor fullName of "Lee" shows as "Dr. Lee".
            drName.setText("Dr. "+doc.getString("fullName"));
            date.setText(currentLisItem.getString("createdAt"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A new listener is set on every bind and captures this position, so a recycled row opens
        // its current item.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is read again at click time, so after swapItems it reflects the new
                // array.
                JSONObject conversation = (JSONObject) getItem(position);
                activity.startActivity(new Intent(activity,pastConversation.class).putExtra("pastConvo",conversation.toString()));
            }
        });

        return rowView;
    }

    /**
     * Does not notify the list; the caller must call notifyDataSetChanged for the rows to change.
     */
    public void swapItems(JSONArray swappedItems)
    {
        this.previousChat=swappedItems;
    }
}
