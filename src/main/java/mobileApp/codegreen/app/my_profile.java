/*
 * Shows the doctor's stored profile and lets each field be edited in a dialog that posts only the
 * changed field. onCreateView parses the JSON record from PreferenceUtils into seven static text
 * views and wires the edit buttons. Name, phone and hospital go through editAttribute's text
 * dialog, designation through a spinner, and qualification through a checkbox list backed by
 * specList. Every save POSTs a one-key JSON body to doctor/updateProfile with the doctor token and
 * the "updateProfile" tag, and leaves the shown text unchanged. The static updateProfile is what
 * rewrites the views from a JSON record, on the given activity's UI thread.
 */
package mobileApp.codegreen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link my_profile#newInstance} factory method to
 * create an instance of this fragment.
 */
public class my_profile extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1, mParam2;
    /**
     * These are static so the static updateProfile can reach them. They always point at the most
     * recently inflated view, and onDestroyView clears them while they are its own.
     */
    static TextView dName, dPhone, dEmail, dDesignaton, dHospital, dQualification,pmdc_code;
    /**
     * Working copies of the record's values. They are reloaded from the stored record whenever an
     * edit dialog opens, and a save then overwrites only the one being edited.
     */
    String name, phone, email, designation, hospital, qualification, pmdc_code1;
    /**
     * Holds the specializations checked in the qualification dialog. It is cleared when the
     * dialog opens and after a save.
     */
    ArrayList<String> specList=new ArrayList<>();

    private OnFragmentInteractionListener mListener;

    public my_profile() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment my_profile.
     */
    public static my_profile newInstance(String param1, String param2) {
        // The arguments go in the fragment's bundle, which the system keeps when it recreates the
        // fragment; onCreate reads them back into mParam1 and mParam2.
        my_profile fragment = new my_profile();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as with the no-argument constructor, both parameters stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);


        // Assigning the statics here means a later inflate, by this or another instance, takes
        // them over.
        dName = view.findViewById(R.id.drName);
        dPhone = view.findViewById(R.id.drPhone);
        dEmail = view.findViewById(R.id.drEmail);
        dDesignaton = view.findViewById(R.id.drDesignation);
        dHospital = view.findViewById(R.id.drHospital);
        dQualification = view.findViewById(R.id.drQualification);
        pmdc_code = view.findViewById(R.id.pmdc_code);

        ImageButton edit_name_btn = view.findViewById(R.id.nameEdit);
        ImageButton edit_phone_btn = view.findViewById(R.id.phoneEdit);
        ImageButton edit_design_btn=view.findViewById(R.id.desigEdit);
        ImageButton edit_hospital_btn=view.findViewById(R.id.hospitalEdit);
        ImageButton edit_qualification_btn=view.findViewById(R.id.qualificationEdit);


        try {

            // Fields are set in order, so a missing key stops at the first failure. A record
            // without "hospital" shows name, phone, email and designation, while hospital,
            // qualification and PMDC keep the layout's text.
            JSONObject doctorRecord = new JSONObject(PreferenceUtils.getDoctorRecord(getContext()));

            dName.setText(doctorRecord.getString("fullName"));
            dPhone.setText(doctorRecord.getString("phoneNumber"));
            dEmail.setText(doctorRecord.getString("email"));
            dDesignaton.setText(doctorRecord.getString("designation"));
            dHospital.setText(doctorRecord.getString("hospital"));
            JSONArray qualifications=doctorRecord.getJSONArray("qualification");
            // Strips brackets and quotes from the array's JSON text, so ["MBBS","FCPS"] shows as
            // MBBS,FCPS. A value that itself contains those characters loses them too.
            dQualification.setText(qualifications.toString().replaceAll("\\[|\\]|\"", ""));
            pmdc_code.setText(doctorRecord.getString("pmdcNumber"));

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        edit_name_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each text dialog is prefilled with what the view shows now, not with the stored
                // record.
                editAttribute("name", "Enter your name", dName.getText().toString());

            }
        });

        edit_phone_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                editAttribute("phone", "Enter your phone number", dPhone.getText().toString());

            }
        });
        edit_design_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                editdesignation();

            }
        });
        edit_qualification_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editQualification();

            }
        });
        edit_hospital_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                editAttribute("hospital", "Enter hospital name", dHospital.getText().toString());

            }
        });



                return view;


    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Cleared so the static views do not keep a closed screen and its activity alive.
     */
    @Override
    public void onDestroyView() {
        // getView still returns this view here. If another instance has inflated since, dName
        // points elsewhere and that instance's views are left alone.
        if (dName == getView().findViewById(R.id.drName)) {
            dName = dPhone = dEmail = dDesignaton = dHospital = dQualification = pmdc_code = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Callback for passing interaction events from this fragment
     * to its host.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * whatEdit picks the request key: "name" sends fullName, "phone" sends phoneNumber,
     * "designation" sends designation and "hospital" sends hospital; any other value sends an
     * empty object. title is the dialog prompt and value is its starting text.
     */
    public void editAttribute(final String whatEdit, final String title, String value) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        // edit_modal is inflated with no parent, since the dialog supplies the container.
        final View myView = getLayoutInflater().inflate(R.layout.edit_modal, null);

        TextView whatToEdit = myView.findViewById(R.id.textView22);
        whatToEdit.setText(title);
        final EditText newValue = myView.findViewById(R.id.newValue);

        Button cancelBtn = myView.findViewById(R.id.cancel);
        Button saveBtn = myView.findViewById(R.id.save);

        newValue.setText(value);
        dialogBuilder.setView(myView);
        final AlertDialog dialog = dialogBuilder.create();

        // The dialog is not shown once the activity is finishing, but its buttons are still wired
        // below.
        if(!getActivity().isFinishing())
        {
            dialog.show();
        }
            try {
                JSONObject doctorRecord = new JSONObject(PreferenceUtils.getDoctorRecord(getContext()));

                name = doctorRecord.getString("fullName");
                phone = doctorRecord.getString("phoneNumber");
                designation = doctorRecord.getString("designation");
                hospital = doctorRecord.getString("hospital");
                // getString coerces a non-string value, so a qualification array comes back as its
                // JSON text.
                qualification = doctorRecord.getString("qualification");
                pmdc_code1=doctorRecord.getString("pmdcNumber");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isValid = true;

                // Only an empty field is rejected: the error shows on the input and the dialog
                // stays open. A field of spaces passes.
                if (newValue.getText().toString().isEmpty()) {
                    newValue.setError("Required field");
                    isValid = false;
                }

                if (isValid) {
                    JSONObject newRecord = new JSONObject();
                    try {

                        if ("name".equals(whatEdit)) {
                            name = newValue.getText().toString();
                            newRecord.put("fullName", name);
                        } else if ("phone".equals(whatEdit)) {
                            phone = newValue.getText().toString();
                            newRecord.put("phoneNumber", phone);
                        } else if ("designation".equals(whatEdit)) {
                            designation = newValue.getText().toString();
                            newRecord.put("designation", designation);
                        } else if ("hospital".equals(whatEdit)) {
                            hospital = newValue.getText().toString();
                            newRecord.put("hospital", hospital);
                        }

                        // The body holds one key, for example {"hospital":"City Hospital"}, and is
                        // sent with the doctor token from PreferenceUtils.getToken.
                        commonClass.apiIntegration("POST", my_profile.this.getContext(), "doctor/updateProfile", newRecord.toString(), PreferenceUtils.getToken(my_profile.this.getActivity()),"updateProfile");

                        // The dialog closes once the request is handed off. The profile views
                        // change only when updateProfile is called with a new record.
                        dialog.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });



    }

    /**
     * Lists every entry of R.array.specialization with a checkbox. On save, it sends the ticked
     * entries as a single comma-separated string under "qualification".
     */
    public void editQualification(){
        // Each dialog starts with no ticks, whatever a cancelled one left.
        specList.clear();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        final View myView = getLayoutInflater().inflate(R.layout.qualification_list, null);

        Button saveBtn = myView.findViewById(R.id.save);

        Button cancelBtn = myView.findViewById(R.id.cancel);

        dialogBuilder.setView(myView);

        // The qualification_list layout holds three sections, and only the qualification section
        // is shown here.
        LinearLayout des = myView.findViewById(R.id.desig);
        LinearLayout consult = myView.findViewById(R.id.forConsultAgain);
        consult.setVisibility(View.GONE);
        des.setVisibility(View.GONE);
        LinearLayout qual = myView.findViewById(R.id.qualifEdit);
        qual.setVisibility(View.VISIBLE);
        final AlertDialog dialog = dialogBuilder.create();
        if(!getActivity().isFinishing())
        {
        dialog.show();
        }
        try {
            JSONObject doctorRecord = new JSONObject(PreferenceUtils.getDoctorRecord(getContext()));

            name = doctorRecord.getString("fullName");
            phone = doctorRecord.getString("phoneNumber");
            designation = doctorRecord.getString("designation");
            hospital = doctorRecord.getString("hospital");
            qualification = doctorRecord.getString("qualification");
            pmdc_code1 = doctorRecord.getString("pmdcNumber");


        } catch (JSONException e) {
            e.printStackTrace();
        }


        ListView specialization = myView.findViewById(R.id.specializ);
        // The adapter reads and writes this fragment's specList, so the ticks made here are what
        // the save button sends.
        specializationAdapter sAdapter=new specializationAdapter(getResources().getStringArray(R.array.specialization));
        specialization.setAdapter(sAdapter);

        specialization.setNestedScrollingEnabled(true);




        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JSONObject newQualification = new JSONObject();

                try {
                    // ArrayList.toString gives "[MBBS, FCPS]" for ticks on MBBS then FCPS, which
                    // becomes "MBBS, FCPS". The order follows the order of ticking, and no ticks
                    // sends an empty string.
                    qualification=specList.toString().replaceAll("\\[|\\]|\"", "");
                    newQualification.put("qualification", qualification);

                    commonClass.apiIntegration("POST", my_profile.this.getContext(), "doctor/updateProfile", newQualification.toString(), PreferenceUtils.getToken(my_profile.this.getActivity()),"updateProfile");
                    specList.removeAll(specList);
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }




            }
        });

    }

    /**
     * Uses the same qualification_list layout with only the designation spinner section visible.
     */
    public void editdesignation(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        final View myView = getLayoutInflater().inflate(R.layout.qualification_list, null);

        Button saveBtn = myView.findViewById(R.id.save);

        Button cancelBtn = myView.findViewById(R.id.cancel);
        // The options come from the spinner as defined in the layout; this code does not preselect
        // the stored designation.
        final Spinner desig= myView.findViewById(R.id.designation);
        LinearLayout des = myView.findViewById(R.id.desig);
        LinearLayout qual = myView.findViewById(R.id.qualifEdit);
        qual.setVisibility(View.GONE);
        des.setVisibility(View.VISIBLE);
        LinearLayout consult = myView.findViewById(R.id.forConsultAgain);
        consult.setVisibility(View.GONE);

        dialogBuilder.setView(myView);

        final AlertDialog dialog = dialogBuilder.create();

        if(!getActivity().isFinishing())
        {
            dialog.show();
        }

        try {
            JSONObject doctorRecord = new JSONObject(PreferenceUtils.getDoctorRecord(getContext()));

            designation = doctorRecord.getString("designation");


        } catch (JSONException e) {
            e.printStackTrace();
        }

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject newDesignation = new JSONObject();
                try {
                    // getSelectedItem is null when the spinner has no items, and put with null
                    // removes the key, so the body becomes {}.
                    newDesignation.put("designation",desig.getSelectedItem());
                    commonClass.apiIntegration("POST", my_profile.this.getContext(), "doctor/updateProfile", newDesignation.toString(), PreferenceUtils.getToken(my_profile.this.getActivity()),"updateProfile");
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                           }
        });

    }


    /**
     * Each getView call inflates a fresh row, ticked when specList holds its entry. The checked
     * state lives only in specList.
     */
    public class specializationAdapter extends BaseAdapter{

        String specialization[];
        specializationAdapter(String[] spec){
            this.specialization=spec;
        }

        @Override
        public int getCount() {
            return specialization.length;
        }

        @Override
        public Object getItem(int position) {
            return specialization[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is not reused, so every call costs an inflate, and no recycled row can
            // carry another entry's tick or listener.
            LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView=inflater.inflate(R.layout.specialization_check_box,null);
            final CheckBox checkBox=rowView.findViewById(R.id.checkBox);
            checkBox.setText((String)getItem(position));
            // Set before the listener, so a row scrolled back into view shows its tick and adds
            // no second copy.
            checkBox.setChecked(specList.contains(getItem(position)));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticking adds the entry and unticking removes its first occurrence from
                    // specList, so the list holds each ticked entry once, in ticking order.
                    if(checkBox.isChecked())
                    {
                        specList.add((String)getItem(position));
                    }
                    else {
                        specList.remove(getItem(position));
                    }
                }
            });

            return rowView;
        }
    }

    /**
     * Static so it can be called with any activity. It does nothing unless every profile view has
     * been inflated and not yet destroyed.
     */
    public static void updateProfile(final String data,Activity activity){
        // The update is posted to the activity's UI thread, so callers on any thread can use it; a
        // caller already on that thread has it run at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(dName != null && dPhone != null && dEmail != null && dDesignaton != null && dHospital != null && dQualification != null && pmdc_code != null){
                        // A missing key stops the updates at that field and leaves the later views
                        // as they were.
                        JSONObject doctorRecord = new JSONObject(data);

                        dName.setText(doctorRecord.getString("fullName"));
                        dPhone.setText(doctorRecord.getString("phoneNumber"));
                        dEmail.setText(doctorRecord.getString("email"));
                        dDesignaton.setText(doctorRecord.getString("designation"));
                        dHospital.setText(doctorRecord.getString("hospital"));
                        // Read as a string and stripped, so both a JSON array and a comma-joined
                        // string show as plain comma-separated text.
                        dQualification.setText(doctorRecord.getString("qualification").replaceAll("\\[|\\]|\"", ""));
                        pmdc_code.setText(doctorRecord.getString("pmdcNumber"));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        });

    }


}
