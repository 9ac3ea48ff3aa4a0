/*
 * Exposes a JSON REST interface under /restapi to read, create, update and delete customer
 * accounts and to add or remove email alerts, passing each request to the injected ServiceAdaptor.
 * Create and update both send the body through validateAccountDetails and then populateAccountDTO,
 * so the adaptor only receives a body that has passed every check. The BMA number check also calls
 * the injected BmaMembershipService. Each handler builds its error JSON by string concatenation
 * and maps adaptor exceptions to status codes: resource-not-found gives 404, bad-parameter gives
 * 400, and any other exception gives 500. Both collaborators are set through setter injection and
 * shared by all requests.
 */
package com.gartebex.bsi.restapi.controllers;

import com.gartebex.bsi.restapi.dto.AccountDTO;
import com.gartebex.bsi.restapi.exception.RestAPIBadParameterException;
import com.gartebex.bsi.restapi.exception.RestAPIResourceNotFoundException;
import com.gartebex.bsi.restapi.service.adaptor.ServiceAdaptor;
import com.gartebex.extmembership.service.BmaMembershipService;
import com.gartebex.extmembership.service.BmaMembershipValidationResult;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@Api(value = "restapi", description = "Customer Account REST interface")
@RequestMapping("/restapi")
public class CustomerDetailsRestController  {
	
	private static final Logger LOG = Logger.getLogger(CustomerDetailsRestController.class);
	private ServiceAdaptor serviceAdaptor;
	private String [] arrReqParms = {"email"};
	/**
	 * This is the whitelist of top-level JSON keys that validateAccountDetails accepts. Any other
	 * key, including "accountId", makes the whole body fail with 400.
	 */
	private String [] arrCreationReqParms = {"email","country","title","givenName","familyName","address","bmaNumber","city","province","organisation","postalCode","telephone","graduationYear","specialties","professions","password"};
	private List<String> listValidReqParms = Arrays.asList(arrReqParms);
	private BmaMembershipService bmaMembershipService;



    /**
     * Setter injection; every handler dereferences this adaptor, so it must be set before any
     * request arrives.
     */
    @Autowired
    public void setServiceAdaptor(ServiceAdaptor serviceAdaptor){
        this.serviceAdaptor = serviceAdaptor;
    }

    @ApiOperation(value = "retrieves account by account id", notes = "retrieves account by account id")
    @RequestMapping(value = "/accounts/{accountId}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {@ApiResponse(code=500,message ="Problem with REST service"),@ApiResponse(code=404,message ="Account Id not found")})
	@ResponseBody
	public ResponseEntity<String> accountByAccountId(HttpServletRequest request, @PathVariable String accountId, HttpServletResponse response){

		String jsonResponse;
		try{
			AccountDTO account = serviceAdaptor.accountByaccountId(accountId);
            ObjectMapper mapper = new ObjectMapper();
            jsonResponse = mapper.writeValueAsString(account);
		} catch (RestAPIResourceNotFoundException rnf){
			return new ResponseEntity<String>("{\"error\" : \"" + rnf.getMessage() + "\" }", HttpStatus.NOT_FOUND);
		} catch (Exception e){
            LOG.info(e);
			return new ResponseEntity<String>("{\"error\" : \"There is currently a problem with the service\" }", HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<String>(jsonResponse, HttpStatus.OK );

	}

    @ApiOperation(value = "delete account by id")
    @RequestMapping(value = "/accounts/{accountId}", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {@ApiResponse(code=500,message ="Problem deleting account by id"),@ApiResponse(code=404,message ="Account Id not found")})
    @ResponseBody
    public ResponseEntity<String> deleteAccountById(HttpServletResponse response, @PathVariable String accountId){
        // StringUtils.isEmpty treats null and "" alike, so both return 400 before the adaptor is
        // called.
        if (StringUtils.isEmpty(accountId)){
            return new ResponseEntity<String>("{\"result\" : \"error: missing account id\" }", HttpStatus.BAD_REQUEST);
        }
        // On success the deleted id is echoed back in the result text with status 200. Failures
        // use the key "result" rather than "error", unlike the other handlers.
        try{
           serviceAdaptor.deleteAccountByAccountId(accountId);
            return new ResponseEntity<String>("{\"result\" : \"successful deletion of account by id: " + accountId + "\"}", HttpStatus.OK);
        } catch (RestAPIResourceNotFoundException rnf){
             return new ResponseEntity<String>("{\"result\" : \"error: " + rnf.getMessage() + "\" }", HttpStatus.NOT_FOUND);
        } catch (Exception e){
             return new ResponseEntity<String>("{\"result\" : \"error: there is currently a problem with the service\" }", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @ApiOperation(value = "account by Email", notes = "retrieves account by email")
    @RequestMapping(value = "/accounts", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    public ResponseEntity<String> accountIdByEmail( HttpServletRequest request,
                                                    HttpServletResponse response){

        // Extract out the parameters from the request (url)
        request.getParameterMap();
        // check for an email parameter
        String email = request.getParameter("email");
        if(email == null) { // no email param
            return new ResponseEntity<String>("{\"error\" : \"Missing email address\" }", HttpStatus.BAD_REQUEST);
        }
        if (StringUtils.isBlank(email)){
        	return new ResponseEntity<String>("{\"error\" : \"No value specified for email parameter\" }", HttpStatus.BAD_REQUEST);
        }
        
        if (!email.matches(".+@.+\\..+")){
        	return new ResponseEntity<String>("{\"error\" : \"Incorrect email format\" }", HttpStatus.BAD_REQUEST);
        }

        String jsonResponse;
        try {
            List<AccountDTO> accounts = serviceAdaptor.accountByEmail(email);
            ObjectMapper mapper = new ObjectMapper();
            // The adaptor's list is written as a JSON array. An empty list returns [] with status
            // 200, because this handler has no 404 path.
            jsonResponse = mapper.writeValueAsString(accounts);
        } catch (Exception e){
            LOG.info(e);
            return new ResponseEntity<String>("{\"error\" : \"There is currently a problem with the service\" }", HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<String>(jsonResponse, HttpStatus.OK);
    }

    @RequestMapping(value = "/accounts", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<String> createAccount(HttpServletRequest request , @RequestBody(required = true) String requestBody, HttpServletResponse response) throws Exception {
        LOG.info("create account");
        JsonNode node;

        ObjectMapper mapper = new ObjectMapper();
        try{
            node = mapper.readTree(requestBody.toString());
        } catch (Exception e){
            return new ResponseEntity<String>("{\"error\" : \"Problem parsing JSON request object.\" }", HttpStatus.BAD_REQUEST);
        }

        // validate json doc
        Map<String, String> errors = validateAccountDetails(node);
        if (!errors.isEmpty()){
        	// The error map holds exactly one entry, so the body is a one-key object such as
        	// {"error":"Incorrect email format"}. For unknown fields the key is "Error" rather
        	// than "error".
        	return new ResponseEntity<String>(mapper.writeValueAsString(errors),HttpStatus.BAD_REQUEST);
        }

        //populate dto object
        AccountDTO accountDTO = populateAccountDTO(node);

        String jsonResponse;
        try {
	        AccountDTO createdAccount = serviceAdaptor.accountCreation(accountDTO);
	        jsonResponse = mapper.writeValueAsString(createdAccount);

        } catch (RestAPIBadParameterException badParmException) {
            return new ResponseEntity<String>("{\"error\" : \"" + badParmException.getMessage() + "\"}", HttpStatus.BAD_REQUEST);
        } catch (Exception e){
            LOG.info(e);
            return new ResponseEntity<String>("{\"error\" : \"There is currently a problem with the service\" }", HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<String>(jsonResponse, HttpStatus.CREATED);

 	}

    @RequestMapping(value = "/accounts/{accountId}", method = RequestMethod.PUT, consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE )
    @ResponseBody
    public ResponseEntity<String> updateAccountByAccountId(@PathVariable String accountId, @RequestBody(required = true) String requestBody, HttpServletResponse response) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        if (requestBody != null && !StringUtils.isBlank(requestBody.toString())){


            JsonNode node;
            try{
                node = mapper.readTree(requestBody.toString());
            } catch (Exception e){
                return new ResponseEntity<String>("{\"error\" : \"Problem parsing JSON request object.\" }", HttpStatus.BAD_REQUEST);
            }
            // validate json doc
            Map<String, String> errors = validateAccountDetails(node);
            if (!errors.isEmpty()){
            	return new ResponseEntity<String>(mapper.writeValueAsString(errors),HttpStatus.BAD_REQUEST);
            }

            //populate dto object
            AccountDTO accountDTO = populateAccountDTO(node);
            accountDTO.setAccountId(accountId);

            // call service method
            String jsonResponse;
            try{
            	
            	//Check that the email address doesn't already exist in another account
            	
            	List<AccountDTO> existingAccounts = serviceAdaptor.accountByEmail(accountDTO.getEmail());
            	if (existingAccounts != null){
	            	for (AccountDTO account : existingAccounts){
	            		if (!account.getAccountId().equals(accountId)){
	            			return new ResponseEntity<String>("{\"error\" : \"Email address exists in another account\"}", HttpStatus.CONFLICT);
	            		}
	            	}
            	}
            	
                AccountDTO updatedAccount = serviceAdaptor.updateAccountByAccountId(accountDTO);
                jsonResponse = mapper.writeValueAsString(updatedAccount);
            } catch (RestAPIBadParameterException badParmException) {
                return new ResponseEntity<String>("{\"error\" : \"" + badParmException.getMessage() + "\"}", HttpStatus.BAD_REQUEST);
            } catch (RestAPIResourceNotFoundException rnf) {
                return new ResponseEntity<String>("{\"error\" : \"" + rnf.getMessage() + "\" }", HttpStatus.NOT_FOUND);
            } catch (Exception e) {
                LOG.info(e);
                return new ResponseEntity<String>("{\"error\" : \"There is currently a problem with the service\" }", HttpStatus.INTERNAL_SERVER_ERROR);
            }
            return new ResponseEntity<String>(jsonResponse, HttpStatus.OK);
        } else {
            return new ResponseEntity<String>("{\"error\" : \"no request body\"}", HttpStatus.BAD_REQUEST);
        }
    }
    
    /**
     * Copies validated JSON into a new AccountDTO. Optional text fields that are missing or JSON
     * null become null, and other values go through asText, so a number 1990 becomes "1990".
     */
    private AccountDTO populateAccountDTO(JsonNode node){
        //populate dto object
    	AccountDTO accountDTO = new AccountDTO();
        accountDTO.setEmail(node.get("email").asText());
        accountDTO.setAddress(getNodeValueOrNull(node, "address"));
        accountDTO.setBmaNumber(getNodeValueOrNull(node,"bmaNumber"));
        accountDTO.setTitle(getNodeValueOrNull(node,"title"));
        accountDTO.setGivenName(getNodeValueOrNull(node,"givenName"));
        accountDTO.setFamilyName(getNodeValueOrNull(node,"familyName"));
        accountDTO.setCountry(getNodeValueOrNull(node,"country"));
        accountDTO.setCity(getNodeValueOrNull(node,"city"));
        accountDTO.setProvince(getNodeValueOrNull(node,"province"));
        accountDTO.setOrganisation(getNodeValueOrNull(node,"organisation"));
        accountDTO.setPostalCode(getNodeValueOrNull(node,"postalCode"));
        accountDTO.setTelephone(getNodeValueOrNull(node,"telephone"));
        accountDTO.setGraduationYear(getNodeValueOrNull(node,"graduationYear"));
        accountDTO.setPassword(getNodeValueOrNull(node,"password"));
        JsonNode jsonProfArray = node.get("professions");
        List<String> professions = new ArrayList<String>();
        // Duplicates are dropped and first-seen order is kept, so ["GP","GP","Nurse"] becomes
        // ["GP","Nurse"]. A missing array gives an empty list rather than null. Validation has
        // already rejected non-array values.
        if (jsonProfArray != null){
        	for (JsonNode jsonProf : jsonProfArray){
        		if (!professions.contains(jsonProf.asText())){
        			professions.add(jsonProf.asText());
        		}
        	}
        }
        accountDTO.setProfessions(professions);
        
        JsonNode jsonSpecialtyArray = node.get("specialties");
        List<String> specialties = new ArrayList<String>();
        if (jsonSpecialtyArray != null){
        	for (JsonNode jsonSpecialty : jsonSpecialtyArray){
            	if (!specialties.contains(jsonSpecialty.asText())){
            		specialties.add(jsonSpecialty.asText());
            	}
        	}
        }
        accountDTO.setSpecialties(specialties);
        return accountDTO;
    }

    /**
     * Treats a missing key (get returns null) and an explicit JSON null (isNull) the same way,
     * returning null for both, so callers can test one case.
     */
    private String getNodeValueOrNull(JsonNode node, String itemKey){
        JsonNode item = node.get(itemKey);
        if (item == null || item.isNull()){
            return null;
        } else {
            return item.asText();
        }
    }

	/**
	 * Returns an empty map when the body is valid. Otherwise it stops at the first failed check
	 * and returns a single-entry map. The checks run in this order: unknown keys, email present
	 * and non-blank, email format, specialties is an array, professions is an array, BMA number,
	 * then password.
	 */
	private Map<String, String> validateAccountDetails(JsonNode node){
		Map <String, String> errorMap = new HashMap<>();
		Iterator<String> iterator;
		StringBuilder extraneousParms = new StringBuilder();
		List<String> validCreationParms = Arrays.asList(arrCreationReqParms);
		List<String> fieldNames = new ArrayList<String>();
		iterator = node.getFieldNames();
		// Every unknown key is collected before the method returns, so a body with "foo" and "bar"
		// gives the message "Unrecognised Parameters -foo,bar" in the order the keys appear in the
		// JSON.
		while (iterator.hasNext()){
			String fieldName = iterator.next();
			fieldNames.add(fieldName);
			if (!validCreationParms.contains(fieldName)){
				if (extraneousParms.length() > 0){
					extraneousParms.append(",");
				}
				extraneousParms.append(fieldName);
			}
		}
		
		if (extraneousParms.length() > 0){
			errorMap.put("Error","Unrecognised Parameters -" + extraneousParms.toString());
			return errorMap;
		}
		
		//Make sure there is an email address present
		if (!fieldNames.contains("email") || StringUtils.isBlank(node.get("email").asText())){
    		errorMap.put("error", "Missing attribute - email address");
    		return errorMap;
    	}
		
		//Make sure the email address has an "@" and a "."
        if (!node.get("email").asText().matches(".+@.+\\..+")){
        	errorMap.put("error","Incorrect email format");
        	return errorMap;
        }
		
        //Check specialties is an array
        if (fieldNames.contains("specialties")){
        	if (!node.get("specialties").isArray()){
        		errorMap.put("error", "Specialties should be an array");
        		return errorMap;
        	}
        }
        
        //Check professions is an array
        if (fieldNames.contains("professions")){
        	if (!node.get("professions").isArray()){
        		errorMap.put("error", "Professions should be an array");
        		return errorMap;
        	}
        }
        
        //Check Bma number if it's present
        if (fieldNames.contains("bmaNumber")){
            String bmaNumber = getNodeValueOrNull(node, "bmaNumber");
            if (bmaNumber != null){
	        	BmaMembershipValidationResult result = bmaMembershipService.validateBmaMembershipNumber(bmaNumber);
	        	if (!result.equals(BmaMembershipValidationResult.OKAY)){
	        		errorMap.put("error", "bma membership number invalid");
	        		return errorMap;
	        	}
            }
        }
        
    	// A password is optional. If present, it is rejected when blank or when it contains a
    	// space character: "pass word" fails, while "a\tb" passes because only the space character
    	// is tested.
    	if (fieldNames.contains("password")){
    		String password = node.get("password").asText();
    		if (StringUtils.isBlank(password) || password.contains(" ")){
    			errorMap.put("error", "password is invalid, should be non-blank and have no spaces");
    			return errorMap;
    		}
    	}
    	
    	return errorMap;
	}

    @RequestMapping(value = "/preferences/{emailAlert}/{accountId}", method = RequestMethod.PUT,
            consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<String> addEmailAlert(@PathVariable String emailAlert, @PathVariable String accountId) throws Exception {

        try{
            serviceAdaptor.addEmailAlert(accountId,emailAlert);
        } catch (RestAPIBadParameterException rbpe){
            return new ResponseEntity<String>("{\"error\" : \"" + rbpe.getMessage() + "\" }", HttpStatus.BAD_REQUEST);
        } catch (Exception e){
            LOG.info(e);
            return new ResponseEntity<String>("{\"error\" : \"There is currently a problem with the service\" }", HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<String>("ok", HttpStatus.OK);
    }

    @RequestMapping(value = "/preferences/{emailAlert}/{accountId}", method = RequestMethod.DELETE,
            consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<String> removeEmailAlert(@PathVariable String emailAlert, @PathVariable String accountId) throws Exception {

        try{
            serviceAdaptor.removeEmailAlert(accountId,emailAlert);
        } catch (RestAPIBadParameterException rbpe){
            return new ResponseEntity<String>("{\"error\" : \"" + rbpe.getMessage() + "\" }", HttpStatus.BAD_REQUEST);
        } catch (Exception e){
            LOG.info(e);
            return new ResponseEntity<String>("{\"error\" : \"There is currently a problem with the service\" }", HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<String>("ok", HttpStatus.OK);
    }

	/**
	 * Setter injection for the membership service. validateAccountDetails is its only user, and
	 * only when a request carries a non-null bmaNumber.
	 */
	@Autowired
	public void setBmaMembershipService(BmaMembershipService bmaMembershipService) {
		this.bmaMembershipService = bmaMembershipService;
	}

}
