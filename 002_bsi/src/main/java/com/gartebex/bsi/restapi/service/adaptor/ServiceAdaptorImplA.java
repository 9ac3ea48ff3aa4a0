/*
 * Implements ServiceAdaptor by returning null from every operation, with no lookup or call behind
 * it. Callers that use it must handle a null list and null DTOs.
 */
package com.gartebex.bsi.restapi.service.adaptor;

import com.gartebex.bsi.restapi.dto.AccountDTO;

import java.util.List;

/**
 * For a different implementation this can be plugged in
 */
public class ServiceAdaptorImplA implements ServiceAdaptor {
  @Override
  public List<AccountDTO> accountByEmail(String email) throws Exception {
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


}
