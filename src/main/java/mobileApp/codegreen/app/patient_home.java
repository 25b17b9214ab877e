/*
 * Shows a patient's past conversations and lets them ask for a new consultation. The view requests
 * past conversations from the server at creation, and the static updateList later loads the
 * "pastConversation" preference into a list adapter shared by all instances. The consult button
 * opens a dialog for picking a stored patient, or entering a new one, and ticking symptoms. The
 * checkbox rows and the save handler share the symptoms array, which is reset each time the dialog
 * opens. Save validates a new patient's details and posts the request to
 * "conversation/consultDoctor".
 */
package mobileApp.codegreen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose static fields link each created view to updateList, so updateList can run without
 * holding an instance.
 */
public class patient_home extends Fragment {

    /**
     * Static so that the static updateList can reach the list view. It holds the view of the most
     * recently created instance of this fragment, until onDestroyView clears it.
     */
    public static ListView  chatList;
    private int shortAnimationDuration;
    /**
     * Shared by every instance of this fragment. updateList creates it if no view has been built
     * yet or the last one was destroyed.
     */
    static statsListAdapter previousChatAdapter;
    /**
     * Static and reassigned each time the symptoms dialog opens, so it always points at the latest
     * dialog's date view until onDestroyView clears it.
     */
    public static TextView    pDob;

    //region List decleration
    EditText newPatientName, pastMediHis;
    /**
     * Starts empty and is given to the adapter built in onCreateView; nothing in this class adds
     * to it, so rows come only from updateList.
     */
    JSONArray list = new JSONArray();
    /**
     * Values of the ticked symptom rows, in tick order. Checkbox listeners add and remove entries,
     * and save sends a copy.
     */
    public JSONArray symptoms = new JSONArray();


    /**
     * True while the stored-patient spinner is in use. The add-patient button flips it, and
     * isNewPatient always takes the opposite value after a flip.
     */
    boolean isOther = true;
    /**
     * Decides whether save checks and sends the new-patient form or looks up a stored patient's
     * id.
     */
    public boolean isNewPatient = false;

    /**
     * The three date fields are looked up again each time the dialog opens and inside the
     * watchers, so they follow the latest dialog.
     */
    EditText dayField;
    EditText monthField;
    EditText yearField;
    /**
     * Holds the characters already accepted from the date fields. It is cleared when the dialog
     * opens, and the focus auto-advance works only while it still has 0 or 2 characters.
     */
    StringBuilder sb = new StringBuilder();
    /**
     * Two pairs, gender and marital status. Listeners below make each pair exclusive.
     */
    AppCompatRadioButton maleRadio, femaleRadio, singleRadio, marriedRadio;
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View  view = inflater.inflate(R.layout.fragment_patient_home, container, false);

        // Overwrites the static list with this view's, so updateList from now on fills this
        // screen.
        chatList = view.findViewById(R.id.past_convo);
        Button consult = view.findViewById(R.id.consultAgain);
        consult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editsymptoms();
            }
        });
        chatList.setFocusableInTouchMode(true);
        chatList.requestFocus();

        // Retrieve and cache the system's default "short" animation time.
        shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);


            // The call's result is not read here. The list is filled later through updateList from
            // the "pastConversation" preference.
            commonClass.apiIntegration("GET", getContext(),
                    "conversation/getPastConversation", "", PreferenceUtils.getPatientToken(getContext()), "pastConversationPatient");


        // Replaces any shared adapter with one over the empty list. Rows from an earlier
        // updateList are therefore not shown until updateList runs again.
        previousChatAdapter = new statsListAdapter(list, getActivity());
        chatList.setAdapter(previousChatAdapter);

        return view;
    }

    /**
     * Clears the static list, adapter and date view while they are still this view's, so a gone
     * screen is not kept. updateList then keeps the data in a new adapter until the next view.
     */
    @Override
    public void onDestroyView() {
        // Compares references. If a newer instance has already put its own view into chatList, the
        // statics belong to it and are left alone.
        if (chatList == getView().findViewById(R.id.past_convo)) {
            chatList = null;
            previousChatAdapter = null;
            pDob = null;
        }
        super.onDestroyView();
    }

    /**
     * Reads the "pastConversation" preference and, on the UI thread, swaps it into the shared
     * adapter. If no view exists yet, the adapter still receives the data but nothing is shown. If
     * parsing fails, the trace is printed and the list keeps its old contents.
     */
    public static void updateList(final Activity activity) {
        try {
            // Parsed before posting to the UI thread, so invalid JSON ends in the catch and no UI
            // work is queued.
            final JSONArray pastChats = new JSONArray(PreferenceUtils.get("pastConversation", activity));

            // Widget calls must run on the UI thread, and onDestroyView may clear the list and the
            // adapter meanwhile, so both are read and checked there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (previousChatAdapter == null) {
                        previousChatAdapter = new statsListAdapter(pastChats, activity);
                        previousChatAdapter.swapItems(pastChats);
                    }
                    previousChatAdapter.swapItems(pastChats);

                    // Without a current view, the data waits in the adapter. With one, the adapter
                    // is attached again and told to redraw.
                    if (chatList != null) {
                        chatList.setAdapter(previousChatAdapter);
                        previousChatAdapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and shows the consultation dialog. It sets up the date auto-advance, the patient
     * picker, the radio pairs and the symptom checklist, then wires save and cancel. Each call
     * inflates a new dialog and resets the shared state first.
     */
    public void editsymptoms() {
        // Each dialog starts with no symptoms, the existing-patient choice and no accepted date
        // characters.
        symptoms = new JSONArray();
        sb.setLength(0);
        isOther = true;
        isNewPatient = false;
        final ArrayList<symptomsModel> symptomsList = new ArrayList<>();
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.qualification_list, null);

        TextWatcher dayWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // While no day has been accepted, each edit of the day field keeps focus there.
                if (sb.length() == 0) {

                    dayField.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Looked up on every change so the watcher uses the views of the dialog it belongs
                // to.
                monthField = dialogView.findViewById(R.id.code2);
                dayField = dialogView.findViewById(R.id.code);
                // Advances focus to monthField only on the first time dayField reaches two
                // characters.
                if (sb.length() == 0 & (dayField.length() == 2) ) {
                    // s is the day field's whole text, for example "12", so sb becomes length 2.
                    // That is the state the month watcher waits for.
                    sb.append(s);
                    dayField.clearFocus();
                    monthField.requestFocus();
                    monthField.setCursorVisible(true);
                }
            }
        };

        TextWatcher monthWatcher = new TextWatcher() {

            // Typing in the month field before a two-character day has been accepted sends focus
            // back to the day field.
            public void afterTextChanged(Editable s) {
                if (sb.length() == 0) {
                    dayField.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                dayField = dialogView.findViewById(R.id.code);
                yearField = dialogView.findViewById(R.id.code3);
                // Length 2 means the first field's two characters were accepted, so a full
                // monthField moves focus on to yearField.
                if (sb.length() == 2 & (monthField.length() == 2)) {
                    // Takes sb to length 4. From then on neither watcher matches, so later edits
                    // move focus nowhere.
                    sb.append(s);
                    monthField.clearFocus();
                    yearField.requestFocus();
                    yearField.setCursorVisible(true);
                }
            }
        };



        Button save = dialogView.findViewById(R.id.save);
        TextView specialization = dialogView.findViewById(R.id.specialization);
        ImageButton addPatient = dialogView.findViewById(R.id.addPatient);
        final LinearLayout otherPatient = dialogView.findViewById(R.id.otherPatient);
        // Assigned before the watchers are attached, because both watcher bodies use these fields.
        monthField = dialogView.findViewById(R.id.code2);
        yearField = dialogView.findViewById(R.id.code3);
        dayField = dialogView.findViewById(R.id.code);
        dayField.addTextChangedListener(dayWatcher);
        monthField.addTextChangedListener(monthWatcher);
        specialization.setText("Select Symptoms");
        LinearLayout desig = dialogView.findViewById(R.id.desig);
        final Spinner patientSelection = dialogView.findViewById(R.id.patientSelection);
        maleRadio = dialogView.findViewById(R.id.maleRadio);
        femaleRadio = dialogView.findViewById(R.id.femaleRadio);
        singleRadio = dialogView.findViewById(R.id.singleRadio);
        marriedRadio = dialogView.findViewById(R.id.marriedRadio);
        newPatientName  = dialogView.findViewById(R.id.newPatientName);
        pastMediHis = dialogView.findViewById(R.id.pastMedHis);
        pDob = dialogView.findViewById(R.id.pDOB);
        // The inflated layout serves other forms as well, so the designation block is hidden and
        // the editable block is shown.
        desig.setVisibility(View.GONE);
        LinearLayout qualifEdit = dialogView.findViewById(R.id.qualifEdit);
        qualifEdit.setVisibility(View.VISIBLE);

        Button cancel = dialogView.findViewById(R.id.cancel);

        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.create();



        // Skips showing when the host activity is finishing. The rest of the setup still runs on
        // the dialog.
        if (!getActivity().isFinishing()) {
            dialog.show();
        }

        try {
            JSONArray allPatients = null;
            final ArrayList<String> patientNamesList = new ArrayList<>();
            // Stored patients are optional. Without them the spinner gets an empty list and only
            // the new-patient path can yield a request.
            if(PreferenceUtils.get("myAllpaytients", getActivity()) != null) {
                allPatients = new JSONArray(PreferenceUtils.get("myAllpaytients", getActivity()));
            }

            if(allPatients!=null) {
                // Names are added in array order, one for every entry (empty when it lacks a
                // "fullName"), so spinner position i corresponds to stored patient i.
                for (int i = 0; i < allPatients.length(); i++) {
                    try {
                        patientNamesList.add(allPatients.getJSONObject(i).optString("fullName"));


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            ArrayAdapter dataAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, patientNamesList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            patientSelection.setAdapter(dataAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The first tap switches to the new-patient form and locks the spinner. The next tap
        // reverses both, and so on alternately.
        addPatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isOther) {
                    isNewPatient = true;
                    patientSelection.setEnabled(false);
                    otherPatient.setVisibility(View.VISIBLE);
                    isOther = false;
                } else {
                    patientSelection.setEnabled(true);
                    otherPatient.setVisibility(View.GONE);
                    isOther = true;
                    isNewPatient = false;
                }

            }
        });

        // Checking one radio of a pair unchecks its partner. Unchecking a radio leaves its partner
        // unchanged, so both may end up unchecked.
        maleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    maleRadio.setHighlightColor(Color.parseColor("#0c83bd"));
                    femaleRadio.setChecked(false);
                }
            }
        });

        femaleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    maleRadio.setChecked(false);
                }
            }
        });

        marriedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    singleRadio.setChecked(false);
                }
            }
        });

        singleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    marriedRadio.setChecked(false);
                }
            }
        });

        ListView symptomsListView = dialogView.findViewById(R.id.specializ);
        final EditText others = dialogView.findViewById(R.id.otherSymptoms);
        symptomsListView.setNestedScrollingEnabled(true);

        try {
            JSONArray jsonArray = new JSONArray();
            // With no stored list the array stays empty and the checklist has no rows.
            if (PreferenceUtils.get("symptomsList", getContext()) != null) {
                jsonArray = new JSONArray(PreferenceUtils.get("symptomsList", getContext()));
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                // Every row starts unticked, matching the symptoms array that was just cleared.
                symptomsList.add(new symptomsModel(jsonArray.getJSONObject(i), false));
            }
            symptomsListAdapter symptomsListAdapter = new symptomsListAdapter(symptomsList);

            getResources().getStringArray(R.array.specialization);
            symptomsListView.setAdapter(symptomsListAdapter);

            // Dismissing discards the ticks, and the next open starts again from an empty symptoms
            // array and fresh models.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set to 0 by any failed check; only 1 lets the request be built.
                    int correct = 1;
                    String name = newPatientName.getText().toString();
                    String pastHistory = pastMediHis.getText().toString();
                    String marriedStatus = "";
                    String gender = "";
                    String condition = "";
                    // Built as month-day-year. For example, "04", "12" and "1990" give "04-12-1990".
                    // Empty fields still produce the two hyphens.
                    String dob = monthField.getText().toString() + "-"  + dayField.getText().toString() + "-"  + yearField.getText().toString();
                    if (isNewPatient) {
                        // An empty field counts as 0, which then fails its range check below.
                        int month = (monthField.getText().toString() == null || monthField.getText().toString().equals("")) ? 0 : Integer.parseInt(monthField.getText().toString());
                        int day = (dayField.getText().toString() == null || dayField.getText().toString().equals("")) ? 0 : Integer.parseInt(dayField.getText().toString());
                        int year = (yearField.getText().toString() == null || yearField.getText().toString().equals("")) ? 0 : Integer.parseInt(yearField.getText().toString());

                        // Accepted ranges are month 1–12, day 1–31 and year 1900–2100. For
                        // example, "13", "05" and "1990" mark only the month field.
                        if (month < 1 || month > 12) {
                            correct = 0;
                            monthField.setError("Invalid Month");
                        }
                        if (day < 1 || day > 31) {
                            correct = 0;
                            dayField.setError("Invalid Day");
                        }
                        if (year < 1900 || year > 2100) {
                            correct = 0;
                            yearField.setError("Invalid Year");
                        }

                        // The value sent is the ticked radio's own label text. If neither radio of
                        // the pair is ticked, the value stays empty and the later check fails.
                        if (marriedRadio.isChecked()) {
                            condition = marriedRadio.getText().toString();
                        } else if (singleRadio.isChecked()) {
                            condition = singleRadio.getText().toString();
                        }

                        if (maleRadio.isChecked()) {
                            gender = maleRadio.getText().toString();
                        } else if (femaleRadio.isChecked()) {
                            gender = femaleRadio.getText().toString();
                        }

                        if (name == null || "".equals(name)) {
                            correct = 0;
                            newPatientName.setError("Invalid Name");
                        }
                        if ("Select Date".equals(dob)) {
                            correct = 0;
                            pDob.setError("Required Field");
                        }
                        if (pastHistory == null || "".equals(pastHistory)) {
                            correct = 0;
                            pastMediHis.setError("Required Field");
                        }
                        if (gender == null || "".equals(gender)) {
                            correct = 0;
                            // Errors for the gender and marital pairs are shown on the male and
                            // married radios only.
                            maleRadio.setError("Required Field");
                        }
                        if (condition == null || "".equals(condition)) {
                            correct = 0;
                            marriedRadio.setError("Required Field");
                        }
                    }
                    // A stored-patient request is not checked by the date, name or radio rules, so
                    // it reaches this point with correct still 1.
                    if (correct == 1) {
                        try {
                            // If the stored "patientInfo" is not valid JSON, the exception ends
                            // the save before any request is built.
                            JSONObject profile = new JSONObject(PreferenceUtils.get("patientInfo", getContext()));
                            JSONObject consultRequest = new JSONObject();
                            JSONObject newPatient = null;
                            if (isNewPatient) {
                                newPatient = new JSONObject();
                                newPatient.put("fullName", name);
                                newPatient.put("dob", dob);
                                newPatient.put("gender", gender);
                                newPatient.put("maritalStatus", condition);
                                newPatient.put("pastMedicalHistory", pastHistory);
                                // In org.json, putting null removes the key, so a new-patient
                                // request carries no patientId at all.
                                consultRequest.put("patientId", null );
                            } else {
                                if(PreferenceUtils.get("myAllpaytients", getActivity()) != null) {
                                    JSONArray allPatients = new JSONArray(PreferenceUtils.get("myAllpaytients", getActivity()));
                                    // Uses the spinner position as an index into the stored array.
                                    // This works because the spinner names were added one per
                                    // entry, in array order.
                                    consultRequest.put("patientId", allPatients.getJSONObject(patientSelection.getSelectedItemPosition()).getString("_id"));
                                }
                            }
                            // The free-text field goes on a copy when it has text, so a second save
                            // from the same dialog does not repeat it.
                            JSONArray sent = new JSONArray(symptoms.toString());
                            if (others.getText().length() > 0) {
                                sent.put(others.getText().toString());
                            }
                            // For a stored patient newPatient is null, so the key is left out, as
                            // with patientId.
                            consultRequest.put("newPatient", newPatient);
                            consultRequest.put("isNewPatient", isNewPatient);
                            consultRequest.put("symptoms", sent);

                            // Posts with the patient token. The dialog stays open after this call.
                            commonClass.apiIntegration("POST", getContext(),
                                    "conversation/consultDoctor", consultRequest.toString(), PreferenceUtils.getPatientToken(getContext()), "reConsult");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (JSONException e) {
        }
    }
    /**
     * Checklist adapter. Tick state lives in the symptomsModel list, so a row can be rebuilt at
     * any time and still show the right state.
     */
    public class symptomsListAdapter extends BaseAdapter {
        ArrayList<symptomsModel> symptomModels;

        /**
         * Keeps the caller's list itself, so setSel updates the same models that editsymptoms
         * created.
         */
        symptomsListAdapter(ArrayList<symptomsModel> symptomsList) {
            this.symptomModels = symptomsList;
        }

        @Override
        public int getCount() {
            return symptomModels.size();
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is ignored, so no listener
            // from an earlier row can fire here.
            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = vi.inflate(R.layout.specialization_check_box, null);
            final CheckBox checkBox = rowView.findViewById(R.id.checkBox);
            final JSONObject data = (JSONObject) getItem(position);
            // Restoring the tick happens before the listener is attached below, so redrawing a row
            // does not add its value to symptoms again.
            if (symptomModels.get(position).isSel()) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            try {
                checkBox.setText(data.getString("name"));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            // The model is updated first, so that when notifyDataSetChanged
                            // rebuilds the rows, each shows its current tick.
                            symptomModels.get(position).setSel(isChecked);
                            symptomsListAdapter.this.notifyDataSetChanged();
                            if (checkBox.isChecked()) {
                                if (data.getString("value").equals("Others")) {
                                }
                               // Ticking adds the row's "value" field, while the checkbox shows
                               // its "name" field.
                               symptoms.put(data.getString("value"));
                            } else {
                                // Unticking deletes entries that match this value. The index steps
                                // back after a removal, so a following copy is checked too.
                                for (int i = 0; i < symptoms.length(); i++) {
                                    if (symptoms.getString(i).equals(data.getString("value"))) {
                                        symptoms.remove(i--);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rowView;
        }

        @Override
        public Object getItem(int i) {
            // Returns the symptom's JSONObject, which getView casts back to read "name" and
            // "value".
            return symptomModels.get(i).getSymptom();
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so rows are told apart only by position.
            return 0;
        }
    }
}
