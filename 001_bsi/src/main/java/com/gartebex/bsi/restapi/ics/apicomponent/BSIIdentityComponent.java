package com.gartebex.bsi.restapi.ics.apicomponent;

import com.gartebex.ics.IcsException;
import com.gartebex.ics.model.Id;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.net.InvalidIdentityException;
import com.gartebex.ics.net.Session;
import com.gartebex.ics.net.rest.RestSession;
import com.gartebex.ics.net.rest.apicomponent.IdentityComponent;
import com.gartebex.ics.net.rest.apicomponent.QueryComponent;
import com.gartebex.ics.net.rest.apicomponent.SessionComponent;
import com.gartebex.ics.net.rest.request.AbstractRequest;
import com.gartebex.ics.net.rest.request.RequestDispatcher;
import com.gartebex.ics.net.rest.response.IdResponse;
import com.gartebex.ics.net.rest.response.SimpleResponse;
import com.gartebex.ics.util.ErrorReportingLevel;
import com.gartebex.ics.util.ErrorReportingUtils;
import com.gartebex.ics.util.IdentityUtils;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implement the Customised/Custom Container Identity Component.
 */
public class BSIIdentityComponent extends IdentityComponent {

    private static final Logger LOG = Logger.getLogger(BSIIdentityComponent.class);

    /**
     * Constructor.
     */
    public BSIIdentityComponent(RequestDispatcher requestDispatcher,
                             QueryComponent queryComponent,
                             SessionComponent sessionComponent) {
        super(requestDispatcher, queryComponent, sessionComponent);
    }


    /**
     * Using this API will create an individual user account with a shell identity 
     * that has many of its optional fields not filled in. 
     *
     *
     * @param session - the session object
     * @param identity - the Identity object for the new identity.
     * @param parents - the parent identities; not used here.
     * @param updateSession - not used here.
     * 
     * @return Identity - the response from the server, the Identity created.
     * @throws InvalidIdentityException parsing a valid Identity object from the string entity.
     * @throws IcsException - any error in the http send or receive, or an unsuccessful request.
     *
     */
    public Identity createIndividualShellAccount(Session session,
            Identity identity, List<Identity> parents, boolean updateSession)
            throws InvalidIdentityException, IcsException {

        // Lowercases the username and email on the caller's own Identity before the create request
        // is built from it, so the server receives the lowered values.
        IdentityUtils.lowerCaseIndividualUsernameAndEmail(identity);

        List<String> responseMessages = null;

        IdResponse response = null;
        AbstractRequest request = null;
        // Only a RestSession can build the request, so any other Session implementation fails here
        // with a ClassCastException.
        RestSession restSession = (RestSession) session;
        request = restSession.getCreateIdentityRequest(identity);
        response = (IdResponse) request.submit();
        if (!request.isSuccessful()) {
            responseMessages = response.getResponseMessages();
        }
        // The messages are read only for a failed request. Each message is joined with a trailing
        // newline. A failed request with an empty list still throws, with an empty message.
        if (responseMessages != null) {
            StringBuffer responseMessageBuffer = new StringBuffer();
            for (String responseMessage : responseMessages) {
                responseMessageBuffer.append(responseMessage + "\n");
            }
            throw ErrorReportingUtils.buildAndLogIcsException(LOG,
                    responseMessageBuffer.toString(), 
                    ErrorReportingLevel.ERROR);
        }
        // The create response gives only the new Id, so the full Identity returned to the caller
        // comes from a findIdentity lookup on that Id.
        Id identityId = response.parse();
        Identity newIdentity = null;
        newIdentity = findIdentity(restSession, identityId);


        return newIdentity;
    }

    
    /**
     * This method updates a Basic Identity for an individual.
     *
     * @param session the session object.
     * @param identity - the Identity object to modify.
     * 
     * @throws IcsException if the update request is not successful
     *
     */

    public void updateIdentityForShellAccount(Session session, Identity identity) throws IcsException {

        List<String> responseMessages = null;

        // As with creation, this must be a RestSession, or the cast throws.
        RestSession restSession = (RestSession) session;
        AbstractRequest request = restSession.getUpdateIdentityRequest(identity);
        // The update response carries no body worth parsing; only success or its messages are
        // used.
        SimpleResponse response = (SimpleResponse) request.submit();

        if (!request.isSuccessful()) {
            responseMessages = response.getResponseMessages();
        }

        // An unsuccessful update is turned into a logged IcsException at ERROR level. A successful
        // one returns without reading anything further.
        if (responseMessages != null) {
            StringBuffer responseMessageBuffer = new StringBuffer();
            for (String responseMessage : responseMessages) {
                responseMessageBuffer.append(responseMessage + "\n");
            }
            throw ErrorReportingUtils.buildAndLogIcsException(LOG,
                    responseMessageBuffer.toString(), 
                    ErrorReportingLevel.ERROR);
            
        }
    }
}
