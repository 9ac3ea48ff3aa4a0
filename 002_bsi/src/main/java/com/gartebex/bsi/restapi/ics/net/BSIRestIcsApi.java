/*
 * Extends the REST ICS API with a call that creates an individual shell account. Every constructor
 * passes its connection settings straight to RestIcsApi. The field initialisers build a second
 * request dispatcher on a new HttpClient, plus query and session components that share it. These
 * are wired into a BSIIdentityComponent, and createIndividualShellAccount delegates to that
 * component.
 */
package com.gartebex.bsi.restapi.ics.net;

import com.gartebex.bsi.restapi.ics.apicomponent.BSIIdentityComponent;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.net.Session;
import com.gartebex.ics.net.rest.RestIcsApi;
import com.gartebex.ics.net.rest.RestRequestLoggingConfigurator;
import com.gartebex.ics.net.rest.apicomponent.QueryComponent;
import com.gartebex.ics.net.rest.apicomponent.SessionComponent;
import com.gartebex.ics.net.rest.request.RequestDispatcher;

import java.util.ArrayList;

import org.apache.commons.httpclient.HttpClient;

public class BSIRestIcsApi extends RestIcsApi{

  RestIcsApi restIcsApi = new RestIcsApi("",1);
  /**
   * Field initialisers run during construction, after the superclass constructor returns, so every
   * constructor gets this dispatcher and the components built from it.
   */
  private RequestDispatcher bsiRequestDispatcher = new RequestDispatcher(new HttpClient());
  private QueryComponent bsiQueryComponent = new QueryComponent(bsiRequestDispatcher);
  private SessionComponent bsiSessionComponent = new SessionComponent(bsiRequestDispatcher);
  /**
   * The component is built from the same dispatcher as the query and session components, so
   * creation and the follow-up lookup go through one HttpClient.
   */
  private BSIIdentityComponent bsiIdentityComponent =
          new BSIIdentityComponent(bsiRequestDispatcher, bsiQueryComponent, bsiSessionComponent);

  public BSIRestIcsApi(String host, int port) {
    super(host, port);
  }

  public BSIRestIcsApi(String host, int port, int noOfRequestRetries, int requestTimeout, int maxHostConnections,
                       int maxTotalConnections, RestRequestLoggingConfigurator loggingConfigurator) {
    super(host, port, noOfRequestRetries, requestTimeout, maxHostConnections, maxTotalConnections,
            loggingConfigurator);
  }

  public BSIRestIcsApi(String host, int port, int noOfRequestRetries, int requestTimeout, int maxHostConnections,
                       int maxTotalConnections) {
    super(host, port, noOfRequestRetries, requestTimeout, maxHostConnections, maxTotalConnections);
  }

  public BSIRestIcsApi(String host, int port, RestRequestLoggingConfigurator loggingConfigurator) {
    super(host, port, loggingConfigurator);
  }

  /**
   * This always passes an empty parents list and updateSession false. The session must be a
   * RestSession, because the component casts it.
   */
  public Identity createIndividualShellAccount(
          Session session, Identity identity) throws Exception{
    return bsiIdentityComponent
            .createIndividualShellAccount(session, identity, new ArrayList<>(), false);
  }
}
