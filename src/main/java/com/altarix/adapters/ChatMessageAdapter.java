/*
 * Binds chat messages to a RecyclerView, giving messages sent by userID the local layout and all
 * others the remote layout. getItemViewType picks the type from the sender's UID,
 * onCreateViewHolder inflates the matching layout, and ViewHolder keeps the message and time
 * TextViews that onBindViewHolder fills from the message at that position. The adapter reads the
 * list it was given, so the caller must notify it after changing that list.
 */
package com.altarix.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarix.Chat.Message;
import com.melretix.R;

import java.util.ArrayList;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ViewHolder> {
    Context context;
    String userID;
    ArrayList<Message> messages;
    LayoutInflater mInflater;
    /**
     * SELF only has to differ from 0, the type given to every other message.
     */
    private int SELF = 786;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewMessage;
        public TextView textViewTime;
        public ViewHolder(View itemView) {
            super(itemView);

            textViewMessage = itemView.findViewById(R.id.textViewMessage);
            textViewTime = itemView.findViewById(R.id.textViewTime);
        }
    }

    // Pass in the message list into the constructor
    public ChatMessageAdapter(@NonNull Context context, @NonNull ArrayList<Message> objects, String userID) {
        this.context = context;
        messages = objects;
        mInflater = LayoutInflater.from(context);
        this.userID = userID;
    }

    @Override
    public int getItemViewType(int position) {
        // Messages from userID get SELF; every other message gets 0, which inflates the remote layout.
        return (messages.get(position).getFromUID().equals(userID) ? SELF : 0);
    }

    @Override
    public ChatMessageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with the parent's context and left unattached, since RecyclerView
        // attaches them itself.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View messageView = (viewType == SELF ?
                inflater.inflate(R.layout.chat_message_local, parent, false) :
                inflater.inflate(R.layout.chat_message_remote, parent, false));

        // Return a new holder instance
        return new ViewHolder(messageView);
    }

    @Override
    public void onBindViewHolder(ChatMessageAdapter.ViewHolder holder, int position) {
        // Get the data model based on position
        Message msg = messages.get(position);

        holder.textViewMessage.setText(msg.getMessage());

        // The time line joins sender name and datetime, so a name of "Depot" and a datetime of
        // "10:30" give "Depot, 10:30".
        holder.textViewTime.setText(msg.getFromName() + ", " + msg.getDatetime());
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

}
