/*
 * Spring component that builds the identity data returned to clients from an authenticated
 * identity and its session, and checks that a login form has a username.
 */
package com.gartebex.bsi.web.utils;

import com.gartebex.bsi.rest.BSIException;
import com.gartebex.bsi.rest.Form;
import com.gartebex.bsi.rest.IdentityResult;
import com.gartebex.ics.model.Authentication;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.net.Session;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class BSIUtils {

	/**
	 * The session id is read before the identity check, so session must not be null even when
	 * authentication has failed.
	 */
	public IdentityResult buildSingleIdentityData(Identity identity, Session session) throws Exception {
		IdentityResult identityResult = new IdentityResult();

		identityResult.setIcsSessionId(session.getId().getValue());

		String emailAddress = null;
		// A null identity is treated as a failed authentication.
		if (identity == null) {
			throw new BSIException("autentication failed");
		}

		List<Authentication> auths = identity.getAuthentications();
		// The first authentication with a non-blank username supplies the email. If there is none,
		// the "emailAddress/0" property is used instead.
		for (Authentication auth : auths) {
			if (StringUtils.isNotBlank(auth.getUsername())) {
				emailAddress = auth.getUsername();
				break;
			}
		}

		if (StringUtils.isBlank(emailAddress)) {
			emailAddress = identity.getPropertyValue("emailAddress/0");
		}

		identityResult.setId(identity.getId().getValue());
		identityResult.setEmailAddress(emailAddress);
		identityResult.setForename(identity.getPropertyValue("forename"));
		identityResult.setFamilyName(identity.getPropertyValue("familyName"));

		return identityResult;
	}

	/**
	 * Only the username is checked, and a blank or whitespace-only value raises BSIException.
	 */
	public void validateCredentials(Form form) throws BSIException {
		if (StringUtils.isBlank(form.getUsername())) {
			throw new BSIException("username is a mandatory field");
		}
	}
}
