/*
 * Declares account operations without tying callers to a backend: lookups by email or id, create,
 * update, delete, adding and removing email-alert membership, and mapping an ordered profession
 * list to tier-keyed entries.
 */
package com.gartebex.bsi.restapi.service.adaptor;

import com.gartebex.bsi.restapi.dto.AccountDTO;

import java.util.List;
import java.util.Map;

public interface ServiceAdaptor {

	List<AccountDTO> accountByEmail(String email) throws Exception;
	
	AccountDTO accountByaccountId(String accountId) throws Exception;
	
	AccountDTO accountCreation(AccountDTO account) throws Exception;
	
	AccountDTO updateAccountByAccountId(AccountDTO account) throws Exception;
	
	AccountDTO deleteAccountByAccountId(String accountId) throws Exception;

	void addEmailAlert(String accountId, String emailAlert) throws Exception;

	void removeEmailAlert(String accountId, String emailAlert) throws Exception;

	Map<String, String> establishProfessionTiers(List<String> professions);

}
