/*
 * Sends the app's requests to a chat web service and routes the replies into app state. Each
 * public method builds a JSON body (user key, device key and call-specific fields, with model
 * objects embedded through Gson), wraps it in a Volley POST with a retry policy, and adds it to
 * AppController's shared request queue under a tag. Replies mostly go to an AsyncTask that decodes
 * them with Gson and calls a matching AppController method or raises a PubSubBus event.
 * Server-reported Error fields and transport failures both go to AppController.requestError. Frame
 * fetches share AppController.frameRequestSet to avoid sending duplicate requests.
 */
package com.galviren.comicchat.ServiceClients;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galviren.comicchat.Model.ChatAttachment;
import com.galviren.comicchat.Model.ChatService.AvatarAttachment;
import com.galviren.comicchat.Model.ChatService.AvatarResponse;
import com.galviren.comicchat.Model.ChatService.ChatAvatar;
import com.galviren.comicchat.Model.ChatService.ChatContact;
import com.galviren.comicchat.Model.ChatService.ChatDevice;
import com.galviren.comicchat.Model.ChatService.ChatMessage;
import com.galviren.comicchat.Model.ChatService.ChatParticipant;
import com.galviren.comicchat.Model.ChatService.ChatPreferences;
import com.galviren.comicchat.Model.ChatService.ChatResponse;
import com.galviren.comicchat.Model.ChatService.ChatUser;
import com.galviren.comicchat.Model.ChatService.Conversation;
import com.galviren.comicchat.Model.ChatService.ConversationResponse;
import com.galviren.comicchat.Model.ChatService.DeviceUpdateResponse;
import com.galviren.comicchat.Model.ChatService.FileObject;
import com.galviren.comicchat.Model.ChatService.FindFriendResponse;
import com.galviren.comicchat.Model.ChatService.FrameResponse;
import com.galviren.comicchat.Model.ChatService.InviteResponse;
import com.galviren.comicchat.Model.ChatService.NewConversationResponse;
import com.galviren.comicchat.Model.ChatService.NewMessageResponse;
import com.galviren.comicchat.Model.ChatService.NewUserResponse;
import com.galviren.comicchat.Model.DataProvider;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state. Every method returns before the server answers, so a caller learns
 * the outcome only through an AppController callback or a PubSubBus event, and one instance can
 * serve any number of calls.
 */
public class ChatClient {

    /**
     * Initial socket timeout for each JSON request, 15 000 ms. The three retry policies below all
     * start from this value and grow it after each failed attempt.
     */
    private final int TIMEOUT_MILLISECOND=15000;
    /**
     * JSON key names shared by most endpoints of the main service. Methods that write the literal
     * strings "userKey", "deviceKey" or "conversationId" send the same keys. uploadAttachment and
     * downloadAttachment write capitalized keys instead and do not use these constants.
     */
    private final String
        uId="userKey",
        dId="deviceKey",
        cId="conversationId";
    /**
     * The service roots are instance field initializers, so Config.getServerAddress() is read
     * once, when this ChatClient is constructed, and the instance keeps that address. Each method
     * appends its own path: "/User/Create" gives the server address followed by
     * "/comicchat.svc/User/Create".
     */
    private final String baseUri=Config.getServerAddress() + "/comicchat.svc";
    /**
     * Root for the attachment service. Only uploadAttachment and downloadAttachment build their
     * URIs from it.
     */
    private final String attachUri=Config.getServerAddress() + "/a/attach.svc";
    /**
     * Root for the share service. Only requestShare builds its URI from it.
     */
    private final String shareUri=Config.getServerAddress() + "/share/share.svc";
    /**
     * DefaultRetryPolicy takes a timeout, a retry count and a multiplier. With a multiplier of 1,
     * Volley doubles the timeout after each failed attempt. defaultPolicy therefore allows two
     * attempts (15 s, then 30 s) and noRetry a single 15 s attempt. framePolicy allows six
     * attempts at 15, 30, 60, 120, 240 and 480 s, which is 945 s in the worst case.
     */
    private final RetryPolicy defaultPolicy=new DefaultRetryPolicy(TIMEOUT_MILLISECOND,1,1f),
                noRetry=new DefaultRetryPolicy(TIMEOUT_MILLISECOND,0,1f),
                framePolicy=new DefaultRetryPolicy(TIMEOUT_MILLISECOND,5,1f);


    /**
     * Empty, because everything the client needs is set by the field initializers above.
     */
    public ChatClient()
    {

    }

    /**
     * Downloads the image at ca.IconUri and re-encodes it as PNG bytes into ca.ImageData. It then
     * stores ca through AppState.setAvatar and raises AVATARS_UPDATED with ca as the payload. The
     * ChatAvatar passed in is mutated in place on a background thread. Unlike the JSON calls, this
     * request gets no explicit retry policy, so Volley's default applies.
     */
    public void getAvatarImage(final ChatAvatar ca)
    {
        String requestTag="get_avatar_image";

        try {
            // The width and height limits of 0 passed further down tell Volley to decode the
            // bitmap at full size, without scaling.
            ImageRequest imageRequest = new ImageRequest(
                    ca.IconUri,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            // Compressing a full-size bitmap can take a while, so it runs in an
                            // AsyncTask rather than in the listener on the main thread.
                            new AsyncTask<Bitmap, Void, Void>() {
                                @Override
                                protected Void doInBackground(Bitmap... params) {
                                    ByteArrayOutputStream streamBitmap = new ByteArrayOutputStream();
                                    // PNG is lossless, so Bitmap.compress ignores the quality
                                    // value of 100. The stored bytes are a fresh PNG encoding of
                                    // the decoded bitmap, not the bytes the server sent.
                                    params[0].compress(Bitmap.CompressFormat.PNG, 100, streamBitmap);

                                    ca.ImageData = streamBitmap.toByteArray();
                                    try {
                                        // Closing a ByteArrayOutputStream has no effect; the try
                                        // only satisfies the IOException that close declares.
                                        streamBitmap.close();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    // The avatar is stored before the event is raised, so handlers
                                    // of AVATARS_UPDATED can already read the new image from
                                    // AppState.
                                    AppState.setAvatar(ca);
                                    PubSubBus.RaiseEvent(ChatEvent.AVATARS_UPDATED,ca);
                                    return null;
                                }
                            }.execute(response);
                        }
                    },0,0,null,new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures are only reported. ca keeps whatever ImageData it had before, and
                    // no AVATARS_UPDATED event is raised.
                    AppController.getInstance().requestError(error,"get_avatar_image");
                }
            });

            AppController.getInstance().addToRequestQueue(imageRequest,requestTag);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Registers an account for cu.Email from this device and region. The outcome reaches the app
     * in one of two ways: AppController.initializeUser receives the decoded NewUserResponse
     * together with the original cu, or AUTH_COMPLETED is raised with false after a server error
     * or a transport failure. If building the body throws, the catch below raises neither.
     */
    public void createUser(final ChatUser cu,String regionId,final ChatDevice device,DataProvider dataProvider)
    {
        String uri_create_user = "/User/Create",
        uri= baseUri + uri_create_user,
        requestTag="create_user_request";

        try {

            JSONObject jo=new JSONObject();
            jo.put("emailAddress",cu.Email);
            // The device is serialized with a plain Gson, so all of its non-transient fields are
            // sent. The JSON is then re-parsed into a JSONObject so that it nests as an object
            // instead of as an escaped string.
            jo.put("device",new JSONObject(new Gson().toJson(device)));
            jo.put("region",regionId);

            // When there is no provider, the "provider" key is left out of the body entirely.
            if(dataProvider!=null)
            {
                // This Gson writes only DataProvider fields marked with @Expose. Fields without
                // the annotation are never sent.
                Gson gson=new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                jo.put("provider",new JSONObject(gson.toJson(dataProvider)));
            }

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    // Volley calls its listeners on the main thread. The AsyncTask moves Gson
                    // decoding and the AppController work onto a background thread.
                    // AsyncTask.execute runs tasks one at a time on a shared serial executor, so
                    // replies are handled in the order their tasks were started.
                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {

                            AppController ac=AppController.getInstance();
                            // The server can answer with an HTTP success status and still fill
                            // Error. That is why every reply is decoded first and checked before
                            // its data is used.
                            NewUserResponse userResponse=new Gson().fromJson(params[0].toString(),NewUserResponse.class);

                            // A server-reported Error is reported like a network failure and also
                            // ends authentication with false, so screens waiting on AUTH_COMPLETED
                            // are released either way.
                            if(userResponse.Error!=null)
                            {
                                ac.requestError(userResponse.Error,"create_user_request");
                                PubSubBus.RaiseEvent(ChatEvent.AUTH_COMPLETED,false);
                            }
                            else
                                ac.initializeUser(userResponse,cu);

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    // Reached on a timeout after both attempts, on a missing connection or on an
                    // HTTP error status. The Toast can be shown directly because this listener
                    // runs on the main thread.
                    AppController.getInstance().requestError(volleyError,"create_user_request");
                    PubSubBus.RaiseEvent(ChatEvent.AUTH_COMPLETED,false);
                    Toast.makeText(AppController.getInstance().getApplicationContext(),"Unable to reach server",Toast.LENGTH_SHORT).show();
                }
            });

            // With defaultPolicy, a slow server gets a 15 s first attempt and a 30 s second
            // attempt before this request fails.
            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void addProvider(final ChatUser cu,ChatDevice device,DataProvider dataProvider)
    {
        String uri_provider_add ="/Provider/Create",
        uri= baseUri + uri_provider_add,
        requestTag="addProvider";

        try {

            JSONObject jo=new JSONObject();
            // UUID values are stored in the JSONObject as objects and written in their hyphenated
            // toString form when the body is serialized.
            jo.put(uId,cu.UID);
            jo.put(dId,device.UID);

            Gson gson=new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            jo.put("provider",new JSONObject(gson.toJson(dataProvider)));

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {

                            // Only the Error field of the reply is read. Success is judged solely
                            // by its absence.
                            ChatResponse userResponse=new Gson().fromJson(params[0].toString(),ChatResponse.class);

                            if(userResponse.Error!=null)
                            {
                                AppController.getInstance().requestError(userResponse.Error,"addProvider");
                            }
                            else
                            {
                                // cu is stored in AppState only after the server accepts the
                                // provider, and then USER_UPDATED is raised with no payload, from
                                // a task queued behind the write so that handlers see it.
                                AppState.updateUser(cu);
                                new AsyncTask<Void,Void,Void>(){
                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        PubSubBus.RaiseEvent(ChatEvent.USER_UPDATED,null);
                                        return null;
                                    }
                                }.execute();
                            }

                            return null;
                        }
                    }.execute(response);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AppController.getInstance().requestError(volleyError,"addProvider");
                    // The Toast tells the user the server was unreachable. A server-side Error
                    // answer shows no Toast.
                    Toast.makeText(AppController.getInstance().getApplicationContext(),"Unable to reach server",Toast.LENGTH_SHORT).show();
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the server whether this device has been verified for cu. A null user or device returns
     * at once, with no request and no event. A reply without Error calls
     * AppController.verifyDevice, and nothing else in the reply is read here.
     */
    public void checkVerificationState(ChatUser cu,ChatDevice device)
    {
        if(cu==null || device==null)
            return;

        String uri_device_state = "/Device/Status",
        uri= baseUri + uri_device_state,
        requestTag="device_verify_check";

        try {

            JSONObject jo=new JSONObject();
            jo.put(uId,cu.UID);
            jo.put(dId,device.UID);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {

                            AppController ac=AppController.getInstance();
                            // The reply is decoded only for its Error field, so a ChatResponse is
                            // enough here.
                            ChatResponse chatResponse=new Gson().fromJson(params[0].toString(),ChatResponse.class);

                            if(chatResponse.Error!=null)
                                ac.requestError(chatResponse.Error,"device_verify_check");
                            else
                                ac.verifyDevice();

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AppController.getInstance().requestError(volleyError,"device_verify_check");
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the user's contacts to the server and passes the resulting FindFriendResponse,
     * together with the caller's event, to AppController.updateContacts. The event argument is how
     * the caller picks what follows the sync. The user is identified by userId alone rather than
     * by a ChatUser.
     */
    public void userSearch(final ArrayList<ChatContact> chatContactsList,final UUID userId,ChatDevice device,final ChatEvent event)
    {
        String uri_user_search = "/User/Search",
        uri= baseUri + uri_user_search,
        requestTag="user_search";

        try {
            JSONObject jo=new JSONObject();

            jo.put(uId,userId);
            jo.put(dId,device.UID);
            // The device's VerificationId is sent as "verificationToken". Only the two user-search
            // calls include it.
            jo.put("verificationToken",device.VerificationId);

            JSONArray ja=new JSONArray();

            // Each contact is serialized through Gson and placed at its own index, so the array
            // keeps the order and length of chatContactsList. An empty list sends an empty array.
            for(int i=0;i<chatContactsList.size();i++)
            {
                ja.put(i,new JSONObject(new Gson().toJson(chatContactsList.get(i))));
            }

            jo.put("friends",ja);
            // The flag is true only when event is CONTACTS_UPDATED; every other event sends false.
            // A null event throws a NullPointerException here, which ends in the catch below.
            jo.put("includeConversationContacts",event.equals(ChatEvent.CONTACTS_UPDATED));

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();

                            // Decoding runs off the main thread, so a large contact list does not
                            // stall the UI while Gson builds the response objects.
                            FindFriendResponse ffr=new Gson().fromJson(params[0].toString(),FindFriendResponse.class);

                            if(ffr.Error!=null)
                                ac.requestError(ffr.Error,"user_search");
                            else
                                ac.updateContacts(ffr,event);

                            return null;
                        }
                    }.execute(joResponse);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    AppController.getInstance().requestError(volleyError,"user_search");
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            // No request was queued, so this event is the only signal that the sync has ended. It
            // carries no payload.
            PubSubBus.RaiseEvent(ChatEvent.CONTACTS_SYNC_COMPLETED,null);
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same body and reply handling as userSearch, but sends to the /v2 path under its own
     * tag. That tag is also the one passed to requestError.
     */
    public void userSearchV2(final ArrayList<ChatContact> chatContactsList,final UUID userId,ChatDevice device,final ChatEvent event)
    {
        String uri_user_search = "/v2/User/Search",
        uri= baseUri + uri_user_search,
        requestTag="v2_user_search";

        try {

            JSONObject jo=new JSONObject();

            jo.put(uId,userId);
            jo.put(dId,device.UID);
            jo.put("verificationToken",device.VerificationId);

            JSONArray ja=new JSONArray();

            for(int i=0;i<chatContactsList.size();i++)
            {
                ja.put(i,new JSONObject(new Gson().toJson(chatContactsList.get(i))));
            }

            jo.put("friends",ja);
            jo.put("includeConversationContacts",event.equals(ChatEvent.CONTACTS_UPDATED));

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();

                            FindFriendResponse ffr=new Gson().fromJson(params[0].toString(),FindFriendResponse.class);

                            // requestTag is a local variable captured by the anonymous classes, so
                            // it has to stay effectively final. Reassigning it anywhere in this
                            // method would stop the code from compiling.
                            if(ffr.Error!=null)
                                ac.requestError(ffr.Error,requestTag);
                            else
                                ac.updateContacts(ffr,event);

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AppController.getInstance().requestError(volleyError,requestTag);
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            PubSubBus.RaiseEvent(ChatEvent.CONTACTS_SYNC_COMPLETED,null);
            ex.printStackTrace();
        }
    }

    /**
     * Looks up one user by friendKey. The FindFriendResponse goes to updateContacts with
     * USER_UPDATED as the event, so a single-user reply takes the same path as a full contact
     * sync. Unlike the search calls, there is no CONTACTS_SYNC_COMPLETED fallback if building the
     * body fails.
     */
    public void getUserDetails(ChatUser user,ChatDevice device,UUID friendKey)
    {
        String uri_user_detail = "/User/Detail",
        uri= baseUri + uri_user_detail,
        requestTag="get_user_details";

        try {

            JSONObject jo=new JSONObject();

            jo.put(uId,user.UID);
            jo.put(dId,device.UID);
            // The friend's key is sent under "friendKey". The caller's own identity travels
            // separately in the user and device keys.
            jo.put("friendKey",friendKey);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();

                            FindFriendResponse ffr=new Gson().fromJson(params[0].toString(),FindFriendResponse.class);

                            if(ffr.Error!=null)
                                ac.requestError(ffr.Error,requestTag);
                            else
                                ac.updateContacts(ffr,ChatEvent.USER_UPDATED);

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AppController.getInstance().requestError(volleyError,requestTag);
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a conversation on the server with its participants, its topic and a first message
     * cm. On success, the same Conversation object receives the server's id and a local timestamp
     * before AppController.createConversation stores it. Until then it carries no server id.
     */
    public void newConversation(final Conversation conversation, ChatUser cu, ChatDevice device, ChatMessage cm)
    {
        Gson gson=new Gson();

        String uri_create_conversation = "/Conversation/Create",
        uri= baseUri + uri_create_conversation,
        requestTag="create_conversation";

        try {

            JSONObject jo=new JSONObject();
            jo.put(uId,cu.UID);
            jo.put(dId,device.UID);

            JSONArray ja=new JSONArray();

            // Null participants are skipped, but the index i still advances, and
            // JSONArray.put(int, value) pads any gap with null. So participants [A, null, B] are
            // sent as [A, null, B], while [A, B, null] are sent as [A, B]. Only each participant's
            // userKey is sent.
            for(int i=0;i<conversation.Participants.size();i++)
            {
                ChatParticipant cp= conversation.Participants.get(i);
                if(cp!=null)
                    ja.put(i,cp.userKey);
            }

            jo.put("participants",ja);
            jo.put("topic",conversation.Topic);

            // cm is sent as a nested object in the same body, so the conversation and its first
            // message are created by a single request.
            jo.put("message",new JSONObject(gson.toJson(cm)));

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();

                            // Only ConversationId is taken from the reply. The Conversation stored
                            // locally is the caller's object with that id filled in.
                            NewConversationResponse ncr=new Gson().fromJson(params[0].toString(),NewConversationResponse.class);

                            if(ncr.Error!=null)
                                ac.requestError(ncr.Error,"create_conversation");
                            else
                            {
                                conversation.UID= ncr.ConversationId;
                                // LastUpdated is the device clock in milliseconds at the moment
                                // the reply is processed, not a time supplied by the server.
                                conversation.LastUpdated=System.currentTimeMillis();
                                ac.createConversation(conversation);
                            }

                            return null;
                        }
                    }.execute(joResponse);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AppController.getInstance().requestError(volleyError,"create_conversation");
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the server for a conversation of its choosing; the body contains only the user and
     * device keys. The reply is a list. Each Conversation in it is stamped with the current time
     * and passed to createConversation in list order, and an empty list creates nothing.
     */
    public void newMysteryConversation(ChatUser cu, ChatDevice device)
    {
        Gson gson=new Gson();

        String uri_mystery_conversation = "/Conversation/Mystery",
        uri= baseUri + uri_mystery_conversation,
        requestTag="mystery_conversation";

        try {

            JSONObject jo=new JSONObject();

            jo.put(uId,cu.UID);
            jo.put(dId,device.UID);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();

                            // Unlike newConversation, the conversations here come entirely from
                            // the server. They are stored as decoded, apart from their LastUpdated
                            // time.
                            ConversationResponse ncr=new Gson().fromJson(params[0].toString(),ConversationResponse.class);

                            if(ncr.Error!=null)
                                ac.requestError(ncr.Error,requestTag);
                            else
                                for(Conversation conversation:ncr.Response)
                                {
                                    conversation.LastUpdated=System.currentTimeMillis();
                                    ac.createConversation(conversation);
                                }

                            return null;
                        }
                    }.execute(joResponse);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AppController.getInstance().requestError(volleyError,requestTag);
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the current user from the conversation. leaveConversationComplete receives the
     * conversationId the caller passed in, captured as final, not a value from the reply. Local
     * state therefore changes only after the server confirms the removal.
     */
    public void leaveConversation(ChatUser cu,ChatDevice device,final UUID conversationId)
    {
        String uri_remove_participant = "/Conversation/RemoveParticipant",
        uri= baseUri + uri_remove_participant,
        requestTag="leave_conversation";

        try {
            JSONObject jo=new JSONObject();
            jo.put(uId,cu.UID);
            jo.put(dId,device.UID);
            jo.put(cId,conversationId);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();

                            // The reply carries no conversation data; only the absence of Error
                            // decides whether local state changes.
                            ChatResponse chatResponse=new Gson().fromJson(params[0].toString(),ChatResponse.class);

                            if(chatResponse.Error!=null)
                                ac.requestError(chatResponse.Error,requestTag);
                            else
                                ac.leaveConversationComplete(conversationId);

                            return null;
                        }
                    }.execute(joResponse);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AppController.getInstance().requestError(volleyError,requestTag);
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adds the user friend to the conversation. As with leaving, the local completion uses the
     * captured conversationId and runs only when the reply has no Error. A transport failure
     * leaves local state as it was.
     */
    public void inviteConversation(UUID friend,ChatUser cu, ChatDevice device,final UUID conversationId)
    {
        String uri_add_participant = "/Conversation/AddParticipant",
        uri= baseUri + uri_add_participant,
        requestTag="invite_conversation";

        try {

            JSONObject jo=new JSONObject();
            jo.put(uId,cu.UID);
            jo.put(dId,device.UID);
            jo.put(cId,conversationId);
            // The invited user's key goes under "friend", separately from the caller's own user
            // key.
            jo.put("friend",friend);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();
                            ChatResponse boolResponse=new Gson().fromJson(params[0].toString(),ChatResponse.class);

                            if(boolResponse.Error!=null)
                            {
                                ac.requestError(boolResponse.Error,requestTag);
                            }
                            else
                                ac.inviteConversationComplete(conversationId);

                            return null;
                        }
                    }.execute(joResponse);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AppController.getInstance().requestError(volleyError,requestTag);
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sends one message under the user and device keys. The listener keeps the message object so
     * that AppController.updateMessage can pair the server's NewMessageResponse with the local
     * copy.
     */
    public void sendMessage(final ChatUser cu, ChatDevice device, final ChatMessage message)
    {
        Gson gson=new Gson();

        String uri_sent_message = "/Message/Send",
        uri= baseUri + uri_sent_message,
        requestTag="send_message";

        try {
            JSONObject jo=new JSONObject();
            jo.put(uId,cu.UID);
            jo.put(dId,device.UID);

            if(message.Content!=null)
            {
                // prepareForXfer has to run before the Gson call below, because toJson captures
                // the content as it is at that moment; later changes would not be sent. The call
                // is keyed by the message's UID string, so a null UID throws here and the message
                // is never sent.
                message.Content.prepareForXfer(message.UID.toString());
            }

            jo.put("message",new JSONObject(gson.toJson(message)));

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();

                            // The local message and the server's answer are kept apart here.
                            // updateMessage receives both rather than a merged object.
                            NewMessageResponse newMessageResponse=new Gson().fromJson(params[0].toString(),NewMessageResponse.class);

                            if(newMessageResponse.Error!=null)
                            {
                                ac.requestError(newMessageResponse.Error,"send_message");
                            }
                            else
                            {
                                ac.updateMessage(newMessageResponse,message);
                            }

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    AppController.getInstance().requestError(volleyError,"send_message");
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Uploads imageAttachment as the image for message, in a conversation on the attachment
     * service. The message's Id field, not its UID, identifies it there. Once the request is
     * queued, the outcome reaches uploadCompleted with the same message object: true after a
     * successful reply, false after a transport failure.
     */
    public void uploadAttachment(ChatUser cu, ChatDevice device, UUID conversationId, Bitmap imageAttachment, final ChatMessage message)
    {
        String uri_attach_create = "/Attachment/Create",
        uri= attachUri + uri_attach_create,
        requestTag="upload_attachment";

        try {

            JSONObject jo=new JSONObject();
            jo.put("UserKey",cu.UID);
            jo.put("DeviceKey",device.UID);
            jo.put("ConversationId",conversationId);
            // Keys on this service are capitalized ("UserKey", "MessageId"), unlike the camel-case
            // keys of the main service.
            jo.put("MessageId",message.Id);

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // JPEG at quality 100 is still lossy. Compression and Base64 encoding both run on the
            // caller's thread, so a large bitmap holds up the caller until they finish.
            imageAttachment.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

            // Base64 output is about a third larger than its input, and Base64.DEFAULT adds a
            // newline every 76 characters. A 300 000-byte JPEG therefore becomes 400 000
            // characters plus 5 264 newlines, all held in one String inside the JSON body.
            String encodedImage= Base64.encodeToString(
                    outStream.toByteArray(),
                Base64.DEFAULT);

            outStream.close();

            jo.put("Base64Data",encodedImage);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();

                            // The reply body is not decoded. Any answer that Volley treats as a
                            // success counts as a completed upload.
                            ac.uploadCompleted(message,true);

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    AppController ac=AppController.getInstance();
                    ac.requestError(volleyError,"upload_attachment");
                    // requestError runs before uploadCompleted, so the failure is reported before
                    // whatever uploadCompleted does with the false result.
                    ac.uploadCompleted(message,false);
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the attachment data for attachment.MessageId from the attachment service. On a
     * transport failure only requestError runs, and downloadComplete is not called.
     */
    public void downloadAttachment(ChatUser cu, ChatDevice device, UUID conversationId, final AvatarAttachment attachment)
    {
        String uri_attach_read = "/Attachment/Read",
        uri= attachUri + uri_attach_read,
        requestTag="download_attachment";

        try {

            JSONObject jo=new JSONObject();
            jo.put("UserKey",cu.UID);
            jo.put("DeviceKey",device.UID);
            jo.put("ConversationId",conversationId);
            jo.put("MessageId",attachment.MessageId);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();

                            // The whole reply is decoded as a ChatAttachment and passed, together
                            // with the AvatarAttachment that asked for it, to downloadComplete.
                            // This path does not check an Error field first.
                            ChatAttachment ca= new Gson().fromJson(params[0].toString(),ChatAttachment.class);

                            ac.downloadComplete(ca,attachment);

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    AppController.getInstance().requestError(volleyError,"download_attachment");
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the user's conversation list and passes the decoded ConversationResponse to
     * getAllConversationsCompleted when it carries no Error.
     */
    public void getMyConversations(ChatUser cu,ChatDevice device)
    {
        String uri_get_conversations = "/Conversation/List",
        uri= baseUri + uri_get_conversations,
        requestTag="get_conversations";

        try {

            JSONObject jo=new JSONObject();
            jo.put(uId,cu.UID);
            jo.put(dId,device.UID);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();

                            ConversationResponse conversationResponse=new Gson().fromJson(params[0].toString(),ConversationResponse.class);

                            if(conversationResponse.Error!=null)
                                ac.requestError(conversationResponse.Error,"get_conversations");
                            else
                            {
                                ac.getAllConversationsCompleted(conversationResponse);
                            }
                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    AppController.getInstance().requestError(volleyError,"get_conversations");
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reads one conversation by its key. If the user, the device or the key is null, nothing is
     * sent and no event is raised, so the caller gets no signal in that case.
     */
    public void getConversation(ChatUser cu,ChatDevice device,UUID convoKey)
    {
        if(cu!=null && device!=null && convoKey!=null) {
            String uri_get_conversation = "/Conversation/Read",
            uri = baseUri + uri_get_conversation,
            requestTag = "get_conversation";

            try {
                JSONObject jo = new JSONObject();
                jo.put(uId, cu.UID);
                jo.put(dId, device.UID);
                jo.put(cId, convoKey);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                        Request.Method.POST,
                        uri,
                        jo,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject joResponse) {

                                new AsyncTask<JSONObject, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(JSONObject... params) {
                                        AppController ac = AppController.getInstance();

                                        // The single-conversation read decodes into the same
                                        // ConversationResponse type as the list call, but the
                                        // result goes to getConversationCompleted instead.
                                        ConversationResponse conversationResponse = new Gson().fromJson(params[0].toString(), ConversationResponse.class);

                                        if (conversationResponse.Error != null)
                                            ac.requestError(conversationResponse.Error, "get_conversation");
                                        else
                                            ac.getConversationCompleted(conversationResponse);
                                        return null;
                                    }
                                }.execute(joResponse);

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                AppController.getInstance().requestError(volleyError, "get_conversation");
                            }
                        }
                );

                jsonObjectRequest.setRetryPolicy(defaultPolicy);
                AppController.getInstance().addToRequestQueue(jsonObjectRequest, requestTag);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fetches one frame of a conversation unless a request for the same frameId is already
     * pending. frameRequestSet in AppController is the shared record of pending ids. An id is
     * added just before its request is queued and removed once the reply has been handled or the
     * request has finally failed.
     */
    public void getFrame(final ChatUser cu, final ChatDevice device, final UUID conversationId, final long frameId)
    {
        try {
            String uri_get_frame = "/Conversation/Frame",
            uri = baseUri + uri_get_frame,
            requestTag = "get_frame";

            // Skip frames that already have a request in flight
            if(!AppController.frameRequestSet.contains(frameId))
            {
                // The pending check uses the frame id alone. conversationId is sent to the server
                // but plays no part in the check.
                JSONObject jo = new JSONObject();
                jo.put(uId, cu.UID);
                jo.put(dId, device.UID);
                jo.put(cId, conversationId);
                jo.put("frameId", frameId);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                        Request.Method.POST,
                        uri, jo,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject joResponse) {

                                new AsyncTask<JSONObject, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(JSONObject... params) {
                                        AppController ac = AppController.getInstance();

                                        try {
                                            // Parsing sits inside the try, so a malformed reply
                                            // still reaches the finally and frees the frame id.
                                            FrameResponse frameResponse = new Gson().fromJson(params[0].toString(), FrameResponse.class);

                                            if (frameResponse.Error != null)
                                                ac.requestError(frameResponse.Error, "get_frame");
                                            else
                                            {
                                                // processFrame runs on the background thread, so the
                                                // frame's data is handled without blocking the main
                                                // thread.
                                                ac.processFrame(frameResponse);
                                            }
                                        } finally {
                                            // The id is cleared only after processFrame returns, or
                                            // after an error answer. Repeat requests for this frame
                                            // stay blocked while it is still being processed on the
                                            // background thread.
                                            AppController.frameRequestSet.remove(frameId);
                                        }

                                        return null;
                                    }
                                }.execute(joResponse);

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // This runs only after Volley has used up all six attempts of framePolicy.
                        // Clearing the id lets a later getFrame call for the same frame send a new
                        // request.
                        AppController.frameRequestSet.remove(frameId);
                        AppController.getInstance().requestError(volleyError, "get_frame");
                    }
                }
                );

                // Frames get more attempts than any other call here: six, with the timeout
                // doubling from 15 s up to 480 s.
                jsonObjectRequest.setRetryPolicy(framePolicy);
                // The id is recorded before the request is queued, so a second call made before
                // the reply arrives already sees it. If two calls for frame 42 come in quick
                // succession, one request is sent and the second call logs "Not re-requesting
                // frame 42".
                AppController.frameRequestSet.add(frameId);
                AppController.getInstance().addToRequestQueue(jsonObjectRequest, requestTag);
            }
            else
            {
                Log.w(requestTag,"Not re-requesting frame " + String.valueOf(frameId));
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the server to set the conversation's topic to newTopic. setTopicCompleted receives only
     * the server's ConversationResponse, not newTopic, so the local topic comes from the server's
     * answer.
     */
    public void setConversationTopic(ChatUser me,ChatDevice device,final UUID convoKey,final String newTopic)
    {
        String uri_set_conversation_topic = "/Conversation/SetTopic",
        uri= baseUri + uri_set_conversation_topic,
        requestTag="set_conversation_topic";

        try {

            JSONObject jo=new JSONObject();
            jo.put(uId, me.UID);
            jo.put(dId,device.UID);
            jo.put(cId,convoKey);
            jo.put("topic",newTopic);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();

                            ConversationResponse conversationResponse=new Gson().fromJson(params[0].toString(),ConversationResponse.class);

                            if(conversationResponse.Error!=null)
                                ac.requestError(conversationResponse.Error,requestTag);
                            else
                            {
                                ac.setTopicCompleted(conversationResponse);
                            }
                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    AppController.getInstance().requestError(volleyError,requestTag);
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the full device record for the user. A null user or device returns without sending a
     * request. Unlike most calls here, the reply is decoded directly in the listener on the main
     * thread, and a reply without Error triggers nothing further.
     */
    public void deviceUpdate(final ChatUser me,ChatDevice device)
    {
        if(me==null || device==null)
            return;

        Gson gson=new Gson();

        String uri_update_device = "/Device/Update",
        uri= baseUri + uri_update_device,
        requestTag="update_device";

        try {

            JSONObject jo=new JSONObject();
            jo.put("userKey", me.UID);
            // The device goes as a whole object under "device", with every serialized field,
            // instead of as a separate deviceKey.
            jo.put("device",new JSONObject(gson.toJson(device)));

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {
                    AppController ac=AppController.getInstance();
                    ChatResponse boolResponse=new Gson().fromJson(joResponse.toString(),ChatResponse.class);

                    if(boolResponse.Error!=null)
                        ac.requestError(boolResponse.Error,requestTag);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    AppController.getInstance().requestError(volleyError,requestTag);
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the same body as deviceUpdate to the /v2 path. The reply is decoded in the background
     * as a DeviceUpdateResponse, which goes to processDeviceUpdate when it carries no Error.
     */
    public void deviceUpdateV2(final ChatUser me,ChatDevice device)
    {
        if(me==null || device==null)
            return;

        Gson gson=new Gson();

        String uri_update_device = "/v2/Device/Update";
        String uri= baseUri + uri_update_device;
        String requestTag="v2_update_device";

        try {

            JSONObject jo=new JSONObject();
            jo.put("userKey", me.UID);
            jo.put("device",new JSONObject(gson.toJson(device)));

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();
                            // Unlike the first version, this reply carries data that the app acts
                            // on, which is why it gets its own response type and background task.
                            DeviceUpdateResponse deviceUpdateResponse=new Gson().fromJson(params[0].toString(),DeviceUpdateResponse.class);

                            if(deviceUpdateResponse.Error!=null)
                            {
                                ac.requestError(deviceUpdateResponse.Error,requestTag);
                            }
                            else
                                ac.processDeviceUpdate(deviceUpdateResponse);

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AppController.getInstance().requestError(volleyError,requestTag);
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a new username for the user. The new name is read from me.Username, so it must be set
     * on me before this call. A reply without Error goes to UserUpdateCompleted.
     */
    public void userUpdate(final ChatUser me,ChatDevice device)
    {
        String uri_update_user = "/User/Username",
        uri= baseUri + uri_update_user,
        requestTag="update_device";

        try {

            JSONObject jo=new JSONObject();
            jo.put("userKey", me.UID);
            jo.put("deviceKey",device.UID);
            jo.put("username",me.Username);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();
                            ChatResponse chatResponse=new Gson().fromJson(params[0].toString(),ChatResponse.class);

                            if(chatResponse.Error!=null)
                                 ac.requestError(chatResponse.Error,"update_device");
                            else
                                ac.UserUpdateCompleted(chatResponse);

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AppController.getInstance().requestError(volleyError,"update_device");
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the avatar list with an empty JSON object as the body and no user or device keys.
     * This method and getAvatarsAuthenticated both pass the AvatarResponse to UpdateAvatars and
     * use the tag "get_avatars".
     */
    public void getAvatars()
    {
        String uri_get_avatars = "/Avatars/Read",
        uri= baseUri + uri_get_avatars,
        requestTag="get_avatars";

        try {

            JSONObject jo=new JSONObject();

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();
                            AvatarResponse avatarResponse=new Gson().fromJson(params[0].toString(),AvatarResponse.class);

                            if(avatarResponse.Error!=null)
                                 ac.requestError(avatarResponse.Error,"get_avatars");
                            else
                                ac.UpdateAvatars(avatarResponse);

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    AppController.getInstance().requestError(volleyError,"get_avatars");
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Does the same as getAvatars, but identifies the user and device to /Config/Avatars.
     */
    public void getAvatarsAuthenticated(ChatUser user, ChatDevice device)
    {
        String uri_get_avatars = "/Config/Avatars",
        uri= baseUri + uri_get_avatars,
        requestTag="get_avatars";

        try {

            JSONObject jo=new JSONObject();
            jo.put(uId,user.UID);
            jo.put(dId,device.UID);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();
                            AvatarResponse avatarResponse=new Gson().fromJson(params[0].toString(),AvatarResponse.class);

                            if(avatarResponse.Error!=null)
                                ac.requestError(avatarResponse.Error,"get_avatars");
                            else
                                ac.UpdateAvatars(avatarResponse);

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    AppController.getInstance().requestError(volleyError,"get_avatars");
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the user's avatar to the id avatar. changeAvatarComplete receives the requested id
     * captured from this call, not a value from the reply, and runs only when the reply has no
     * Error.
     */
    public void setAvatar(ChatUser me,ChatDevice device,final long avatar)
    {
        String uri_update_avatar = "/User/Avatar",
        uri= baseUri + uri_update_avatar,
        requestTag="update_avatar";

        try {
            JSONObject jo=new JSONObject();
            jo.put("userKey", me.UID);
            jo.put("deviceKey",device.UID);
            jo.put("avatar",avatar);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {


                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();
                            ChatResponse chatResponse=new Gson().fromJson(params[0].toString(),ChatResponse.class);

                            if(chatResponse.Error!=null)
                                ac.requestError(chatResponse.Error,"update_avatar");
                            else
                                ac.changeAvatarComplete(avatar);

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AppController.getInstance().requestError(volleyError,"update_avatar");
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sets a conversation's avatar. On success, changeConversationAvatarComplete receives both
     * values captured from this call, the avatar id and the conversation id, rather than anything
     * read from the reply.
     */
    public void setConversationAvatar(ChatUser me,ChatDevice device,final UUID conversationId,final long avatar)
    {
        String uri_update_conversation_avatar = "/Conversation/Avatar",
        uri= baseUri + uri_update_conversation_avatar,
        requestTag="update_conversation_avatar";

        try {
            JSONObject jo=new JSONObject();
            jo.put("userKey", me.UID);
            jo.put("deviceKey",device.UID);
            jo.put("conversationId",conversationId);
            jo.put("avatar",avatar);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {


                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();
                            ChatResponse chatResponse=new Gson().fromJson(params[0].toString(),ChatResponse.class);

                            if(chatResponse.Error!=null)
                                ac.requestError(chatResponse.Error,requestTag);
                            else
                                ac.changeConversationAvatarComplete(avatar,conversationId);

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AppController.getInstance().requestError(volleyError,requestTag);
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the server to render an invite frame from text, an emote number and the user's
     * DefaultAvatar. A successful reply triggers nothing here, and only an Error is reported.
     * getInviteFrame reads from /Invite/Get under the same "request_invite" tag.
     */
    public void requestInvite(ChatUser cu,ChatDevice device,String text,int emote)
    {
        Log.d("request_invite","Sending invite frame render request");

        String uri_invite_new = "/Invite/New",
        uri= baseUri + uri_invite_new,
        requestTag="request_invite";

        try {

            JSONObject jo=new JSONObject();
            jo.put("userKey", cu.UID);
            jo.put("deviceKey",device.UID);
            jo.put("text",text);
            jo.put("emote",emote);
            // The avatar is taken from cu, so the invite uses whatever DefaultAvatar the user
            // object holds when the call is made.
            jo.put("avatar",cu.DefaultAvatar);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject joResponse) {

                            new AsyncTask<JSONObject,Void,Void>(){
                                @Override
                                protected Void doInBackground(JSONObject... params) {

                                    AppController ac=AppController.getInstance();
                                    ChatResponse chatResponse=new Gson().fromJson(params[0].toString(),ChatResponse.class);

                                    if(chatResponse.Error!=null)
                                        ac.requestError(chatResponse.Error,requestTag);

                                    return null;
                                }
                            }.execute(joResponse);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AppController.getInstance().requestError(volleyError,requestTag);
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the invite frame and passes the FrameResponse to processInviteFrame. Unlike
     * getFrame, there is no pending-request check, and defaultPolicy applies.
     */
    public void getInviteFrame(ChatUser cu,ChatDevice device)
    {
        Log.d("request_invite","Requesting Invite Frame!!!");

        String uri_get_invite_frame = "/Invite/Get",
        uri= baseUri + uri_get_invite_frame,
        requestTag="request_invite";

        try {

            JSONObject jo=new JSONObject();
            jo.put("userKey", cu.UID);
            jo.put("deviceKey",device.UID);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();
                            FrameResponse frameResponse=new Gson().fromJson(params[0].toString(),FrameResponse.class);

                            if(frameResponse.Error!=null)
                                 ac.requestError(frameResponse.Error,requestTag);
                            else
                                ac.processInviteFrame(frameResponse);

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AppController.getInstance().requestError(volleyError,requestTag);
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Requests an invite URL and, on success, raises INVITE_URL_REQUEST_COMPLETE with the URL. A
     * transport failure or a failure while building the request raises the same event with null,
     * so listeners can stop waiting. A reply that carries Error only calls requestError and raises
     * no event.
     */
    public void getInviteUrl(ChatUser cu,ChatDevice device)
    {
        Log.d("request_invite_url","Requesting Invite Url...");

        String uri_get_invite_url = "/Invite/Url",
                uri= baseUri + uri_get_invite_url,
                requestTag="request_invite_url";

        try {

            JSONObject jo=new JSONObject();
            jo.put("userKey", cu.UID);
            jo.put("deviceKey",device.UID);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();
                            InviteResponse inviteResponse=new Gson().fromJson(params[0].toString(),InviteResponse.class);

                            if(inviteResponse.Error!=null)
                                ac.requestError(inviteResponse.Error,requestTag);
                            else
                                PubSubBus.RaiseEvent(ChatEvent.INVITE_URL_REQUEST_COMPLETE,inviteResponse.Url);

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AppController.getInstance().requestError(volleyError,requestTag);
                    // The null payload marks a failure for listeners, which otherwise receive the
                    // URL string.
                    PubSubBus.RaiseEvent(ChatEvent.INVITE_URL_REQUEST_COMPLETE,null);
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
            // No request was queued here, so this event is the only thing that releases the
            // listeners.
            PubSubBus.RaiseEvent(ChatEvent.INVITE_URL_REQUEST_COMPLETE,null);
        }
    }

    /**
     * Sends feedback text together with image data. The image data is passed through unchanged as
     * the "base64imagedata" value, so the caller must encode it. With org.json, a null imageData
     * removes that key from the body. Only an Error in the reply is acted on.
     */
    public void sendFeedback(ChatUser user,ChatDevice device,String imageData,String metricsText,String userText)
    {
        String uri_send_feedback = "/Feedback",
        uri= baseUri + uri_send_feedback,
        requestTag="send_feedback";

        try {

            JSONObject jo=new JSONObject();
            jo.put("userKey", user.UID);
            jo.put("deviceKey",device.UID);
            // User text and metrics are joined with " - " into one field: "app froze" and "api 23"
            // give "app froze - api 23". A null part appears as the word "null".
            jo.put("text",userText + " - " + metricsText);

            jo.put("base64imagedata",imageData);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();
                            // The reply is decoded with the FrameResponse class but read through
                            // its ChatResponse type, so only the Error field is used.
                            ChatResponse chatResponse=new Gson().fromJson(params[0].toString(),FrameResponse.class);

                            if(chatResponse.Error!=null)
                                ac.requestError(chatResponse.Error,requestTag);

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AppController.getInstance().requestError(volleyError,requestTag);
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the share service to build a file from the listed frames of a conversation, under a
     * custom title. The decoded FileObject goes to shareComplete without an Error check.
     */
    public void requestShare(ChatUser user,ChatDevice device,UUID conversationId,ArrayList<Long> frameIds,String title)
    {
        String uri_request_share = "/Conversation/Frames",
                uri= shareUri + uri_request_share,
                requestTag="request_share";

        try {

            JSONObject jo=new JSONObject();
            jo.put("userKey", user.UID);
            jo.put("deviceKey",device.UID);

            jo.put("conversationId",conversationId);
            // JSONArray(Collection) copies the frame ids in list order, so [3, 7, 9] is sent as
            // [3,7,9]. An empty list sends an empty array.
            JSONArray ja=new JSONArray(frameIds);
            jo.put("frames",ja);
            jo.put("customTitle",title);

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();
                            FileObject shareResponse=new Gson().fromJson(params[0].toString(),FileObject.class);

                            ac.shareComplete(shareResponse);

                            return null;
                        }
                    }.execute(joResponse);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    // The event is raised before requestError, with the VolleyError itself as the
                    // payload. Listeners of SHARE_CONVERSATION_READY therefore receive a
                    // VolleyError when the share request fails.
                    PubSubBus.RaiseEvent(ChatEvent.SHARE_CONVERSATION_READY,volleyError);
                    AppController.getInstance().requestError(volleyError,requestTag);
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the user's whole ChatPreferences object, serialized by Gson. A reply without Error
     * changes nothing locally here, and the caller's prefs object is not modified.
     */
    public void updatePrefs(ChatUser user, ChatDevice device, ChatPreferences prefs)
    {
        String uri_update_prefs="/User/Prefs";
        String uri = baseUri + uri_update_prefs;
        String requestTag="updatePrefs";

        try{
            JSONObject jo=new JSONObject();
            jo.put("userKey",user.UID);
            jo.put("deviceKey",device.UID);
            // Every non-transient field of prefs is sent. Adding a field to ChatPreferences
            // therefore adds it to this body as well.
            jo.put("prefs",new JSONObject(new Gson().toJson(prefs)));

            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, uri, jo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject joResponse) {

                    new AsyncTask<JSONObject,Void,Void>(){
                        @Override
                        protected Void doInBackground(JSONObject... params) {
                            AppController ac=AppController.getInstance();
                            ChatResponse chatResponse=new Gson().fromJson(params[0].toString(),ChatResponse.class);

                            if(chatResponse.Error!=null)
                                ac.requestError(chatResponse.Error,requestTag);

                            return null;
                        }
                    }.execute(joResponse);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    AppController.getInstance().requestError(volleyError,requestTag);
                }
            });

            jsonObjectRequest.setRetryPolicy(defaultPolicy);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest,requestTag);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
