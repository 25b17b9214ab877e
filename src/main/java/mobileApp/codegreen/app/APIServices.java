/*
 * Runs one HTTP request per task off the UI thread and acts on the JSON reply according to a
 * screen tag. A constructor stores the method, URL, body or multipart entity, token and tag.
 * doInBackground shows a loading dialog for most tags and picks headers by tag. It then sends the
 * request and parses the reply. On a status containing OK or FAIL it saves values through
 * PreferenceUtils, starts activities, calls static methods of other screens, or starts a follow-up
 * request through commonClass.apiIntegration. Tags are matched with contains, so one tag can enter
 * several branches; onPostExecute only closes the dialog.
 */
package mobileApp.codegreen.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task's String parameters are never read and doInBackground always returns null, so
 * everything the task needs comes from the constructor and its results are side effects.
 */
public class APIServices extends AsyncTask<String, Void,String> {
    /**
     * Kept as a field so the finally block can disconnect it whatever path the request took.
     */
    HttpURLConnection httpConn;
    /**
     * Set only when a reply body is parsed; it stays null on an empty POST reply, which the
     * handling below checks.
     */
    JSONObject jsonObject;
    String myUrl;
    String method;
    Activity act;
    Context context;
    ProgressDialog progressDialog;
    /**
     * Used in two ways depending on the tag: as the JSON request body for most POSTs, or as the
     * token header for loadingScreeen, logout and getQueueNumber.
     */
    String myData;
    /**
     * Only read for uploadImage, where the value patient_chat_screen decides who receives the
     * uploaded file names.
     */
    String cls;
    /**
     * Selects the dialog, headers and reply handling; every test uses contains except the two
     * sendMessage tests in the POST reply, which use equals.
     */
    String screen;
    /**
     * Token sent in the token header for the tags listed in doInBackground's second header check.
     */
    String header;
    MultipartEntity multipartEntity;

    /**
     * context must be an Activity, since it is cast for runOnUiThread, isFinishing and finish; any
     * other Context makes the cast throw ClassCastException.
     */
    APIServices(String method, Context context, String myUrl, String myData, String header, String screen) {
        this.act = (Activity) context;
        this.method = method;
        this.myUrl = myUrl;
        this.myData = myData;
        this.context = context;
        this.header= header;
        this.screen= screen;
    }

    /**
     * Used for multipart uploads: the method is always POST and myData stays null, so the body
     * comes only from multipartEntity.
     */
    APIServices(Context context, String myUrl, MultipartEntity multipartEntity, String header, String screen,String cls) {
        this.act=(Activity) context;
        this.method="POST";
        this.myUrl = myUrl;
        this.multipartEntity = multipartEntity;
        this.context = context;
        this.header= header;
        this.screen= screen;
        this.cls= cls;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Polling and background screens run without a dialog. Because the dialog is created
            // in a posted UI runnable, progressDialog can still be null when a reply arrives,
            // which is why every dismiss checks for null, and why onPostExecute, which runs after
            // that runnable, dismisses it once more.
            if(!(screen.contains("getQueueNumber")|| screen.contains("typing")|| screen.contains("sendMessage")|| screen.contains("pastConversationPatient")|| screen.contains("pastConversation")|| screen.contains("logout")|| screen.contains("loadingScreeen")||screen.contains("pendingChats"))){
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.getWindow().setGravity(Gravity.CENTER);
                        progressDialog.setMessage("loading...");
                        if(! act.isFinishing()){
                            progressDialog.show();}
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);}});}
            URL myUrlObj = new URL(this.myUrl);
            URLConnection urlConn = myUrlObj.openConnection();
            if (!(urlConn instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP connection");}
            httpConn = (HttpURLConnection) urlConn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod(method);
            httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
            // These three tags carry their token in myData, not header. For example, after a
            // changePass success the logout request is started with the token as its fourth
            // argument and an empty string as its fifth.
            if (screen.contains("loadingScreeen") || screen.contains("logout")|| screen.contains("getQueueNumber")) {
                httpConn.setRequestProperty("token", myData);
            }
            // pastConversationPatient already contains pastConversation, and updateProfile is
            // contained in patientUpdateProfile, so some entries here overlap without changing the
            // result.
            if (screen.contains("canceleQueue") || screen.contains("getAllMyPatients")|| screen.contains("prescribe")|| screen.contains("reQueue")|| screen.contains("postSuggestion")|| screen.contains("sendMessage")|| screen.contains("reConsult")|| screen.contains("conversationStatus")|| screen.contains("patientUpdateProfile") || screen.contains("updateProfile")|| screen.contains("changePass")|| screen.contains("pastConversation")|| screen.contains("pastConversationPatient")||screen.contains("pendingChats")||screen.contains("openConversationFromDoctor")||screen.contains("closeConversation")||screen.contains("refferPatient")) {
                httpConn.setRequestProperty("token", this.header);
            }
            // Logout is sent without a Content-Type, as it carries no JSON body.
            if(!screen.contains("logout")) {
                httpConn.setRequestProperty("Content-Type", "application/json");}
            // A POST body needs doOutput; Android's own connection tolerates it unset, the JVM's
            // does not.
            httpConn.setDoOutput(method.equals("POST"));
            httpConn.connect();
            // Any method other than POST is read here without a body; a non-2xx status makes
            // getInputStream throw IOException, which lands in the connection-error catch.
            if(!method.equals("POST")) {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        urlConn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);}
                in.close();
                // The dialog is closed before parsing, so a reply that fails to parse still leaves
                // no dialog behind.
                if (progressDialog != null) {
                    progressDialog.dismiss();}
                String data = sb.toString();
                jsonObject = new JSONObject(data);
                // A reply without a status key throws JSONException and reaches the catch that
                // shows an unexpected-reply toast; a status without OK is otherwise ignored on
                // this path.
                if (jsonObject.get("status").toString().contains("OK")) {
                    if (screen.contains("pendingChats")) {
                        PreferenceUtils.save(jsonObject.getJSONArray("data").toString(), "patientInfoForDoctor", act);
                        patients_list.updateList(act);
                    }
                    // A tag of pastConversationPatient also matches this test, so for it both this
                    // branch and the next run, saving the same array twice and updating both
                    // lists.
                    if (screen.contains("pastConversation")) {
                        PreferenceUtils.save(jsonObject.getJSONArray("data").toString(), "pastConversation", act);
                        stats_list.updateList(act);
                    }
                    if (screen.contains("pastConversationPatient")) {
                        PreferenceUtils.save(jsonObject.getJSONArray("data").toString(), "pastConversation", act);
                        patient_home.updateList(act);
                    }
                    if (screen.contains("getSymptoms")){
                        PreferenceUtils.save(jsonObject.getJSONArray("data").toString(),"symptomsList",act);
                        Intent intent= new Intent(context,patient_sign_2.class);
                        act.startActivity(intent);
                    }
                    // The queue number is saved before the activity starts, so
                    // loading_conversation can read it from preferences when it opens.
                    if (screen.contains("getQueueNumber")){
                        Intent intent= new Intent(act,loading_conversation.class);
                        PreferenceUtils.save(jsonObject.getString("data"),"queueNumber",act);
                        act.startActivity(intent);      }}}
            else{
                // For loadingScreeen the POST sends no body; its token travels in the header set
                // above.
                if (!(screen.contains("loadingScreeen"))) {
                    OutputStreamWriter out = new OutputStreamWriter(httpConn.getOutputStream());
                    // Multipart uploads are sent through a separate HttpClient request
                    if (screen.contains("uploadImage")) {
                        CloseableHttpClient httpclient = HttpClients.createDefault();
                        final HttpPost httpPost = new HttpPost(myUrl);
                        final CloseableHttpResponse response;
                        try {
                            httpPost.setEntity(multipartEntity);
                            response = httpclient.execute(httpPost);
                            response.getEntity();
                            String responseString = EntityUtils.toString(response.getEntity());
                            JSONObject jObj = new JSONObject(responseString);
                            // Only the patient_chat_screen caller gets the returned file names;
                            // any other cls value still uploads but nothing is told of the result.
                            if(cls.equals("patient_chat_screen")){
                                patient_chat_screen.imageMessage(act,jObj.getJSONArray("filenames"));  }
                            if (progressDialog != null) {
                                progressDialog.dismiss();}} catch (UnsupportedEncodingException e) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();}
                            e.printStackTrace();} catch (IOException e) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();}
                            toastMessage(" Poor internet connection");
                            e.printStackTrace();} finally {
                            // Closing the client releases its connections and the response.
                            httpclient.close();}}
                    else{
                        // The JSON body is written as a single string and flushed before
                        // out.close, so it has been handed to the stream before the response is
                        // read below.
                        out.write(myData);
                        out.flush();}
                    out.close();}
                // An upload's reply was already read through HttpClient, so the URLConnection
                // reply is not read for it.
                if (!(screen.contains("uploadImage"))) {
                    BufferedReader in = new BufferedReader
                            (new InputStreamReader(httpConn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();
                    String data = sb.toString();
                    // An empty body leaves jsonObject null. All handling below is then skipped,
                    // and only the dialog is closed. An unparseable one goes to the JSONException
                    // catch below, which tells the user.
                    if (data != null && (!"".equals(data))) {
                        jsonObject = new JSONObject(data);
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (jsonObject != null) {
                        // Checked before the status test, so the send button is enabled again
                        // whether the message succeeded or failed.
                        if (screen.equals("sendMessage")) {
                            patient_chat_screen.sendButtonEnable(act);
                        }
                        // OK and FAIL are tested separately with contains; a status holding
                        // neither skips both blocks and the task ends with just the dialog closed.
                        if (jsonObject.get("status").toString().contains("OK")) {
                            if (screen.equals("sendMessage")) {
                                patient_chat_screen.visibilityAfterMessageSend(act);
                            }
                            if (screen.contains("signup")) {
                                Intent intent = new Intent(context, login.class);
                                context.startActivity(intent);
                            }
                            if (screen.contains("resetPassword")) {
                                Intent intent = new Intent(context, login.class);
                                context.startActivity(intent);
                            }
                            if (screen.contains("forgotResend")) {
                                toastMessage("We have sent you a verification code at your given phone number");
                            }
                            if (screen.contains("Signupresend")) {
                                toastMessage("We have sent you a verification code at your given phone number");
                            }
                            // Any tag containing login matches. The token is saved both in
                            // preferences and, with the rest of the data object as a string, as an
                            // intent extra for loadingScreen.
                            if (screen.contains("login")) {
                                Intent intent = new Intent(context, loadingScreen.class);
                                PreferenceUtils.SaveToken(jsonObject.getJSONObject("data").getString("token"), context);
                                intent.putExtra("token", jsonObject.get("data").toString());
                                context.startActivity(intent);
                            }
                            // After the doctor record is saved, a stored conversationIdForDoctor
                            // starts a status check tagged conversationStatus, whose reply decides
                            // between chat screen and portal; without one the doctor goes straight
                            // to doctorPortal.
                            if (screen.contains("loadingScreeen")) {
                                PreferenceUtils.saveDoctorRecord(jsonObject.getJSONObject("data").toString(), context);
                                if (PreferenceUtils.get("conversationIdForDoctor", context) != null) {
                                    JSONObject object = new JSONObject();
                                    object.put("conversationId", PreferenceUtils.get("conversationIdForDoctor", context));
                                    commonClass.apiIntegration("POST", context, "conversation/checkStatusOfConversation", object.toString(), PreferenceUtils.getToken(context), "conversationStatus");
                                } else {
                                    Intent intent = new Intent(context, doctorPortal.class);
                                    context.startActivity(intent);
                                }
                            }
                            // Token, doctor record and role are cleared, and then the whole
                            // default preferences file that PreferenceUtils writes. commit writes
                            // synchronously, so the data is gone before MainActivity starts.
                            // Finishing act drops it from the back stack.
                            if (screen.contains("logout")) {
                                PreferenceUtils.SaveToken(null, context);
                                PreferenceUtils.saveDoctorRecord(null, context);
                                PreferenceUtils.SaveIsDoctor(null, context);
                                PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
                                Intent intent = new Intent(context, MainActivity.class);
                                context.startActivity(intent);
                                act.finish();
                            }
                            // Success leads to a logout request, so the user has to sign in again
                            // with the new password.
                            if (screen.contains("changePass")) {
                                toastMessage("Your password is updated successfully, Please use your new password to login again!");
                                commonClass.apiIntegration("POST", act, "doctor/logout", PreferenceUtils.getToken(act), "", "logout");
                            }
                            // Saves the full data object, its patientInfo part, the conversation
                            // id and the patient token, then asks for the queue number. The reply
                            // to that request, tagged getQueueNumber, saves the number and opens
                            // loading_conversation.
                            if (screen.contains("pSignup") || screen.contains("reConsult")) {
                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                PreferenceUtils.save(dataObject.toString(), "patientInfo", act);
                                PreferenceUtils.save(dataObject.getJSONObject("patientInfo").toString(), "pInfo", act);
                                PreferenceUtils.save(dataObject.getString("conversationId"), "conversationId", context);
                                PreferenceUtils.SavePatientToken(dataObject.getString("token"), context);
                                commonClass.apiIntegration("GET", act, "patient/getMyQueueNumber?conversationId=" + dataObject.getString("conversationId"), dataObject.getString("token"), "", "getQueueNumber");
                            }
                            if (screen.contains("openConversationFromDoctor")) {
                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                // The single conversation object is wrapped in an array because
                                // chatList holds a JSON array of conversations.
                                JSONArray array = new JSONArray();
                                array.put(dataObject);
                                PreferenceUtils.save(array.toString(), "chatList", context);
                                Intent intent = new Intent(act, patient_chat_screen.class);
                                act.startActivity(intent);
                            }
                            // A closed conversation always refreshes the pending list. A patient
                            // also gets a queue number request using the conversationId from this
                            // request's own body, then the feedback screen.
                            if (screen.contains("closeConversation")) {
                                commonClass.apiIntegration("GET", act, "conversation/getAllPendingConversations", "", PreferenceUtils.getToken(act), "pendingChats");
                                if (PreferenceUtils.getIsDoctor(context).equals("false")) {
                                    JSONObject postDataObject = new JSONObject(myData);
                                    commonClass.apiIntegration("GET", context, "patient/getMyQueueNumber?conversationId=" + postDataObject.getString("conversationId"), PreferenceUtils.getPatientToken(context), "", "getQueueNumber");
                                    Intent intent = new Intent(context, feedback.class);
                                    act.startActivity(intent);
                                }
                            }
                            // patientUpdateProfile also contains updateProfile, so for a patient
                            // both this branch and the next run: the data is saved as a doctor
                            // record and as pInfo, and both profile screens are updated.
                            if (screen.contains("updateProfile")) {
                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                PreferenceUtils.saveDoctorRecord(dataObject.toString(), context);
                                my_profile.updateProfile(dataObject.toString(), act);
                            }
                            if (screen.contains("patientUpdateProfile")) {
                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                PreferenceUtils.save(dataObject.toString(), "pInfo", act);
                                patient_profile.updateProfile(dataObject.toString(), act);
                            }
                            if (screen.contains("conversationStatus")) {
                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                // A doctor goes to the chat with the saved messages when the
                                // status is OPEN and to the portal otherwise. A patient is sent to
                                // the queue, the chat or the end of the conversation.
                                if (PreferenceUtils.getIsDoctor(context).equals("true")) {
                                    if (dataObject.getString("status").equals("OPEN")) {
                                        PreferenceUtils.save(dataObject.getJSONObject("convData").getJSONObject("conversation").getJSONArray("messages").toString(), "chatList", context);
                                        Intent intent = new Intent(act, patient_chat_screen.class);
                                        act.startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(act, doctorPortal.class);
                                        act.startActivity(intent);
                                    }
                                } else {
                                    // The conversation id for the queue request comes from the
                                    // patientInfo saved at signup or reconsult, not from this
                                    // reply.
                                    if (dataObject.getString("status").equals("IN_QUEUE")) {
                                        JSONObject postDataObject = new JSONObject(PreferenceUtils.get("patientInfo", context));
                                        commonClass.apiIntegration("GET", act, "patient/getMyQueueNumber?conversationId=" + postDataObject.getString("conversationId"), PreferenceUtils.getPatientToken(context), "", "getQueueNumber");
                                    } else if (dataObject.getString("status").equals("OPEN")) {
                                        PreferenceUtils.save(dataObject.getJSONObject("convData").getJSONObject("doctor").getString("fullName"), "doctorNameforChat", context);
                                        PreferenceUtils.save(dataObject.getJSONObject("convData").getJSONObject("conversation").getJSONArray("messages").toString(), "chatList", context);
                                        Intent intent = new Intent(act, patient_chat_screen.class);
                                        act.startActivity(intent);
                                    } else {
                                        // Only the exact value true counts as a posted suggestion,
                                        // which goes to patientPortal; an absent key or any other
                                        // value leads to feedback. For example, status REFFERED
                                        // with no suggestionPosted opens feedback with isReferred
                                        // set and the refer letter URL saved.
                                        if (PreferenceUtils.get("suggestionPosted", context) != null) {
                                            if (PreferenceUtils.get("suggestionPosted", context).equals("true")) {
                                                Intent intent = new Intent(context, patientPortal.class);
                                                act.startActivity(intent);
                                            } else {
                                                Intent intent = new Intent(context, feedback.class);
                                                if (dataObject.getString("status").equals("REFFERED")) {
                                                    intent.putExtra("isReferred", "true");
                                                    PreferenceUtils.save(dataObject.getJSONObject("convData").getJSONObject("conversation").getString("referLetterUrl"), "referredLetter", context);
                                                }
                                                act.startActivity(intent);
                                            }
                                        } else {
                                            Intent intent = new Intent(context, feedback.class);
                                            if (dataObject.getString("status").equals("REFFERED")) {
                                                intent.putExtra("isReferred", "true");
                                                PreferenceUtils.save(dataObject.getJSONObject("convData").getJSONObject("conversation").getString("referLetterUrl"), "referredLetter", context);
                                            }
                                            act.startActivity(intent);
                                        }
                                    }
                                }}
                            if (screen.contains("refferPatient")) {
                                patient_chat_screen.closeDialog(act);}
                            // The reply's data string is sent on as a DOCTOR message to the
                            // conversation named in this request's own body. The inner catch keeps
                            // a JSON error here from reaching the outer catch and its
                            // unexpected-reply toast.
                            if (screen.contains("prescribe")) {
                                patient_chat_screen.closeDialog(act);
                                JSONObject postDataObject = new JSONObject(myData);
                               try {
                                    JSONObject message = new JSONObject();
                                    JSONObject body = new JSONObject();
                                    message.put("sender", "DOCTOR");
                                    message.put("message", jsonObject.getString("data"));
                                    message.put("imageUrl", "");
                                    message.put("voiceNoteUrl", "");
                                    body.put("conversationId", postDataObject.getString("conversationId"));
                                    body.put("message", message);
                                    commonClass.apiIntegration("POST",context, "conversation/sendMessage", body.toString(), PreferenceUtils.getToken(context), "sendMessage");}
                                catch (JSONException e){
                                   e.printStackTrace();}}
                            // suggestionPosted is set only for patients; the conversationStatus
                            // branch reads it to decide between patientPortal and feedback.
                            if (screen.contains("postSuggestion")) {
                                if (PreferenceUtils.getIsDoctor(act).equals("false")) {
                                    PreferenceUtils.save("true", "suggestionPosted", act);
                                    Intent intent = new Intent(context, patientPortal.class);
                                    act.startActivity(intent); } }
                            if (screen.contains("getAllMyPatients")) {
                                PreferenceUtils.save(jsonObject.getJSONArray("data").toString(), "myAllpaytients", context);
                            }
                            // Clearing conversationId drops the patient's link to the cancelled
                            // queue before returning to the portal.
                            if (screen.contains("canceleQueue")) {
                                PreferenceUtils.save(null, "conversationId", context);
                                Intent intent = new Intent(context, patientPortal.class);
                                act.startActivity(intent);
                            }}
                        // The server message is shown for every failing tag except loadingScreeen,
                        // which sends the user back to login without a toast.
                        if (jsonObject.get("status").toString().contains("FAIL")) {
                            if (!screen.contains("loadingScreeen")) {
                                toastMessage(jsonObject.get("message").toString());}
                            if (screen.contains("loadingScreeen")) {
                                Intent intent = new Intent(context, login.class);
                                context.startActivity(intent);
                            }
                            // A failed status check or close sends the user back to the portal of
                            // their role instead of leaving them on the current screen.
                            if (screen.contains("conversationStatus") || screen.contains("closeConversation")) {
                                if (PreferenceUtils.getIsDoctor(context).equals("true")) {
                                    Intent intent = new Intent(act, doctorPortal.class);
                                    act.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(act, patientPortal.class);
                                    act.startActivity(intent);
                                } }
                            if (progressDialog != null) {
                                progressDialog.dismiss();}}}}}
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (progressDialog != null) {
                progressDialog.dismiss();}toastMessage("MalformedURLException");
        } catch (IOException e) {
            // Covers failed connections, non-2xx replies and read errors. The chat send button is
            // enabled here for every tag, so a failed message can be sent again.
            e.printStackTrace();
            if (progressDialog != null) {
                progressDialog.dismiss();}toastMessage(" Poor internet connection");
            patient_chat_screen.sendButtonEnable(act);
            if (progressDialog != null) {
                progressDialog.dismiss(); }}
        catch (JSONException e) {
            // Reached when a reply is not valid JSON or lacks a key read above; work done before
            // the failing key, such as saved preferences, is kept.
            patient_chat_screen.sendButtonEnable(act);
            toastMessage("Unexpected reply from the server");
            e.printStackTrace();}
        finally {
            // Releases the connection on every path, the upload's unused one too.
            if (httpConn != null) {
                httpConn.disconnect();}}
        return null; }

    /**
     * Runs on the UI thread after the dialog's posted runnable, so a reply that came first does
     * not leave the non-cancelable dialog on screen.
     */
    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();}
    }

    /**
     * Posts to the UI thread because it is called from doInBackground, where a Toast cannot be
     * shown directly.
     */
    public void toastMessage(final String message) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();} });
    }

    /**
     * Static pass-through that hands a new message array to patient_chat_screen without needing a
     * task instance.
     */
    public static void newMessage (JSONArray array){
        patient_chat_screen.chatListUpdated(array);
    }}
