/*
 * Defines the account operations on AccountDTO: lookup by email or id, creation, and update by id.
 * Each may throw any Exception.
 */
package com.gartebex.bsi.restapi.service.adaptor;

import com.gartebex.bsi.restapi.dto.AccountDTO;

import java.util.List;

public interface ServiceAdaptor {
  List<AccountDTO> accountByEmail(String email) throws Exception;

  AccountDTO accountByaccountId(String accountId) throws Exception;

  AccountDTO accountCreation(AccountDTO account) throws Exception;

  AccountDTO updateAccountByAccountId(AccountDTO account) throws Exception;
}
