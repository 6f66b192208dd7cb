/*
 * Displays and sends the chat conversation between the current user and one partner. onCreate
 * reads the partner from the "user" extra as JSON text and uses its "id" and "name". It builds
 * tagMap from custom fields stored in the "CFG" preferences, wires the send button and posts
 * rScreenLoad. rScreenLoad reloads the conversation through Chat and rebuilds the adapter. A
 * broadcast with the action from R.string.broadcast_chat, received only between onResume and
 * onPause, posts it again. Sending stores the message through Chat, passes its JSON to
 * submitMessage and appends it to the shown list without a reload.
 */
package com.altarix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.altarix.Chat.Chat;
import com.altarix.Chat.Message;
import com.altarix.adapters.ChatMessageAdapter;
import com.melretix.R;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessagesActivity extends AppCompatActivity {
    ProgressBar progressBar = null;
    RecyclerView listView = null;
    /**
     * Created during field initialisation, so it is bound to the thread that constructs the
     * activity. Everything posted here, from onCreate, the receiver or the task's callback, runs
     * on that thread and may touch views.
     */
    Handler handler = new Handler();

    /**
     * Created only in rScreenLoad, while scrollToBottom and the send button call into it, so both
     * rely on rScreenLoad having run first.
     */
    RecyclerView.Adapter mMessageAdapter;

    private Intent intent;

    JSONArray jsonMessages = new JSONArray();
    /**
     * Stays null if the "user" extra is not valid JSON, and rScreenLoad then throws on it and only
     * logs the error.
     */
    JSONObject jsonUserTo = null;

    /**
     * The list handed to the adapter in rScreenLoad; the send button appends to it before
     * notifying the adapter.
     */
    ArrayList<Message> alMessages = new ArrayList<Message>();

    /**
     * Rebuilds the shown list from the locally stored conversation. Any exception is caught and
     * logged after the progress bar is hidden, which leaves the previous adapter in place.
     */
    final Runnable rScreenLoad = new Runnable() {
        public void run() {
            try {

                progressBar.setVisibility(View.GONE);
                // Replaces the view found in onCreate with the message list view, and
                // scrollToBottom uses this field from then on.
                listView = findViewById(R.id.reyclerview_message_list);

                listView.removeAllViews();

                Chat chat = new Chat();
                // Loads the conversation between the current user, taken from tagMap, and the
                // partner's id. A missing "#User.ID#" entry passes null.
                alMessages = chat.getMessages(tagMap.get("#User.ID#"), (String) jsonUserTo.get("id"));

                if (alMessages.size() != 0) {
                    for (int i = 0, len = alMessages.size(); i < len; i++) {
                    }
                }

                // A new adapter on every reload, built around the freshly loaded list and the
                // current user id.
                mMessageAdapter = new ChatMessageAdapter(ChatMessagesActivity.this, alMessages, tagMap.get("#User.ID#"));

                listView.setLayoutManager(new LinearLayoutManager(ChatMessagesActivity.this));
                if (listView != null) {
                    listView.setAdapter(mMessageAdapter);
                }

                if (mMessageAdapter.getItemCount() > 1) {
                    listView.getLayoutManager().smoothScrollToPosition(listView,
                            null, mMessageAdapter.getItemCount() - 1);
                }

            } catch (Exception e) {
                Log.v("mainmenu", "error calculating sendlog items: " + e.getMessage());
            } finally {
            }
        }
    };


    /**
     * Ignores the broadcast's contents: any matching broadcast just queues a full reload on the
     * handler's thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // Post the UI updating code to our Handler
            handler.post(rScreenLoad);
        }
    };

    /**
     * Maps custom-field names to values. Only "#User.ID#", the current user's id, is read here.
     */
    HashMap<String, String> tagMap = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_messages);

        Toolbar toolbar = findViewById(R.id.toolbar);

        intent = getIntent();
        try {

            // The extra is the JSON text of one user object, as the user list puts it. Bad JSON is
            // printed and leaves jsonUserTo null and the title unset.
            jsonUserTo = new JSONObject(getIntent().getStringExtra("user"));

            toolbar.setTitle(jsonUserTo.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        listView = findViewById(R.id.assetList);
        progressBar = findViewById(R.id.pbProgressAction);


        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Custom fields are stored as a serialized ArrayList of String arrays. When the key is
        // absent, the default is a serialized empty list, so deserializing yields an empty list.
        // An IOException also falls back to an empty list.
        SharedPreferences sp = this.getSharedPreferences("CFG", MODE_PRIVATE);
        ArrayList<String[]> alCustomFields;
        try {
            alCustomFields = (ArrayList<String[]>) ObjectSerializer.deserialize(sp.getString("USER_CUSTOMFIELDS", ObjectSerializer.serialize(new ArrayList<String[]>())));
        } catch (IOException e) {
            alCustomFields = new ArrayList<String[]>();
        }

        // Each array is a name/value pair: element 0 becomes the key and element 1 the value. A
        // later duplicate name overwrites the earlier one, and an array shorter than two throws.
        for (int i = 0, len = alCustomFields.size(); i < len; i++) {

            String[] sa = alCustomFields.get(i);

            tagMap.put(sa[0], sa[1]);
        }

        Button sendButton = findViewById(R.id.button_chatbox_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = findViewById(R.id.edittext_chatbox);
                // Whitespace-only input counts as empty, so a toast is shown and nothing is stored
                // or sent.
                if (editText.getText().toString().trim().equals("")) {
                    Toast.makeText(ChatMessagesActivity.this, "Enter some text", Toast.LENGTH_LONG).show();
                } else {
                    String strDatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                    Message message = new Message();
                    // The id is seconds since the epoch cast to int: 1234567 ms gives 1234. Two
                    // messages sent within the same second therefore share it, while the random
                    // UUID below still differs.
                    message.setMsgID((int)(System.currentTimeMillis() / 1000));
                    message.setDatetime(strDatetime);
                    message.setFromName("Me");
                    message.setFromUID(tagMap.get("#User.ID#"));
                    message.setMessage(editText.getText().toString().trim());
                    message.setUUID(UUID.randomUUID().toString());

                    // Both partner fields come from jsonUserTo. A JSONException here skips
                    // storing, sending and displaying the message, and the box keeps its text
                    // because it is cleared only later.
                    try {
                        message.setToName((String) jsonUserTo.get("name"));
                        message.setToUID((String) jsonUserTo.get("id"));

                        Chat chat = new Chat();
                        // Saved through Chat before the box is cleared and the message is sent and
                        // shown.
                        chat.addMessage(message);
                        editText.setText("");
                        submitMessage(message.toJSON());
                        // Appended to the list the adapter was given rather than reloading, then
                        // the adapter is told its data changed.
                        alMessages.add(message);
                        mMessageAdapter.notifyDataSetChanged();

                        scrollToBottom();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        // Posted rather than run directly, so the first load happens after onCreate has returned.
        handler.post(rScreenLoad);

    }

    private void scrollToBottom() {
        // Scrolls only with two or more items: with 5 messages it scrolls smoothly to position 4,
        // and with 0 or 1 it does nothing.
        if (mMessageAdapter.getItemCount() > 1){
            listView.getLayoutManager().smoothScrollToPosition(listView,
                    null, mMessageAdapter.getItemCount() - 1);
        }
    }

    /**
     * Hands the message JSON to the shared AltaRix.httpComms, using its boundary and session
     * cookie.
     */
    private void submitMessage(JSONObject msg) {
        AltaRix.httpComms.addRequest(new HttpReq("submitChatMessage.phtml", msg, "ChatMessage", true, null, AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie(), null));
    }

    /**
     * Posts the session id to getChatMessages.phtml and, on a 200 response, parses the body into
     * jsonMessages and posts rScreenLoad. SyncHttpClient runs the request on the calling thread,
     * so the callbacks run inside doInBackground.
     */
    private class GetMessageAsyncTask extends AsyncTask<String, Integer, Double> {
        private Context mContext;

        public GetMessageAsyncTask(Context context) {
            this.mContext = context;
        }

        protected void onCancelled(String s) {
        }

        @Override
        protected Double doInBackground(String... params) {
            try {
                String serverurl = AltaRix.httpComms.getServerAddr();

                AsyncHttpClient client = new SyncHttpClient();

                Log.v("ONLINE", "getting " + serverurl);
                RequestParams rParam = new RequestParams();
                rParam.put("SESSID", AltaRix.httpComms.getCookie());

                client.post(serverurl + "/getChatMessages.phtml", rParam, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // called before request is started
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // called when response HTTP status is "200 OK"
                        try {
                            Log.v("getChatUsers RESPONSE", new String(response));

                            // A body that is not a JSON array throws here, so rScreenLoad is not
                            // posted and jsonMessages keeps its old value.
                            jsonMessages = new JSONArray(new String(response));
                            handler.post(rScreenLoad);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                        }
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                        Log.v("ONLINE", "Unable to retrieve tasks and forms ");
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The Double result is always null, and onPostExecute ignores it.
            return null;
        }

        @Override
        protected void onPostExecute(Double result) {

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
    }

    @Override
    protected void onResume() {
        // Registered here and unregistered in onPause, so each register is paired with one
        // unregister and reloads from broadcasts happen only while the activity is in the
        // foreground.
        IntentFilter i = new IntentFilter();
        i.addAction(getResources().getString(R.string.broadcast_chat));
        registerReceiver(receiver, i);
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }
}
