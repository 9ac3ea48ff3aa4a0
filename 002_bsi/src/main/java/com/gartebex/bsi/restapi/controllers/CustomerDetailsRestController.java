/*
 * Exposes HTTP endpoints under /restapi that fetch an account by id, search accounts by email,
 * create an account and update one, all answering with JSON text. Each handler checks its query
 * parameters or parsed JSON body against the fixed name arrays, returns early with a 400 status
 * and a hand-built error object on the first failed check, and otherwise copies the values into a
 * new AccountDTO for the injected ServiceAdaptor. Service results are serialized with a Jackson
 * ObjectMapper. Service exceptions become a 404 or 400 with the exception message, or a 500 with a
 * generic message. Creation needs only email and country in the body, while update first requires
 * every name in arrCreationReqParms to be present as a key.
 */
package com.gartebex.bsi.restapi.controllers;

import com.gartebex.bsi.restapi.dto.AccountDTO;
import com.gartebex.bsi.restapi.exception.RestAPIBadParameterException;
import com.gartebex.bsi.restapi.exception.RestAPIResourceNotFoundException;
import com.gartebex.bsi.restapi.service.adaptor.ServiceAdaptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/restapi")
public class CustomerDetailsRestController {

	/*
	 * Service adaptor injected to lookup the user details
	 */
	private ServiceAdaptor serviceAdaptor;

	/*
	 * Valid request parameters
	 */
	private String[] arrReqParms = { "email" };

	/*
	 * Creation request parameters
	 */
	private String[] arrCreationReqParms = { "email", "country", "title",
			"givenName", "familyName", "address", "bmaNumber", "city",
			"province", "organisation", "postalCode", "telephone",
			"graduationYear", "specialties", "professions" };

	/*
	 * List of valid request parameters
	 */
	private List<String> listValidReqParms = Arrays.asList(arrReqParms);

	/*
	 * Very basic filter method to determine which if any of the
	 * request object fields are missing
	 */
	private String filterInvalidJsonAccountObjectFields(JsonNode nodeAccount) {
		// Walks arrCreationReqParms in order and collects each name the node lacks, so a body
		// without city and telephone yields "city,telephone" and a complete body yields the empty
		// string. has() tests only key presence, so a key whose value is JSON null still counts as
		// present here.
		StringBuilder invalidList = new StringBuilder();
		for (String accParameter : arrCreationReqParms) {
			if (!nodeAccount.has(accParameter)) {
				// A comma is added only before the second and later names, so the list never
				// starts or ends with a separator.
				if (invalidList.length() > 0) {
					invalidList.append(",");
				}
				invalidList.append(accParameter);
			}
		}
		return invalidList.toString();
	}

	/*
	 * Setter defined here to inject the serviceAdaptor
	 */
	@Autowired
	public void setServiceAdaptor(ServiceAdaptor serviceAdaptor) {
		// Spring calls this while wiring the bean; every handler calls serviceAdaptor without a
		// null check, so injection must happen before any request is served.
		this.serviceAdaptor = serviceAdaptor;
	}

	/*
	 * Simple LOGGER
	 */
	Logger LOG = Logger.getLogger(CustomerDetailsRestController.class);

	/*
	 * Action to handle a get request of the form
	 * 
	 * http://webserver/context/accounts/<accountid>
	 * 
	 * Example : curl -X GET http://127.0.0.1:8080/context/restapi/accounts/12345678
	 * 
	 */
	@RequestMapping(value = "/accounts/{accountId}",
			method = RequestMethod.GET, produces = "application/json")
	public @ResponseBody String accountByAccountId(
			@RequestParam Map<String, String> reqParms,
			@PathVariable String accountId, HttpServletResponse response) {

		// The service lookup and the serialization share one try block, so a failure in either
		// lands in the catches below: not-found becomes 404 with the exception's message as the
		// error text, and anything else becomes 500 with a fixed message after being logged at
		// info level.
		try {

			// Will throw a RestAPIResourceNotFoundException if the account
			// isn't found
			AccountDTO account = serviceAdaptor.accountByaccountId(accountId);

			// Transform into JSON response
			ObjectMapper mapper = new ObjectMapper();
			String jsonResponse = mapper.writeValueAsString(account);

			return jsonResponse;
		} catch (RestAPIResourceNotFoundException rnf) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return "{\"error\" : \"" + rnf.getMessage() + "\" }";
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			LOG.info(e);
			return "{\"error\" : \"There is currently a problem with the service\" }";

		}
	}

	/*
	 * Action to handle a get request of the form
	 * 
	 * http://webserver/context/accounts?email=<email address>
	 * 
	 * Example : curl http://127.0.0.1:8080/context/restapi/accounts?email=<email address>
	 * 
	 */
	@RequestMapping(value = "/accounts", method = RequestMethod.GET,
			produces = "application/json")
	public @ResponseBody String accountIdByEmail(
			@RequestParam Map<String, String> reqParms,
			HttpServletResponse response) {

		// No filters supplied
		if (reqParms.size() == 0) {
			// The @RequestParam Map gathers every query parameter, so an empty map means the
			// request carried no query parameters at all.
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Missing query filter\" }";
		}

		// Are there any invalid filters?
		Set<String> keySet = reqParms.keySet();
		StringBuilder invalidReqParmList = new StringBuilder();
		for (String reqParm : keySet) {
			if (!listValidReqParms.contains(reqParm)) {
				if (invalidReqParmList.length() > 0) {
					invalidReqParmList.append("," + reqParm);
				} else {
					invalidReqParmList.append(reqParm);
				}
			}
		}
		if (invalidReqParmList.length() > 0) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Invalid request parameter(s) - "
					+ invalidReqParmList.toString() + "\"}";
		}

		// Missing required parameter?
		if (!keySet.contains("email")) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Missing email parameter\" }";
		}

		// Empty parameter value?
		String email = reqParms.get("email");

		// isBlank rejects an empty value as well as one made only of whitespace, so ?email= and
		// ?email=%20 both get this 400.
		if (StringUtils.isBlank(email)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"No value specified for email parameter\" }";
		}

		// Primitive email check
		if (!email.matches(".+@.+\\..+")) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Incorrect email format\" }";
		}

		// Both the try and the catch assign this, so the method always returns either the
		// serialized list or the generic error object.
		String jsonResponse = null;

		// Retrieve a List of accounts based on email
		try {
			// The list the service returns is written out as a JSON array with the default 200
			// status.
			List<AccountDTO> accounts = serviceAdaptor.accountByEmail(email);
			ObjectMapper mapper = new ObjectMapper();
			jsonResponse = mapper.writeValueAsString(accounts);
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			LOG.info(e);
			jsonResponse = "{\"error\" : \"There is currently a problem with the service\" }";
		}

		return jsonResponse;
	}

	/*
	 * Action to handle a post request of the form
	 * 
	 * http://webserver/context/accounts
	 * 
	 * Posting an accountDTO object in JSON format within the body of the request
	 * 
	 * Example : curl -i -X POST -H "Content-Type: application/json" -d @xyzaccount.json http://127.0.0.1:8080/context/restapi/accounts
	 * 
	 * Where xyzaccount.json is a file on your desktop containing the JSON Object
	 * 
	 */
	@RequestMapping(value = "/accounts", method = RequestMethod.POST,
			consumes = "application/json", produces = "application/json")
	public @ResponseBody String createAccount(
			@RequestParam Map<String, String> reqParms,
			@RequestBody String requestBody, HttpServletResponse response)
			throws Exception {

		// The whole raw request body is logged at info level before any parsing or checking.
		LOG.info("create account :" + requestBody);

		JsonNode node;

		try {
			ObjectMapper mapper = new ObjectMapper();
			// Text that Jackson cannot parse is answered with a 400 here, before any field checks
			// run.
			node = mapper.readTree(requestBody.toString());
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Problem parsing JSON request object.\" }";
		}

		// filter invalid POSTed fields
		Iterator<String> iterator = node.getFieldNames();
		// The top-level key names are copied into a list once, so the repeated contains() checks
		// below can reuse them.
		List<String> fieldNames = new ArrayList<String>();
		while (iterator.hasNext()) {
			fieldNames.add(iterator.next());
		}
		StringBuilder extraneousParms = new StringBuilder();
		List<String> validCreationParms = Arrays.asList(arrCreationReqParms);
		// Any top-level key outside arrCreationReqParms is rejected; for example a body with
		// email, country and phone gets "Unrecognised Parameters - phone". This runs before the
		// required-key checks, so an unknown key is reported even when email is also absent.
		for (String fieldName : fieldNames) {
			if (!validCreationParms.contains(fieldName)) {
				if (extraneousParms.length() > 0) {
					extraneousParms.append(",");
				}
				extraneousParms.append(fieldName);
			}
		}
		if (extraneousParms.length() > 0) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Unrecognised Parameters - "
					+ extraneousParms.toString() + "\" }";
		}

		// Checking key presence first guarantees that node.get("email") and node.get("country")
		// below return a node rather than null.
		if (!fieldNames.contains("email")) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Missing attribute - email address\" }";
		}
		if (!fieldNames.contains("country")) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Missing attribute - country\" }";
		}

		// Retrieve compulsory JSON fields
		String email = node.get("email").asText();
		// Blank email text is rejected before the format check, so an empty string gets "Missing
		// email address" rather than "Incorrect email format".
		if (StringUtils.isBlank(email)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Missing email address\" }";
		}

		JsonNode nodeCountry = node.get("country");
		// isNull is tested before the text, so a JSON null country and a blank country string both
		// get "Missing country".
		if (nodeCountry.isNull() || StringUtils.isBlank(nodeCountry.asText())) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Missing country\" }";
		}

		if (!email.matches(".+@.+\\..+")) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Incorrect email format\" }";
		}
		// specialties and professions are optional, but when present they must be JSON arrays; a
		// null value fails too, since a null node is not an array. This guarantees the loops below
		// iterate array elements.
		if (fieldNames.contains("specialties")
				&& !(node.get("specialties").isArray())) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Specialties should be an array\" }";
		}
		if (fieldNames.contains("professions")
				&& !(node.get("professions").isArray())) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Professions should be an array\" }";
		}

		// For each optional field, node.get returns null when the key is absent, so a value is
		// copied only when the key exists and is not JSON null; otherwise that DTO property is not
		// set.
		AccountDTO accountDTO = new AccountDTO();

		accountDTO.setEmail(email);

		JsonNode nodeAddress = node.get("address");
		if (nodeAddress != null && !nodeAddress.isNull()) {
			accountDTO.setAddress(nodeAddress.asText());
		}

		JsonNode nodeBmaNode = node.get("bmaNumber");
		if (nodeBmaNode != null && !nodeBmaNode.isNull()) {
			accountDTO.setBmaNumber(nodeBmaNode.asText());
		}

		JsonNode nodeTitle = node.get("title");
		if (nodeTitle != null && !nodeTitle.isNull()) {
			accountDTO.setTitle(nodeTitle.asText());
		}

		JsonNode nodeGivenName = node.get("givenName");
		if (nodeGivenName != null && !nodeGivenName.isNull()) {
			accountDTO.setGivenName(nodeGivenName.asText());
		}

		JsonNode nodeFamilyName = node.get("familyName");
		if (nodeFamilyName != null && !nodeFamilyName.isNull()) {
			accountDTO.setFamilyName(nodeFamilyName.asText());
		}

		// Country was already checked to be present, non-null and non-blank, so it is copied with
		// no further test.
		accountDTO.setCountry(nodeCountry.asText());

		JsonNode nodeCity = node.get("city");
		if (nodeCity != null && !nodeCity.isNull()) {
			accountDTO.setCity(nodeCity.asText());
		}

		JsonNode nodeProvince = node.get("province");
		if (nodeProvince != null && !nodeProvince.isNull()) {
			accountDTO.setProvince(nodeProvince.asText());
		}

		JsonNode nodeOrganisation = node.get("organisation");
		if (nodeOrganisation != null && !nodeOrganisation.isNull()) {
			accountDTO.setOrganisation(nodeOrganisation.asText());
		}

		JsonNode nodePostalCode = node.get("postalCode");
		if (nodePostalCode != null && !nodePostalCode.isNull()) {
			accountDTO.setPostalCode(nodePostalCode.asText());
		}

		JsonNode nodeTelephone = node.get("telephone");
		if (nodeTelephone != null && !nodeTelephone.isNull()) {
			accountDTO.setTelephone(nodeTelephone.asText());
		}

		JsonNode nodeGraduationYear = node.get("graduationYear");
		if (nodeGraduationYear != null && !nodeGraduationYear.isNull()) {
			accountDTO.setGraduationYear(nodeGraduationYear.asText());
		}

		JsonNode jsonProfArray = node.get("professions");
		// Entries are added in array order and repeats are skipped, so ["GP","Surgeon","GP"]
		// becomes [GP, Surgeon]. An absent key leaves an empty list, so the DTO never receives
		// null for this list.
		List<String> professions = new ArrayList<String>();
		if (jsonProfArray != null && !jsonProfArray.isNull()) {
			for (JsonNode jsonProf : jsonProfArray) {
				if (!professions.contains(jsonProf.asText()))
					professions.add(jsonProf.asText());
			}
		}
		accountDTO.setProfessions(professions);

		JsonNode jsonSpecialtyArray = node.get("specialties");
		List<String> specialties = new ArrayList<String>();
		// Same first-occurrence deduplication as professions, and again an empty list when the key
		// is absent.
		if (jsonSpecialtyArray != null && !jsonSpecialtyArray.isNull())
			for (JsonNode jsonSpecialty : jsonSpecialtyArray) {
				if (!specialties.contains(jsonSpecialty.asText()))
					specialties.add(jsonSpecialty.asText());
			}
		accountDTO.setSpecialties(specialties);

		String jsonResponse = null;

		AccountDTO createdAccount = null;

		// Try to create a new Account for customer
		try {
			// A RestAPIBadParameterException from the service becomes a 400 carrying its message;
			// any other exception, including one from serialization, becomes a 500 with the
			// generic message after being logged.
			createdAccount = serviceAdaptor.accountCreation(accountDTO);

			ObjectMapper mapper = new ObjectMapper();

			// Response should be a well formed JSON object
			jsonResponse = mapper.writeValueAsString(createdAccount);

		} catch (RestAPIBadParameterException badParmException) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"" + badParmException.getMessage() + "\"}";
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			LOG.info(e + e.getMessage());
			return "{\"error\" : \"There is currently a problem with the service\" }";
		}

		// Account created return status code 201 for created
		response.setStatus(HttpServletResponse.SC_CREATED);

		// Both catch branches return early, so the 201 status set just above is reached only when
		// creation and serialization succeeded.
		return jsonResponse;
	}

	/*
	 * Action to handle a post request of the form
	 * 
	 * http://webserver/context/accounts/<accountId>
	 * 
	 * Posting an account details object in JSON format within the body of the request
	 * 
	 * Example : curl -i -X POST -H "Content-Type: application/json" -d @xyzaccount.json http://127.0.0.1:8080/context/restapi/accounts/<accountId>
	 * 
	 * Where xyzaccount.json is a file on your desktop containing the JSON Object
	 * 
	 */
	@RequestMapping(value = "/accounts/{accountId}",
			method = RequestMethod.POST, consumes = "application/json",
			produces = "application/json")
	public @ResponseBody String updateAccountByAccountId(
			@PathVariable String accountId, @RequestBody String requestBody,
			HttpServletResponse response) throws Exception {

		// A single mapper serves both to parse the request body and to serialize the updated
		// account at the end.
		ObjectMapper mapper = new ObjectMapper();

		JsonNode node;
		try {
			node = mapper.readTree(requestBody.toString());
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Problem parsing JSON request object.\" }";
		}

		// All account attributes must be present for an update
		String invalidFields = filterInvalidJsonAccountObjectFields(node);
		// Unlike creation, every name in arrCreationReqParms must appear as a key, though its
		// value may still be JSON null; a body without postalCode gets "Missing Attributes -
		// postalCode". This runs before the unknown-key check, so a body with both missing and
		// extra keys reports the missing ones first.
		if (invalidFields.length() > 0) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Missing Attributes - " + invalidFields
					+ "\" }";
		}

		// filter invalid POSTed fields
		Iterator<String> iterator = node.getFieldNames();
		List<String> fieldNames = new ArrayList<String>();
		while (iterator.hasNext()) {
			fieldNames.add(iterator.next());
		}
		StringBuilder extraneousParms = new StringBuilder();
		List<String> validCreationParms = Arrays.asList(arrCreationReqParms);
		// Same unknown-key filter as creation, rejecting any top-level key outside
		// arrCreationReqParms with a 400.
		for (String fieldName : fieldNames) {
			if (!validCreationParms.contains(fieldName)) {
				if (extraneousParms.length() > 0) {
					extraneousParms.append(",");
				}
				extraneousParms.append(fieldName);
			}
		}
		if (extraneousParms.length() > 0) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Unrecognised Parameters - "
					+ extraneousParms.toString() + "\" }";
		}

		if (!fieldNames.contains("email")) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Missing attribute - email address\" }";
		}
		if (!fieldNames.contains("country")) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Missing attribute - country\" }";
		}

		// Retrieve compulsory JSON fields
		String email = node.get("email").asText();
		// Blank email and null or blank country are rejected exactly as in creation, before the
		// email format is checked.
		if (StringUtils.isBlank(email)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Missing email address\" }";
		}

		JsonNode nodeCountry = node.get("country");
		if (nodeCountry.isNull() || StringUtils.isBlank(nodeCountry.asText())) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Missing country\" }";
		}

		if (!email.matches(".+@.+\\..+")) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Incorrect email format\" }";
		}
		// As in creation, a present specialties or professions value must be a JSON array, which
		// the loops below rely on.
		if (fieldNames.contains("specialties")
				&& !(node.get("specialties").isArray())) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Specialties should be an array\" }";
		}
		if (fieldNames.contains("professions")
				&& !(node.get("professions").isArray())) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"Professions should be an array\" }";
		}

		AccountDTO accountDTO = new AccountDTO();

		accountDTO.setEmail(email);
		// The account id comes only from the URL path; the body cannot carry one, because an
		// accountId key is not in arrCreationReqParms and would be rejected as unrecognised.
		accountDTO.setAccountId(accountId);

		// Optional fields are copied only when non-null; since the completeness check already
		// required every key, node.get never returns null here.
		JsonNode nodeAddress = node.get("address");
		if (nodeAddress != null && !nodeAddress.isNull()) {
			accountDTO.setAddress(nodeAddress.asText());
		}

		JsonNode nodeBmaNode = node.get("bmaNumber");
		if (nodeBmaNode != null && !nodeBmaNode.isNull()) {
			accountDTO.setBmaNumber(nodeBmaNode.asText());
		}

		JsonNode nodeTitle = node.get("title");
		if (nodeTitle != null && !nodeTitle.isNull()) {
			accountDTO.setTitle(nodeTitle.asText());
		}

		JsonNode nodeGivenName = node.get("givenName");
		if (nodeGivenName != null && !nodeGivenName.isNull()) {
			accountDTO.setGivenName(nodeGivenName.asText());
		}

		JsonNode nodeFamilyName = node.get("familyName");
		if (nodeFamilyName != null && !nodeFamilyName.isNull()) {
			accountDTO.setFamilyName(nodeFamilyName.asText());
		}

		accountDTO.setCountry(nodeCountry.asText());

		JsonNode nodeCity = node.get("city");
		if (nodeCity != null && !nodeCity.isNull()) {
			accountDTO.setCity(nodeCity.asText());
		}

		JsonNode nodeProvince = node.get("province");
		if (nodeProvince != null && !nodeProvince.isNull()) {
			accountDTO.setProvince(nodeProvince.asText());
		}

		JsonNode nodeOrganisation = node.get("organisation");
		if (nodeOrganisation != null && !nodeOrganisation.isNull()) {
			accountDTO.setOrganisation(nodeOrganisation.asText());
		}

		JsonNode nodePostalCode = node.get("postalCode");
		if (nodePostalCode != null && !nodePostalCode.isNull()) {
			accountDTO.setPostalCode(nodePostalCode.asText());
		}

		JsonNode nodeTelephone = node.get("telephone");
		if (nodeTelephone != null && !nodeTelephone.isNull()) {
			accountDTO.setTelephone(nodeTelephone.asText());
		}

		JsonNode nodeGraduationYear = node.get("graduationYear");
		if (nodeGraduationYear != null && !nodeGraduationYear.isNull()) {
			accountDTO.setGraduationYear(nodeGraduationYear.asText());
		}

		JsonNode jsonProfArray = node.get("professions");
		List<String> professions = new ArrayList<String>();
		// The earlier array check holds for any present value, and this loop keeps only the first
		// occurrence of each entry, so ["A","A","B"] becomes [A, B].
		if (jsonProfArray != null)
			for (JsonNode jsonProf : jsonProfArray) {
				if (!professions.contains(jsonProf.asText()))
					professions.add(jsonProf.asText());
			}
		accountDTO.setProfessions(professions);

		JsonNode jsonSpecialtyArray = node.get("specialties");
		List<String> specialties = new ArrayList<String>();
		// Specialties are deduplicated the same way, keeping each entry's first position.
		if (jsonSpecialtyArray != null)
			for (JsonNode jsonSpecialty : jsonSpecialtyArray) {
				if (!specialties.contains(jsonSpecialty.asText()))
					specialties.add(jsonSpecialty.asText());
			}
		accountDTO.setSpecialties(specialties);

		String jsonResponse = null;

		AccountDTO updatedAccount = null;
		// Perform account update
		try {
			// The service receives the DTO with its accountId set from the path. A
			// RestAPIBadParameterException becomes a 400 with its message, and any other failure
			// becomes a 500 with the generic message after being logged.
			updatedAccount = serviceAdaptor.updateAccountByAccountId(
					accountDTO);

			// Response should be a well formed JSON object
			jsonResponse = mapper.writeValueAsString(updatedAccount);

		} catch (RestAPIBadParameterException badParmException) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return "{\"error\" : \"" + badParmException.getMessage() + "\"}";
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			LOG.info(e + e.getMessage());
			return "{\"error\" : \"There is currently a problem with the service\" }";
		}

		// Account updated return status code 200
		response.setStatus(HttpServletResponse.SC_OK);

		// Reached only after a successful update and serialization, with the 200 status set
		// explicitly just above.
		return jsonResponse;
	}

}
