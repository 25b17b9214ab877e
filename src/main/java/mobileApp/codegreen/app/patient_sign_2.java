/*
 * Shows the stored symptom entries as a checklist, gathers the "value" of each checked entry, and
 * passes that list on together with the earlier sign-up data. onCreate parses the "symptomsList"
 * preference into symptomsModel rows that all start unchecked. The inner adapter draws each row as
 * a CheckBox whose listener updates both the row's sel flag and the shared symptomsList array.
 * Next reads "screen1Info", adds that array under "symptoms", and starts patient_sign_3 with the
 * result as the "pastInfoComplete" string extra. Prev goes back.
 */
package mobileApp.codegreen.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class patient_sign_2 extends AppCompatActivity {

    /**
     * Holds the values of the checked symptoms in the order they were checked. Only the row
     * listeners change it, and only the Next handler reads it.
     */
    JSONArray symptomsList = new JSONArray();

    ListView symptomsListView;
    String[] symptomsListArray;

    /**
     * Holds one model per stored symptom. The adapter holds the same list object, so sel flags set
     * there stay in place when rows are rebuilt.
     */
    ArrayList<symptomsModel> symptomList = new ArrayList<>();
    JSONObject pastdata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_sign_2);
        symptomsListView= findViewById(R.id.symptomsList);

        Button next= findViewById(R.id.next2);
        Button prev = findViewById(R.id.prev);

        try {
            // Each element must be a JSON object. A JSONException skips the adapter setup, so the
            // list shows no rows.
            JSONArray storedSymptoms= new JSONArray(PreferenceUtils.get("symptomsList",patient_sign_2.this));
            for(int i=0;i<storedSymptoms.length();i++)
                symptomList.add(new symptomsModel(storedSymptoms.getJSONObject(i),false));

            symptomsListAdapter listAdapter = new symptomsListAdapter(symptomList);
            symptomsListView.setAdapter(listAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                patient_sign_2.super.onBackPressed();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The earlier screen's data is read again on each press, and toString below
                    // turns the current selection into a string at that moment.
                    pastdata = new JSONObject(PreferenceUtils.get("screen1Info",patient_sign_2.this));
                    pastdata.put("symptoms",symptomsList);
                    startActivity(new Intent(patient_sign_2.this,patient_sign_3.class).putExtra("pastInfoComplete",pastdata.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public class symptomsListAdapter extends BaseAdapter{

        ArrayList<symptomsModel> symptomModels;
        /**
         * Keeps the caller's list object, so getView reads and changes the same models the
         * activity built.
         */
        symptomsListAdapter(ArrayList<symptomsModel> symptomModels)
        {
            this.symptomModels=symptomModels;
        }

        @Override
        public int getCount() {
            return symptomModels.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the symptom's JSONObject, which getView casts back and reads for "name" (the
            // label) and "value" (the stored selection).
            return symptomModels.get(position).getSymptom();
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a new row, so a listener set on an earlier row view is never
            // carried onto this one.
            View rowView = li.inflate(R.layout.specialization_check_box, null);
            final CheckBox checkBox = rowView.findViewById(R.id.checkBox);
            final JSONObject listItem = (JSONObject) getItem(position);
            // The saved check state is applied before the listener below is attached, so restoring
            // it does not fire the listener or add the value again.
            if(symptomModels.get(position).isSel())
                checkBox.setChecked(true);
            else
                checkBox.setChecked(false);
            try {
                checkBox.setText(listItem.getString("name"));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try{
                            symptomModels.get(position).setSel(isChecked);
                            // Rebuilds the visible rows from the sel flags, which keeps each
                            // checkbox in step with its model.
                            notifyDataSetChanged();
                            if (checkBox.isChecked()) {
                                // For example, checking a row whose "value" is "fever" appends
                                // "fever". Unchecking it scans the array and removes entries equal
                                // to "fever".
                                symptomsList.put(listItem.getString("value"));
                            } else {
                                for (int i = 0; i < symptomsList.length(); i++) {
                                    if (symptomsList.getString(i).equals(listItem.getString("value"))) {
                                        symptomsList.remove(i);
                                    }
                                }
                            }

                        }catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rowView;
        }


    }
}
