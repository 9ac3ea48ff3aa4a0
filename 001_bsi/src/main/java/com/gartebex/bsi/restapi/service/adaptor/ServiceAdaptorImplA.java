/*
 * Implements ServiceAdaptor with no behaviour: every lookup, create, update, delete and tier
 * method returns null, and both email-alert methods return without doing anything.
 */
package com.gartebex.bsi.restapi.service.adaptor;

import com.gartebex.bsi.restapi.dto.AccountDTO;

import java.util.List;
import java.util.Map;

public class ServiceAdaptorImplA implements ServiceAdaptor {

	@Override
	public List<AccountDTO> accountByEmail(String email) throws Exception {
		// The result is null here, not an empty list, so callers must check for null before
		// iterating.
		return null;
	}

	@Override
	public AccountDTO accountCreation(AccountDTO account) throws Exception {
		return null;
	}

	@Override
	public AccountDTO accountByaccountId(String accountId) throws Exception {
		return null;
	}

	@Override
	public AccountDTO updateAccountByAccountId(AccountDTO account) throws Exception {
		return null;
	}

	@Override
	public AccountDTO deleteAccountByAccountId(String accountId) throws Exception {
		return null;
	}

	@Override
	public void addEmailAlert(String accountId, String emailAlert) throws Exception {

	}

	@Override
	public void removeEmailAlert(String accountId, String emailAlert) throws Exception {

	}

	@Override
	public Map<String, String> establishProfessionTiers(List<String> professions) {
		return null;
	}

}
