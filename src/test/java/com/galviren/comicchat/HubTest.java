package com.galviren.comicchat;

import static org.junit.Assert.assertEquals;

import com.galviren.comicchat.State.AppState;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.UUID;
import java.util.concurrent.Callable;

public class HubTest extends ChatTestBase {

    @Test
    public void aConversationAnotherUserStartsWithMeArrivesOverTheHub() throws Exception {
        signUp("ann@example.com");
        final UUID me = AppState.getUser().UID;
        JsonObject bob = otherUser("Bob");
        waitFor("the hub connection the profile page starts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.hasHubConnection(me);
            }
        });

        final UUID id = UUID.fromString(post("/comicchat.svc/Conversation/Create", "{\"userKey\":\"" + bob.get("userKey").getAsString()
                + "\",\"deviceKey\":\"" + bob.get("deviceKey").getAsString() + "\",\"participants\":[\"" + me
                + "\"],\"topic\":\"\",\"message\":{\"Text\":\"/title Lunch\"}}").get("ConversationId").getAsString());

        waitFor("the conversation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppState.getConversation(id) != null;
            }
        });
        assertEquals("Lunch", AppState.getConversation(id).Topic);
    }
}
