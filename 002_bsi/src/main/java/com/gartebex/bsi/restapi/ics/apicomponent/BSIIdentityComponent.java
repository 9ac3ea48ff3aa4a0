/*
 * Creates an individual identity over a REST session and hands back the stored result. The
 * username and email are lower-cased, the create-identity request is submitted, and any failure
 * messages are turned into one logged IcsException. On success, the new id is parsed from the
 * response and the identity is looked up again through the inherited findIdentity. The request
 * dispatcher, query component and session component all come from the IdentityComponent
 * superclass.
 */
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
import com.gartebex.ics.util.ErrorReportingLevel;
import com.gartebex.ics.util.ErrorReportingUtils;
import com.gartebex.ics.util.IdentityUtils;

import java.util.List;

import org.apache.log4j.Logger;

public class BSIIdentityComponent extends IdentityComponent {
  /**
   * Logger instance
   */
  private static final Logger LOG = Logger.getLogger(BSIIdentityComponent.class);

  public BSIIdentityComponent(
          RequestDispatcher requestDispatcher, QueryComponent queryComponent, SessionComponent sessionComponent) {
    super(requestDispatcher, queryComponent, sessionComponent);
  }

  public Identity createIndividualShellAccount(
          Session session, Identity identity, List<Identity> parents, boolean updateSession)
          throws InvalidIdentityException, IcsException {
    // This changes the caller's Identity object in place, before the request is built from it.
    IdentityUtils.lowerCaseIndividualUsernameAndEmail(identity);
    List<String> responseMessages = null;
    IdResponse response = null;
    AbstractRequest createRequest = null;
    // The session must be a RestSession; any other Session implementation fails here with
    // ClassCastException.
    RestSession restSession = (RestSession) session;
    createRequest = restSession.getCreateIdentityRequest(identity);
    response = (IdResponse) createRequest.submit();
    // Messages are read only from a failed request, so a successful one leaves responseMessages
    // null and skips the throw below.
    if (!createRequest.isSuccessful()) {
      responseMessages = response.getResponseMessages();
    }
    if (responseMessages != null) {
      StringBuffer responseMessageBuffer = new StringBuffer();
      // Each message is followed by a newline, so messages "a" and "b" give "a\nb\n" as the
      // exception text.
      for (String responseMessage : responseMessages) {
        responseMessageBuffer.append(responseMessage + "\n");
      }
      throw ErrorReportingUtils.buildAndLogIcsException(LOG, responseMessageBuffer.toString(),
              ErrorReportingLevel.ERROR);
    }

    Id identityId = response.parse();

    // refresh the supplied identity object with details default to the create operation
    Identity newIdentity = null;

    // The identity is re-read by its new id, so the result carries whatever defaults the create
    // operation applied rather than the object passed in.
    newIdentity = findIdentity(restSession, identityId);

    return newIdentity;
  }
}
