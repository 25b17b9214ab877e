/*
 * Shows the signed-in patient's profile from the JSON stored under "pInfo" by PreferenceUtils, and
 * lets the user change five of its fields. onCreateView inflates the layout, binds the static
 * TextViews, fills them from the stored JSON and points each edit button at editAttribute.
 * editAttribute opens a dialog and, on save, POSTs only the changed field to
 * "patient/updateProfile" through commonClass.apiIntegration with the tag "patientUpdateProfile".
 * The static updateProfile writes given profile JSON into the same static views on the UI thread.
 * Those views are shared by every instance, and onDestroyView nulls them only when they belong to
 * the view being destroyed.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class patient_profile extends Fragment {
    /**
     * Argument keys used by newInstance to store the two strings and by onCreate to read them back
     * into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Checked for null in onButtonPressed and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Working copies that the save handler in editAttribute fills from the stored profile before
     * it overwrites the one field being edited.
     */
    String name,phone,maritalStatus,address,pastMad;
    public patient_profile() {}

    /**
     * These views are static so the static updateProfile can reach them. Each onCreateView
     * overwrites them, so they always point at the most recently inflated layout, and
     * onDestroyView clears them while they are its own.
     */
    static TextView pName,pPhone,pDOB,pPastMedHis,pEmergencyNum,pGender,pMeriStatus,pEmail,pAddress;
    ArrayList<String> specList = new ArrayList<String>();

    /**
     * Puts both strings in the fragment's arguments Bundle, which the framework keeps when it
     * recreates the fragment, so onCreate can still read them.
     */
    public static patient_profile newInstance(String param1, String param2) {
        patient_profile fragment = new patient_profile();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was built with the no-argument constructor
        // rather than newInstance, and then both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_patient_profile, container, false);

        // These assignments replace the static views, so whichever instance ran onCreateView last
        // owns them.
        pName = rootView.findViewById(R.id.patientName);
        pPhone = rootView.findViewById(R.id.patientPhone);
        pEmail = rootView.findViewById(R.id.patientEmail);
        pAddress = rootView.findViewById(R.id.patientAddress);
        pPastMedHis = rootView.findViewById(R.id.patientPastMedicalHistory);
        pEmergencyNum = rootView.findViewById(R.id.emergenctCntactnumber);
        pGender = rootView.findViewById(R.id.patientGender);
        pMeriStatus = rootView.findViewById(R.id.patientMaritalstatus);
        pDOB = rootView.findViewById(R.id.patientDOB);


        ImageButton nameEdit = rootView.findViewById(R.id.nameEdit);
        ImageButton phoneEdit = rootView.findViewById(R.id.phoneEdit);
        ImageButton pasHisEdit = rootView.findViewById(R.id.pasHisEdit);
        ImageButton meritEdit = rootView.findViewById(R.id.meritEdit);
        ImageButton addressEdit = rootView.findViewById(R.id.addressEdit);

        try {
            // getString throws JSONException on a missing key, so fields set before the missing
            // one keep their new text and later ones stay blank. If "pInfo" is not valid JSON,
            // none of them is set.
            JSONObject pDetails = new JSONObject(PreferenceUtils.get("pInfo",getContext()));
            pName.setText(pDetails.getString("fullName"));
            pPhone.setText(pDetails.getString("phoneNumber"));
            pEmail.setText(pDetails.getString("email"));
            pAddress.setText(pDetails.getString("address"));
            pPastMedHis.setText(pDetails.getString("pastMedicalHistory"));
            pEmergencyNum.setText(pDetails.getString("emergencyContactNo"));
            pGender.setText(pDetails.getString("gender"));
            pMeriStatus.setText(pDetails.getString("maritalStatus"));
            pDOB.setText(pDetails.getString("dob"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        nameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button passes a tag that editAttribute's save handler matches to a JSON
                // key, along with the view's current text to prefill the dialog.
                editAttribute("name","Enter your name",pName.getText().toString());
            }
        });

        phoneEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAttribute("phone","Enter your phone number",pPhone.getText().toString());
            }
        });

        meritEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAttribute("maritalStatus","Enter your marital status",pMeriStatus.getText().toString());
            }
        });

        addressEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAttribute("address","Enter your address",pAddress.getText().toString());
            }
        });

        pasHisEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "pHis" is the tag editAttribute maps to "pastMedicalHistory", so both places
                // must change together.
                editAttribute("pHis","Enter your Past Madical History",pPastMedHis.getText().toString());
            }
        });

        return rootView;
    }

    /**
     * Forwards the Uri only when a listener is set, and does nothing otherwise.
     */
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
        // Compares identities so that only the instance whose layout the static views point at
        // clears them. A view inflated later by another instance is left alone. getView() is still
        // set here because this runs before super.onDestroyView().
        if (pName == getView().findViewById(R.id.patientName)) {
            pName = pPhone = pDOB = pPastMedHis = pEmergencyNum = pGender = pMeriStatus = pEmail = pAddress = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Builds the edit dialog from edit_modal, shows hint as its label and prefills the input with
     * currentValue. whatEdit picks which JSON key the save sends.
     */
    public void editAttribute(String whatEdit,String hint,String currentValue){
        AlertDialog.Builder editModal = new AlertDialog.Builder(getContext());
        View dialogView = getLayoutInflater().inflate(R.layout.edit_modal, null);

        TextView tv = dialogView.findViewById(R.id.textView22);
        final EditText newValue = dialogView.findViewById(R.id.newValue);
        final Button saveEdit = dialogView.findViewById(R.id.save);
        Button cancelEdit = dialogView.findViewById(R.id.cancel);

        tv.setText(hint);

        //setting current values in moddal
        newValue.setText(currentValue);

        editModal.setView(dialogView);
        final AlertDialog dialog = editModal.create();
        // The dialog is shown only while the activity is not finishing; otherwise it is built but
        // never shown.
        if(!getActivity().isFinishing()){
            dialog.show();
        }

        cancelEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        saveEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean check=true;
                // An empty value shows an error on the input and leaves the dialog open without
                // sending anything. A value of only spaces still passes.
                if(newValue.getText().toString().equals("")){
                    newValue.setError("Required field");
                    check=false;
                }

                if(check==true){
                    JSONObject body = new JSONObject() ;
                    try {
                        // The stored profile is read again on every save. If any of the five keys
                        // is missing, JSONException skips the request and the dismiss, and the
                        // dialog stays open.
                        JSONObject pDetails = new JSONObject(PreferenceUtils.get("pInfo",getContext()));
                        name=pDetails.getString("fullName");
                        phone=pDetails.getString("phoneNumber");
                        maritalStatus=pDetails.getString("maritalStatus");
                        address=pDetails.getString("address");
                        pastMad=pDetails.getString("pastMedicalHistory");

                        // Only the edited field goes into body, so the request carries a single
                        // key. For example, "phone" with "5550100" sends
                        // {"phoneNumber":"5550100"}. An unmatched tag sends an empty object.
                        if("name".equals(whatEdit)){
                            name=newValue.getText().toString();
                            body.put("fullName",name);
                        }
                        else if("phone".equals(whatEdit)){
                            phone=newValue.getText().toString();
                            body.put("phoneNumber",phone);
                        }
                        else if("maritalStatus".equals(whatEdit)){
                            maritalStatus=newValue.getText().toString();
                            body.put("maritalStatus",maritalStatus);
                        }
                        else if("pHis".equals(whatEdit)){
                            pastMad=newValue.getText().toString();
                            body.put("pastMedicalHistory",pastMad);
                        }
                        else if("address".equals(whatEdit)){
                            address=newValue.getText().toString();
                            body.put("address",address);
                        }

                        // The dialog closes as soon as this call returns. This method never
                        // touches the profile views, so new text appears only when updateProfile
                        // is called with fresh data.
                        commonClass.apiIntegration("POST",getContext(),"patient/updateProfile",body.toString(), PreferenceUtils.getPatientToken(getActivity()),"patientUpdateProfile");
                        dialog.dismiss();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // Updates the profile views with the given profile data
    public static void updateProfile(final String data, Activity activity){
        // Views may only be changed on the UI thread, so the work is posted through the given
        // activity; the caller can be on any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The views are null until onCreateView has run and after the view is
                    // destroyed; then the call does nothing.
                    if(pName == null|| pPhone == null || pMeriStatus == null || pAddress == null){
                        return;
                    }else {
                        // Only five views are refreshed; email, emergency number, gender and DOB
                        // keep their text. A missing key stops at that field, so the ones before
                        // it are updated and the rest are not.
                        JSONObject obj = new JSONObject(data);
                        pName.setText(obj.getString("fullName"));
                        pPhone.setText(obj.getString("phoneNumber"));
                        pMeriStatus.setText(obj.getString("maritalStatus"));
                        pAddress.setText(obj.getString("address"));
                        pPastMedHis.setText(obj.getString("pastMedicalHistory"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
