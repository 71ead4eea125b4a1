/*
 * Runs one XMPP conversation with the peer taken from the sticky ChatStarted event: it shows
 * stored history, sends messages, stores both directions in SQLite and mirrors the peer's chat
 * state in the toolbar subtitle. onCreate reads the peer and local identity; onActivityCreated
 * wires the send button, queues message 1 so the handler builds the list, and calls initData to
 * open the Smack chat, which is repeated on a ServerConnected event if the connection isn't ready.
 * Incoming messages arrive as MessageReceived bus events, while typing notifications come through
 * MessageListenerImpl; both switch to the UI thread before touching views.
 */
package com.qualatix.hellowchat.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFloatSmall;
import com.qualatix.hellowchat.R;
import com.qualatix.hellowchat.adapter.AwesomeAdapter;
import com.qualatix.hellowchat.db.MySQLiteHelper;
import com.qualatix.hellowchat.events.ChatStarted;
import com.qualatix.hellowchat.events.MessageReceived;
import com.qualatix.hellowchat.events.ServerConnected;
import com.qualatix.hellowchat.util.SLog;
import com.qualatix.hellowchat.util.TinyDB;
import com.qualatix.hellowchat.util.XmppTool;

import de.greenrobot.event.EventBus;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;
import org.jivesoftware.smackx.ChatStateManager;

public class FragmentChatView extends Fragment implements ChatManagerListener, ChatStateListener {

    AwesomeAdapter adapter;
    private boolean mBounded;
    private ChatManager chatManager;
    private MessageListener msgListener;
    private Chat chat;
    private EditText replyContent;
    private XMPPConnection con;
    private ButtonFloatSmall send;
    /**
     * Bare JID of the peer, from the ChatStarted user; used as the chat target and as the key for
     * history and unread counts.
     */
    private String userId = "";
    private String username = "";
    /**
     * Avatar URIs for own (from) and peer (to) bubbles, handed to AwesomeAdapter.
     */
    private String from_img, to_img;

    MySQLiteHelper db;

    private ListView listview;
    /**
     * Local account id read from the TinyDB key userid; sender of outgoing and recipient of
     * incoming stored messages.
     */
    private String myUserId = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat, null);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The onEvent methods below receive events only after this registration.
        EventBus.getDefault().register(this);
        setHasOptionsMenu(true);


        // Resizing the window for the keyboard is what lets the height check in initData detect
        // when the keyboard is open.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The next line throws NullPointerException unless a ChatStarted was posted sticky first,
        // as ChatListFragment does on a row click.
        ChatStarted ch = EventBus.getDefault().getStickyEvent(ChatStarted.class);

        userId = ch.getUser().getJid();
        to_img = ch.getUser().getAvatar();
        username = ch.getUser().getName();


        TinyDB tdb = new TinyDB(getActivity());
        // Records this peer as the open chat until onDetach or ChatListFragment resets the key to -1.
        tdb.putString("CHAT_ID", userId);
        myUserId = tdb.getString("userid");
        // Own avatar comes from the stored User record parsed by XmppTool.
        from_img = XmppTool.parseUserObject(tdb.getString("User")).getAvatar();


    }

    /**
     * EventBus calls onEvent on the posting thread, which is why every view change here is wrapped
     * in runOnUiThread.
     */
    public void onEvent(MessageReceived event) {

        SLog.e("LOG", "RECEIVED EVENT");

        // Only chat-type messages with a body are handled; e.g. a bodiless chat-state notification
        // falls through untouched.
        final org.jivesoftware.smack.packet.Message msg = event.getMsg();
        // If user gets a new message
        if (msg.getBody() != null && msg.getType().equals(org.jivesoftware.smack.packet.Message.Type.chat)) {

            final org.jivesoftware.smack.packet.Message message = msg;

            if (msg.getBody() == null)
                return;

            // parseBareAddress drops the resource, so alice@host/phone becomes alice@host and can
            // match userId; messages from anyone else only raise a toast with the full sender
            // address.
            if (!StringUtils.parseBareAddress(msg.getFrom()).equals(userId)) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), String.valueOf(message.getFrom()) + " Said: " + message.getBody(), Toast.LENGTH_SHORT).show();

                    }
                });
            }

            else {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Stored with the current local time and with false as the last argument,
                    // where the send path passes true.
                    com.qualatix.hellowchat.model.Message msg = new com.qualatix.hellowchat.model.Message(StringUtils.parseBareAddress(message.getFrom()),
                            myUserId, String.valueOf(System.currentTimeMillis()), "1",
                            message.getType().toString(), message.getBody(), false);

                    // db and adapter are set by initViews, so this relies on handler message 1
                    // having been processed.
                    db.addMessage(msg);


                    adapter.add(msg);
                    adapter.notifyDataSetChanged();
                    // Scrolling to getCount(), one past the last index, brings the newest row into
                    // view.
                    listview.smoothScrollToPosition(adapter.getCount());

                    // An incoming message from the peer shows them as online; already on the UI
                    // thread here, so this runs immediately.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MaterialNavigationDrawer) getActivity()).getToolbar().setSubtitle("online");
                        }
                    });

                }
            });

            }
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        replyContent = (EditText) getView().findViewById(R.id.replyContent);
        send = (ButtonFloatSmall) getView().findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Sending happens first; if it throws XMPPException nothing is stored or
                    // displayed and a toast reports the failure.
                    chat.sendMessage(replyContent.getText().toString());
                    // Outgoing rows use an empty type string and true as the last argument, unlike
                    // received ones.
                    com.qualatix.hellowchat.model.Message msg = new com.qualatix.hellowchat.model.Message(StringUtils.parseBareAddress(myUserId),
                            userId, String.valueOf(System.currentTimeMillis()), "1", "",
                            replyContent.getText().toString(), true);

                    db.addMessage(msg);
                    adapter.add(msg);
                    adapter.notifyDataSetChanged();
                    // The input is cleared only after the text has been both sent and stored.
                    replyContent.setText("");
                    listview.smoothScrollToPosition(adapter.getCount());

                    // Tells the peer typing has stopped once the message is out.
                    ChatStateManager.getInstance(con).setCurrentState(ChatState.inactive, chat);

                } catch (XMPPException e) {
                    SLog.e(tag, Log.getStackTraceString(e));
                    Toast.makeText(getActivity(), "Failed to send ", Toast.LENGTH_SHORT).show();
                }
            }
        });

        try {
            // sendEmptyMessage only queues message 1, so initViews runs after onActivityCreated
            // returns, which is after initData.
            handler.sendEmptyMessage(1);
            initData();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.d("XMPP CHAT", "NOT CONNECTED YET!");
        }


    }


    @Override
    public void onResume() {
        super.onResume();


    }

    /**
     * Called on the posting thread; an event with isConnected false is ignored.
     */
    public void onEvent(ServerConnected event) {
        if (event.isConnected) {
            handler.sendEmptyMessage(1);
            initData();
        }
    }


    /**
     * Takes the connection from the XmppTool singleton, creates the chat with MessageListenerImpl
     * to receive the peer's messages and chat-state notifications, then announces available
     * presence.
     */
    private void initData() {
        con = XmppTool.getInstance().getCon();
        chatManager = con.getChatManager();

        MessageListener messageListener = new MessageListenerImpl();


        chat = chatManager.createChat(userId, messageListener);


        Presence presence = new Presence(Presence.Type.available);
        con.sendPacket(presence);


        replyContent.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // count is how many characters were just inserted, so a single keystroke
                    // (count 1) never sends composing, while an insertion of four or more does.
                    if(count > 3 && con.isConnected())
                    ChatStateManager.getInstance(con).setCurrentState(ChatState.composing, chat);
                } catch (XMPPException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after onTextChanged on every edit, so each change ends with the inactive
                // state being set.
                try {
                    if(con.isConnected())
                    ChatStateManager.getInstance(con).setCurrentState(ChatState.inactive, chat);
                } catch (XMPPException e) {
                    e.printStackTrace();
                }
            }

        });


        //Set up keyboard listeners
        final View activityRootView = getView().findViewById(R.id.root_chat_view);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // With ADJUST_RESIZE the chat view shrinks when the keyboard opens; e.g. a
                // 1920-pixel root and a 1100-pixel view give 820, above the 100-pixel threshold,
                // so composing is sent.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > 100) {

                    try {
                        if(con.isConnected())
                        ChatStateManager.getInstance(con).setCurrentState(ChatState.composing, chat);
                    } catch (XMPPException e) {
                        e.printStackTrace();
                    }


                } else {


                    try {
                        ChatStateManager.getInstance(con).setCurrentState(ChatState.inactive, chat);
                    } catch (XMPPException e) {
                        e.printStackTrace();
                    }

                }
            }
        });


    }

    /**
     * Smack callback for this chat: it reads the chat-state extension from each message and
     * forwards state changes, both ending in setCurrentStatus.
     */
    public class MessageListenerImpl implements MessageListener, ChatStateListener {

        @Override
        public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {
            PacketExtension packetExtension = message.getExtension("http://jabber.org/protocol/chatstates");
            if (packetExtension != null) {
                ChatState instance = null;
                try {
                    // The extension's element name, e.g. composing, is mapped to the ChatState
                    // constant; an unknown name throws, the exception is swallowed and the
                    // subtitle stays as it was.
                    instance = ChatState.valueOf(packetExtension.getElementName());
                    setCurrentStatus(instance);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void stateChanged(Chat chat, ChatState chatState) {
            setCurrentStatus(chatState);
        }

    }


    /**
     * Maps composing to typing..., active to online, and every other state, including null, to
     * offline; callers may be on a Smack thread, hence runOnUiThread.
     */
    public void setCurrentStatus(final ChatState chatState) {
        if (ChatState.composing.equals(chatState)) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MaterialNavigationDrawer) getActivity()).getToolbar().setSubtitle("typing...");
                }
            });


        } else if (ChatState.active.equals(chatState)) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MaterialNavigationDrawer) getActivity()).getToolbar().setSubtitle("online");
                }
            });


        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MaterialNavigationDrawer) getActivity()).getToolbar().setSubtitle("offline");
                        }
                    });
                }
            });


        }

    }


    /**
     * Sets up the message list when it receives message 1.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Created with the no-argument constructor while the fragment is constructed, so it is
            // bound to that thread's Looper and runs initViews there; codes other than 1 are
            // ignored.
            switch (msg.what) {
                case 1:
                    initViews();
                    break;
            }
        }

    };

    private void initViews() {
        // Creates the database helper that onEvent, the send button and onDetach rely on.
        db = new MySQLiteHelper(getActivity());

        // reset unread
        db.resetCount(userId);


        listview = (ListView) getView().findViewById(R.id.listview);


        // History between the peer and the local user; an empty result gets a fresh ArrayList, so
        // the adapter always has a list for later adds.
        List<com.qualatix.hellowchat.model.Message> msgs = db.getChatHistory(userId, myUserId);
        if (msgs.size() > 0) {
            adapter = new AwesomeAdapter(getActivity(), msgs, from_img, to_img);
        } else {
            adapter = new AwesomeAdapter(getActivity(), new ArrayList<com.qualatix.hellowchat.model.Message>(), from_img, to_img);
        }
        listview.setAdapter(adapter);

    }


    public void send(View view) {

    }


    private String tag = "FragmentChatView";


    @Override
    public void chatCreated(Chat chat, boolean arg1) {
        SLog.i(tag, "chatCreated");

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
        menu.add(0, 0, 0, "Remove Friend");
        menu.add(0, 1, 0, "Logout");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // Removes the peer from the current connection's roster; the boolean result only
                // picks which toast is shown.
                boolean result = XmppTool.getInstance().removeUser(con.getRoster(), userId);
                if (result) {
                    Toast.makeText(getActivity(), "Remove Friend success", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Remove Friend failure", Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                TinyDB tdb = new TinyDB(getActivity());
                // Logout only clears the is_logged flag in TinyDB; nothing else is changed here.
                tdb.putBoolean("is_logged", false);


                break;

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void processMessage(Chat chat, final org.jivesoftware.smack.packet.Message msg) {

    }

    @Override
    public void stateChanged(Chat chat, ChatState chatState) {
        SLog.toast(getActivity(), chatState.toString());
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the unread count again so messages stored while this chat was open are not
        // reported as unread, then blanks the peer-status subtitle. The chat stops taking events
        // and is no longer the open chat, so PresenceService stores the peer's messages again.
        db.resetCount(userId);
        EventBus.getDefault().unregister(this);
        new TinyDB(getActivity()).putString("CHAT_ID", "-1");

        ((MaterialNavigationDrawer) getActivity()).getToolbar().setSubtitle("");
    }


}
