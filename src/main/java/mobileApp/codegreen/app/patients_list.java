/*
 * Shows patients in an AnimatedExpandableList and keeps at most one group open, by collapsing the
 * previous group whenever another expands. The list view and adapter are static, so updateList,
 * called with any Activity, can refill them from the JSON array stored under
 * "patientInfoForDoctor" and rebind on the UI thread. onCreateView always creates a fresh adapter
 * over an empty array.
 */
package mobileApp.codegreen.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;

public class patients_list extends Fragment {

    /**
     * Static, so it outlives the fragment's view; updateList creates one if onCreateView has not
     * yet run.
     */
    static patientListAdapter patientListAdapter;
    public static AnimatedExpandableList patientList;
    private int shortAnimationDuration;
    JSONArray patientNames = new JSONArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.patients_list,container, false);
        patientList = view.findViewById(R.id.patientList);
        patientList.setFocusableInTouchMode(true);
        patientList.requestFocus();
        // Retrieve and cache the system's default "short" animation time.
        shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        patientList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            // Group opened by the last click, or -1 when none is open; each listener instance
            // keeps its own value.
            int previousGroup = -1;

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Example: clicking group 2 while group 0 is open expands 2, collapses 0 and sets
                // previousGroup to 2; clicking 2 again collapses it and resets the value to -1.
                if (patientList.isGroupExpanded(groupPosition)) {
                    patientList.collapseGroupWithAnimation(groupPosition);
                    previousGroup = -1;
                } else {
                    patientList.expandGroupWithAnimation(groupPosition);
                    if (previousGroup != -1) {
                        patientList.collapseGroupWithAnimation(previousGroup);
                    }
                    previousGroup = groupPosition;
                }
                // Returning true marks the click as handled, so ExpandableListView does not also
                // run its own expand or collapse.
                return true;
            }
        });
        patientListAdapter= new patientListAdapter(patientNames,getActivity());
        patientList.setAdapter(patientListAdapter);
        return  view;
    }

    public static void updateList(final Activity activity){
        try {
            // If parsing fails, the adapter and list stay as they were.
            JSONArray value = new JSONArray(PreferenceUtils.get("patientInfoForDoctor",activity));
            if( patientListAdapter == null) {
                patientListAdapter = new patientListAdapter(value, activity);
                patientListAdapter.swapItems(value);
            }
                patientListAdapter.swapItems(value);

            // Without a view the data waits in the adapter, and a later onCreateView replaces that
            // adapter with a new empty one.
            if(patientList != null) {
                // Posted through runOnUiThread so the view is touched on the UI thread, whichever
                // thread calls updateList.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        patientList.setAdapter(patientListAdapter);
                        patientListAdapter.notifyDataSetChanged();
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
