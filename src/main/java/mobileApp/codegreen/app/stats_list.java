/*
 * Lists past conversations. onCreateView sends a GET for "conversation/getPastConversation"
 * through commonClass.apiIntegration with the stored token and the tag "pastConversation", then
 * binds an empty statsListAdapter. updateList later reads the array stored under
 * "pastConversation" and rebinds it on the UI thread.
 */
package mobileApp.codegreen.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;

public class stats_list extends Fragment {

    public static ListView pastConversationList;
     static statsListAdapter previousChatAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.past_conversation,container, false);
        // The request is sent each time the view is created, before the list and adapter fields
        // are assigned below.
        commonClass.apiIntegration("GET",getContext(),"conversation/getPastConversation","", PreferenceUtils.getToken(getContext()),"pastConversation");
        pastConversationList = view.findViewById(R.id.stats_list);
        previousChatAdapter= new statsListAdapter(new JSONArray(),getActivity());
        pastConversationList.setAdapter(previousChatAdapter);
        return  view;
    }

    public static void updateList(final Activity activity){
        try {
            JSONArray value = new JSONArray(PreferenceUtils.get("pastConversation",activity));
            // Creates an adapter when none exists, so the data is kept even before the fragment's
            // view has been created.
            if( previousChatAdapter == null) {
                previousChatAdapter = new statsListAdapter(value, activity);
                previousChatAdapter.swapItems(value);
            }
            previousChatAdapter.swapItems(value);

            if(pastConversationList != null) {
                // Posted to the UI thread because it changes the ListView, whichever thread called
                // updateList.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pastConversationList.setAdapter(previousChatAdapter);
                        previousChatAdapter.notifyDataSetChanged();
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
