/*
 * Puts the ICS API behind string maps in and JSON strings out. createSession returns JSON that
 * holds only the new session's id. Every other method reads that JSON back from the "session" key
 * and decodes it. It then rebinds a live RestSession by id through bindSession before calling the
 * API. All methods share the one converter of this instance for both encoding and decoding.
 */
package com.gartebex.bsi.service;

import com.gartebex.ics.IcsException;
import com.gartebex.ics.json.IcsModelJsonConverter;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.net.InvalidSessionException;
import com.gartebex.ics.net.MultipleIdentityException;
import com.gartebex.ics.net.NoAuthenticationDataException;
import com.gartebex.ics.net.Session;
import com.gartebex.ics.net.SimpleSession;
import com.gartebex.ics.net.rest.RestSession;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class IcsRemoteRestService extends IcsService {

    private IcsModelJsonConverter icsModelJsonConverter = new IcsModelJsonConverter();

    public IcsModelJsonConverter getIcsModelJsonConverter() {
        return icsModelJsonConverter;
    }

    /**
     * @throws com.gartebex.ics.net.NoAuthenticationDataException if either the 
     *      username or password specified are invalid
     * @throws com.gartebex.ics.IcsException if any other error occurs
     */
    public String createSession(final Map<String, String> parameters) throws NoAuthenticationDataException, IcsException {
        // Keys are read as they stand, so an absent key passes null to createSession.
        final Session session = getIcsApi().createSession(
                parameters.get("username"),
                parameters.get("password"),
                parameters.get("ipAddress"),
                parameters.get("referer"));

        // The session is reduced to its id first, so the returned JSON carries nothing else.
        return icsModelJsonConverter.sessionToJson(convertSessionToSimpleSession(session));
    }

    /**
     * @throws com.gartebex.ics.net.InvalidSessionException if the session supplied
     *      is invalid
     * @throws com.gartebex.ics.IcsException if any other error
     * occurs
     */
    public String getSessionIdentities(final Map<String, String> parameters) throws IcsException {
        final String sessionJson = parameters.get("session");
        final Session session = convertSessionToRestSession(icsModelJsonConverter.jSonToSession(sessionJson));
        // Only the exact string "true" enables guests; "TRUE", "yes" or an absent key count as
        // false.
        final boolean includeGuest = "true".equals(parameters.get("includeGuest"));
        final List<Identity> identities = getIcsApi().getIdentities(session, includeGuest);

        return icsModelJsonConverter.identititiesToJson(identities);
    }

    public String getSessionPrimaryOrganisation(final Map<String, String> parameters) throws IcsException {
        final String sessionJson = parameters.get("session");
        final Session session = convertSessionToRestSession(icsModelJsonConverter.jSonToSession(sessionJson));
        final Identity identity = getIcsApi().getPrimaryOrganisation(session);

        // With no primary organisation the method returns an empty string rather than JSON, so
        // callers must check for "".
        if (identity == null) {
            return "";
        } else {
            return icsModelJsonConverter.identityToJson(identity);
        }
    }

    /**
     * MultipleIdentityException from getIndividual is not caught and reaches the caller.
     */
    public String getSessionIndividual(final Map<String, String> parameters) throws MultipleIdentityException, IcsException {
        final String sessionJson = parameters.get("session");
        final Session session = convertSessionToRestSession(icsModelJsonConverter.jSonToSession(sessionJson));
        final Identity identity = getIcsApi().getIndividual(session);

        if (identity == null) {
            return "";
        } else {
            return icsModelJsonConverter.identityToJson(identity);
        }
    }

    public String authorizedToResource(final Map<String, String> parameters) throws IcsException {
        final String sessionJson = parameters.get("session");
        final Session session = convertSessionToRestSession(icsModelJsonConverter.jSonToSession(sessionJson));
        boolean authorized = false;
        // resourceUri wins when both keys are present. For example, resourceUri "/a" with
        // resourceDefinition "d" checks only "/a". With neither key, the method returns false
        // without calling the API.
        if (parameters.containsKey("resourceUri")) {
            authorized = getIcsApi().authorizedToResourceByUri(session, parameters.get("resourceUri"));
        } else if (parameters.containsKey("resourceDefinition")) {
            authorized = getIcsApi().authorizedToResourceByDefinition(session, parameters.get("resourceDefinition"));
        }
        // The JSON is built by hand, and authorized is a quoted string, "true" or "false", not a
        // JSON boolean.
        return "{ \"authorized\":\"" + (authorized ? "true" : "false") + "\"}";

    }

    /**
     * @throws com.gartebex.ics.net.InvalidSessionException if the session is
     *      invalid
     */
    public void terminateSession(final Map<String, String> parameters) throws IcsException {
        final String sessionJson = parameters.get("session");

        // A blank or absent session means there is nothing to end, so the method returns without
        // calling the API.
        if (StringUtils.isBlank(sessionJson)) {
            return;
        }

        final Session session = convertSessionToRestSession(icsModelJsonConverter.jSonToSession(sessionJson));
        getIcsApi().terminateSession(session);

    }

    private SimpleSession convertSessionToSimpleSession(final Session session) {
        final SimpleSession simpleSession = new SimpleSession();
        simpleSession.setId(session.getId());
        return simpleSession;
    }

    /**
     * Only the id of the decoded session is used, and bindSession checks it with ICS, which can
     * throw InvalidSessionException. The cast throws ClassCastException if bindSession returns any
     * other Session type.
     */
    private RestSession convertSessionToRestSession(final Session session) throws InvalidSessionException, IcsException {
        final String sessionId = session.getId().toString();
        final RestSession restSession = (RestSession)getIcsApi().bindSession(sessionId);
        return restSession;
    }


}
