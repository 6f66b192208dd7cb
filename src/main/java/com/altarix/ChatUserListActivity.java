/*
 * Lists the users the current session can chat with and opens a conversation with the one tapped.
 * getUsers clears the list, shows the progress bar and starts GetUsersAsyncTask, which posts the
 * session id to getChatUsers.phtml from a background thread. A JSON array response replaces
 * jsonUsers, and rScreenLoad is posted to the handler to build one card per user. A failed request
 * or unparsable body posts rLoadFailed instead. Tapping a card starts ChatMessagesActivity with
 * that user's JSON as the "user" extra.
 */
package com.altarix;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.altarix.cards.CardChatNoUsers;
import com.altarix.cards.CardChatUser;
import com.melretix.R;

import cz.msebera.android.httpclient.Header;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter;
import it.gmariotti.cardslib.library.recyclerview.view.CardRecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatUserListActivity extends AppCompatActivity {
    ProgressBar progressBar = null;
    CardRecyclerView listView = null;
    /**
     * Request code passed when ChatMessagesActivity is started from a card.
     */
    private static final int ACTION_EDIT = 1;
    /**
     * Holds the most recently started task, and getUsers replaces it on each call.
     */
    private GetUsersAsyncTask getUsersAsyncTask;

    /**
     * Bound to the thread that constructs the activity, so runnables posted from the background
     * task run there and may touch views.
     */
    Handler handler = new Handler();

    /**
     * Written by the task's callback on the background thread and read by rScreenLoad after the
     * post hands control to the handler's thread. It starts empty, so a load before any response
     * shows the no-users card.
     */
    private JSONArray jsonUsers = new JSONArray();

    final Runnable rScreenLoad = new Runnable() {
        public void run() {
            try {

                // This is the only place the progress bar is hidden. A failed or unparsable
                // request reaches it through rLoadFailed.
                progressBar.setVisibility(View.GONE);

                ArrayList<Card> cards = new ArrayList<Card>();
                // An empty array, whether from the server or the initial value, gives a single
                // CardChatNoUsers card instead of user cards.
                if (jsonUsers.length() != 0) {
                    for (int i = 0; i < jsonUsers.length(); i++) {
                        JSONObject user = jsonUsers.getJSONObject(i);
                        // shows contents of array in listview
                        CardChatUser cardUser = new CardChatUser(ChatUserListActivity.this);
                        cardUser.setUser(user);
                        // The card id is the user's "id" string. A user object without "id"
                        // throws, and the catch below abandons the whole rebuild, so no new
                        // adapter is set.
                        cardUser.setId(user.getString("id"));
                        cardUser.setOnClickListener(new Card.OnCardClickListener() {
                            @Override
                            public void onClick(Card card, View view) {
                                Log.v("card.onClickListener", "" + card.getId());

                                Intent i = new Intent(ChatUserListActivity.this, ChatMessagesActivity.class);
                                // Passes the user object as JSON text; ChatMessagesActivity parses
                                // it back and reads its "id" and "name".
                                i.putExtra("user", ((CardChatUser)card).getUser().
                                        toString());
                                startActivityForResult(i, ACTION_EDIT);
                            }
                        });

                        cards.add(cardUser);
                    }
                } else {
                    cards.add(new CardChatNoUsers(ChatUserListActivity.this));
                }

                // A new adapter replaces the previous one on every load.
                CardArrayRecyclerViewAdapter mCardArrayAdapter = new CardArrayRecyclerViewAdapter(ChatUserListActivity.this, cards);

                // Looked up afresh into a local that shadows the field; both refer to
                // R.id.assetList.
                CardRecyclerView listView = findViewById(R.id.assetList);
                listView.setLayoutManager(new LinearLayoutManager(ChatUserListActivity.this));
                if (listView != null) {
                    listView.setAdapter(mCardArrayAdapter);
                }
            } catch (Exception e) {
                Log.v("mainmenu", "error calculating sendlog items: " + e.getMessage());
            } finally {
            }
        }
    };

    /** Ends a failed fetch: the list as it was (the sync card when empty) and an error message. */
    final Runnable rLoadFailed = new Runnable() {
        public void run() {
            // Called directly because this already runs on the handler's thread. It rebuilds from
            // whatever jsonUsers still holds.
            rScreenLoad.run();
            Toast.makeText(ChatUserListActivity.this, "Unable to retrieve chat users", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_user_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Chat");


        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView = findViewById(R.id.assetList);
        progressBar = findViewById(R.id.pbProgressAction);

        getUsers();

    }

    public void getUsers() {
        // Clears the old cards before the progress bar is shown; new ones appear when rScreenLoad
        // or rLoadFailed runs.
        listView.removeAllViews();

        progressBar.setVisibility(View.VISIBLE);

        // A fresh task each time because an AsyncTask instance can be executed only once. The
        // string argument is not read by doInBackground.
        getUsersAsyncTask = new GetUsersAsyncTask(ChatUserListActivity.this);
        getUsersAsyncTask.execute("");
    }

    private void showUsers() {
    }


    private class GetUsersAsyncTask extends AsyncTask<String, Integer, Double> {
        private Context mContext;

        public GetUsersAsyncTask(Context context) {
            this.mContext = context;
        }

        protected void onCancelled(String s) {
        }

        @Override
        protected Double doInBackground(String... params) {
            try {
                String serverurl = AltaRix.httpComms.getServerAddr();

                // SyncHttpClient performs the request on this background thread and calls the
                // handler's callbacks there, so doInBackground returns only after onSuccess or
                // onFailure has run.
                AsyncHttpClient client = new SyncHttpClient();

                Log.v("ONLINE", "getting " + serverurl);
                RequestParams rParam = new RequestParams();
                // The only parameter is the session cookie from AltaRix.httpComms, sent as SESSID.
                rParam.put("SESSID", AltaRix.httpComms.getCookie());

                client.post(serverurl + "/getChatUsers.phtml", rParam, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // called before request is started
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // called when response HTTP status is "200 OK"
                        try {
                            Log.v("getChatUsers RESPONSE", new String(response));

                            // Replaces the whole list. A body that is not a JSON array throws, so
                            // the failure is posted instead.
                            jsonUsers = new JSONArray(new String(response));
                            handler.post(rScreenLoad);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.post(rLoadFailed);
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
                        // Posted so that the toast and the list rebuild run on the handler's
                        // thread rather than on this background thread.
                        handler.post(rLoadFailed);
                    }
                });
            } catch (Exception e) {
                // An exception from building or sending the request is only printed. Neither
                // runnable is posted, so the progress bar stays as getUsers left it.
                e.printStackTrace();
            }

            // The result is always null and onPostExecute does nothing, since all UI work goes
            // through the handler.
            return null;
        }

        @Override
        protected void onPostExecute(Double result) {

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
    }
}
