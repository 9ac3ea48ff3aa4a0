/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics.json;

import com.gartebex.ics.IcsException;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.model.impl.IdImpl;
import com.gartebex.ics.net.Session;
import com.gartebex.ics.net.SimpleSession;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

/** Converts sessions, identities and errors to JSON and sessions back. */
public class IcsModelJsonConverter {
    private final Gson gson = new Gson();

    public String sessionToJson(Session session) {
        JsonObject json = new JsonObject();
        json.addProperty("id", session.getId().getValue());
        return json.toString();
    }

    public Session jSonToSession(String json) throws IcsException {
        try {
            SimpleSession session = new SimpleSession();
            session.setId(new IdImpl(JsonParser.parseString(json).getAsJsonObject().get("id").getAsString()));
            return session;
        } catch (RuntimeException e) {
            throw new IcsException("not a session: " + json);
        }
    }

    public String identititiesToJson(List<Identity> identities) {
        StringBuilder json = new StringBuilder("[");
        for (Identity identity : identities) {
            json.append(json.length() > 1 ? "," : "").append(identityToJson(identity));
        }
        return json.append("]").toString();
    }

    /** The identity's id and properties; its authentications stay out. */
    public String identityToJson(Identity identity) {
        JsonObject json = new JsonObject();
        json.addProperty("id", identity.getId().getValue());
        JsonElement properties = gson.toJsonTree(identity.getProperties());
        json.add("properties", properties);
        return json.toString();
    }

    public String icsExceptionToJson(IcsException exception) {
        JsonObject json = new JsonObject();
        json.addProperty("exception", exception.getClass().getSimpleName());
        json.addProperty("message", exception.getMessage());
        return json.toString();
    }
}
