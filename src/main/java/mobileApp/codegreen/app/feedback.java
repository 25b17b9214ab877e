/*
 * Collects a patient's suggestion and posts it to patient/suggestion through commonClass, with the
 * conversation id and patient id read from the stored patientInfo JSON. A stored suggestionPosted
 * of "true" sends the user straight to patientPortal. The isReferred extra chooses between the
 * close panel and a referral panel whose link downloads the stored referral letter. On Android 6
 * and later, download asks for storage permissions before handing the file to DownloadManager;
 * back presses only show a reminder toast.
 */
package mobileApp.codegreen.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class feedback extends AppCompatActivity {
String conversationId;
EditText suggestion;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        suggestion = findViewById(R.id.suggestion);
        final Button submit = findViewById(R.id.submit);
        TextView downloadLetter = findViewById(R.id.download);
        LinearLayout closePanel = findViewById(R.id.fromClose);
        LinearLayout referralPanel = findViewById(R.id.fromRecommend);
        // This activity is not finished after starting patientPortal, so it stays below it on the
        // back stack.
        if(PreferenceUtils.get("suggestionPosted", this)!=null) {
            if (PreferenceUtils.get("suggestionPosted", this).equals("true")) {
                Intent portal = new Intent(feedback.this, patientPortal.class);
                startActivity(portal);
            }
        }
        // An isReferred extra other than "true" matches neither branch, leaving both panels as the
        // layout sets them.
        if(getIntent().getStringExtra("isReferred")!=null) {
            if (getIntent().getStringExtra("isReferred").equals("true")){

                closePanel.setVisibility(View.GONE);
                referralPanel.setVisibility(View.VISIBLE);
            }
        }
        else{
            closePanel.setVisibility(View.VISIBLE);
            referralPanel.setVisibility(View.GONE);
        }
        downloadLetter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no stored letter URL the tap does nothing.
                if(PreferenceUtils.get("referredLetter",feedback.this)!=null) {
                    download(PreferenceUtils.get("referredLetter",feedback.this), "referral-letter.pdf");
                }
            }
        });
    }

    /**
     * Never calls super, so back cannot leave this screen; it only repeats the reminder.
     */
    @Override
    public void onBackPressed() {
        error();
    }
    public void error() {
        Toast.makeText(this, "Please give your feedback!", Toast.LENGTH_LONG).show();
    }
    public void submit(View v) {
        String suggestion1 = suggestion.getText().toString();
            // toString never returns null, so only empty input counts, and it is dropped without
            // any message.
            if (suggestion1 != null && !"".equals(suggestion1)) {
            try {
                // The stored patientInfo string must hold conversationId and a nested patientInfo
                // with _id; if either is missing the JSONException below stops the post.
                JSONObject jsonResult = new JSONObject(PreferenceUtils.get("patientInfo", this));
                JSONObject post = new JSONObject();
                post.put("suggestion", suggestion1);
                post.put("conversationId", jsonResult.getString("conversationId"));
                post.put("patientId", jsonResult.getJSONObject("patientInfo").getString("_id"));

                // The patient token goes in the slot that doctor_sign_up fills with the phone
                // number, and the call is tagged postSuggestion.
                commonClass.apiIntegration("POST", this, "patient/suggestion", post.toString(), PreferenceUtils.getPatientToken(this), "postSuggestion");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Passed to requestPermissions in download and handled as its case below.
     */
    private static final int REQUEST = 112;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Case 100 has no break, so its result also runs through the REQUEST case; a granted
        // REQUEST does not start the download, so the letter link must be tapped again.
        switch (requestCode) {
            case 100:
                if(grantResults.length <= 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED && grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission is denied.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            case REQUEST :
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }else{
                    Toast.makeText(this, "The app was not allowed to read your store.", Toast.LENGTH_LONG).show();
                }
                break;
        }

    }
    /**
     * Before Android 6 storage permissions are granted at install, so the download starts at once;
     * from 6 on it starts only if both are already held, otherwise the system dialog is shown.
     */
    public void download(String url, String file){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
           if (!hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST );
           } else {
               startDownload(url, file);
            }
        } else {
            startDownload(url, file);
        }
    }

    /**
     * Returns false at the first permission not granted; it returns true below Android 6 or when
     * context or permissions is null, since the loop is then skipped.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
        /**
         * Queues the URL with DownloadManager, which fetches it outside the app into the public
         * Downloads folder under the name file. It uses Wi-Fi or mobile data but not roaming,
         * notifies when done, and the enqueue id is not kept.
         */
        public void startDownload(String url, String file) {
            Toast.makeText(this, "Downloading", Toast.LENGTH_LONG).show();
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri Download_Uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
        request.setTitle(file);
        request.setDescription("Downloading");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(false);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle(file);
        request.setDescription("Downloading");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadManager.enqueue(request);
    }
    }
