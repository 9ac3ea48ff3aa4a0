/* Stand-in for the maker's ICS client library (com.gartebex.ics), not the real one: an in-memory replacement written from BSI's callers. */
package com.gartebex.ics;

import com.gartebex.ics.accesscode.model.AccessCode;
import com.gartebex.ics.model.Authentication;
import com.gartebex.ics.model.Id;
import com.gartebex.ics.model.Identity;
import com.gartebex.ics.model.IdentityType;
import com.gartebex.ics.model.License;
import com.gartebex.ics.model.SimpleProduct;
import com.gartebex.ics.model.impl.IdImpl;
import com.gartebex.ics.model.impl.IdentityImpl;
import com.gartebex.ics.net.InvalidIdentityException;
import com.gartebex.ics.net.InvalidSessionException;
import com.gartebex.ics.net.MultipleIdentityException;
import com.gartebex.ics.net.NoAuthenticationDataException;
import com.gartebex.ics.util.PropertyConverter;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The ICS server as the stand-in plays it: one in-memory store for the JVM, filled at first use from
 * ics-seed.json. It holds products, identities with their parents, licences, sessions, access codes
 * and the valid BMA membership numbers, and answers every question from them.
 */
public final class InMemoryIcsServer {
    private static InMemoryIcsServer instance;

    // seed data
    private List<SimpleProduct> products;
    private List<IdentityImpl> identities;
    private List<License> licences;
    private List<AccessCode> accessCodes;
    private Set<String> bmaMembershipNumbers;

    // state
    private transient Map<String, Identity> identityById;
    private transient Map<String, Set<String>> parentIds;
    private transient Map<String, Set<String>> sessions;
    private transient Map<String, Set<String>> redemptions;
    private transient AtomicLong nextId;

    public static synchronized InMemoryIcsServer get() {
        if (instance == null) {
            try (Reader reader = new InputStreamReader(
                    InMemoryIcsServer.class.getResourceAsStream("/ics-seed.json"), StandardCharsets.UTF_8)) {
                instance = new Gson().fromJson(reader, InMemoryIcsServer.class);
            } catch (Exception e) {
                throw new IllegalStateException("cannot load the ICS stand-in's seed data", e);
            }
            instance.start();
        }
        return instance;
    }

    private void start() {
        identityById = new LinkedHashMap<String, Identity>();
        for (IdentityImpl identity : identities) {
            identityById.put(identity.getId().getValue(), identity);
        }
        parentIds = new HashMap<String, Set<String>>();
        sessions = new HashMap<String, Set<String>>();
        redemptions = new HashMap<String, Set<String>>();
        nextId = new AtomicLong(100000);
    }

    // sessions

    public synchronized String createSession(String username, String password, String ipAddress)
            throws NoAuthenticationDataException {
        Set<String> ids = new LinkedHashSet<String>();
        if (notBlank(username) || notBlank(password)) {
            Identity individual = findByUsername(username);
            if (individual == null || !notBlank(password) || !hasPassword(individual, username, password)) {
                throw new NoAuthenticationDataException("invalid username or password");
            }
            ids.add(individual.getId().getValue());
        }
        if (notBlank(ipAddress)) {
            for (Identity identity : identityById.values()) {
                if (isType(identity, IdentityType.ORGANISATION) && hasPropertyValue(identity, "ipAddress", ipAddress)) {
                    ids.add(identity.getId().getValue());
                }
            }
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, ids);
        return sessionId;
    }

    public synchronized boolean isSessionValid(String sessionId) {
        return sessions.containsKey(sessionId);
    }

    public synchronized Set<String> sessionIdentityIds(String sessionId) throws InvalidSessionException {
        Set<String> ids = sessions.get(sessionId);
        if (ids == null) {
            throw new InvalidSessionException("invalid session " + sessionId);
        }
        return ids;
    }

    public synchronized void terminateSession(String sessionId) throws InvalidSessionException {
        sessionIdentityIds(sessionId);
        sessions.remove(sessionId);
    }

    public synchronized List<Identity> sessionIdentities(String sessionId) throws InvalidSessionException {
        List<Identity> result = new ArrayList<Identity>();
        for (String id : sessionIdentityIds(sessionId)) {
            result.add(findIdentity(id));
        }
        return result;
    }

    public synchronized Identity sessionIdentity(String sessionId, IdentityType type) throws InvalidSessionException {
        for (Identity identity : sessionIdentities(sessionId)) {
            if (isType(identity, type)) {
                return identity;
            }
        }
        return null;
    }

    /** Puts the identity into the session in place of the session's individual. */
    public synchronized void signInIndividual(String sessionId, String identityId) throws IcsException {
        Set<String> ids = sessionIdentityIds(sessionId);
        Identity current = sessionIdentity(sessionId, IdentityType.INDIVIDUAL);
        if (current != null) {
            ids.remove(current.getId().getValue());
        }
        ids.add(stored(identityId).getId().getValue());
    }

    public synchronized void addToSession(String sessionId, String identityId) throws IcsException {
        sessionIdentityIds(sessionId).add(stored(identityId).getId().getValue());
    }

    // identities

    public synchronized Identity findIdentity(String id) {
        Identity identity = identityById.get(id);
        return identity == null ? null : new IdentityImpl(identity);
    }

    public synchronized Identity findByUsername(String username) {
        for (Identity identity : identityById.values()) {
            for (Authentication authentication : identity.getAuthentications()) {
                if (notBlank(username) && username.equalsIgnoreCase(authentication.getUsername())) {
                    return new IdentityImpl(identity);
                }
            }
        }
        return null;
    }

    /** A name without an index (emailAddress) also matches its indexed forms (emailAddress/0, ...). */
    public synchronized List<Identity> findByPropertyValue(String name, String value) {
        List<Identity> result = new ArrayList<Identity>();
        for (Identity identity : identityById.values()) {
            if (hasPropertyValue(identity, name, value)) {
                result.add(new IdentityImpl(identity));
            }
        }
        return result;
    }

    public synchronized Id createIdentity(Identity identity) throws IcsException {
        for (Authentication authentication : identity.getAuthentications()) {
            if (findByUsername(authentication.getUsername()) != null) {
                throw new IcsException("username " + authentication.getUsername() + " is already taken");
            }
        }
        IdentityImpl stored = new IdentityImpl(identity);
        stored.setId(new IdImpl(String.valueOf(nextId.incrementAndGet())));
        stored.getProperties().values().removeIf(value -> value == null);
        stored.setProperty("state", "enabled");
        identityById.put(stored.getId().getValue(), stored);
        return stored.getId();
    }

    /** Merges the given properties (a null value removes one) and replaces the authentications if some are given. */
    public synchronized void updateIdentity(Identity identity) throws IcsException {
        Identity stored = stored(identity.getId() == null ? null : identity.getId().getValue());
        for (Map.Entry<String, String> property : identity.getProperties().entrySet()) {
            if (property.getValue() == null) {
                stored.getProperties().remove(property.getKey());
            } else {
                stored.setProperty(property.getKey(), property.getValue());
            }
        }
        if (!identity.getAuthentications().isEmpty()) {
            stored.setAuthentications(new IdentityImpl(identity).getAuthentications());
        }
    }

    public synchronized void updatePassword(String identityId, String password) throws IcsException {
        for (Authentication authentication : stored(identityId).getAuthentications()) {
            authentication.setPassword(password);
        }
    }

    public synchronized void deleteIdentity(String identityId) throws IcsException {
        stored(identityId);
        identityById.remove(identityId);
        parentIds.remove(identityId);
        licences.removeIf(licence -> identityId.equals(licence.getIdentityId().getValue()));
        for (Set<String> ids : sessions.values()) {
            ids.remove(identityId);
        }
    }

    /** The one identity named name becomes (or stops being) a parent of the identity. */
    public synchronized void setParentByName(String identityId, String name, boolean assign) throws IcsException {
        List<Identity> named = findByPropertyValue("name", name);
        if (named.isEmpty()) {
            throw new IcsException("no identity named " + name);
        }
        if (named.size() > 1) {
            throw new MultipleIdentityException("more than one identity named " + name);
        }
        setParent(identityId, named.get(0).getId().getValue(), assign);
    }

    public synchronized void setParent(String identityId, String parentId, boolean assign) throws IcsException {
        stored(identityId);
        stored(parentId);
        Set<String> parents = parentIds.computeIfAbsent(identityId, id -> new LinkedHashSet<String>());
        if (assign) {
            parents.add(parentId);
        } else {
            parents.remove(parentId);
        }
    }

    // licences and products

    public synchronized List<License> getLicenses(String identityId, boolean includeParents) {
        Set<String> owners = new LinkedHashSet<String>();
        collectOwners(identityId, includeParents, owners);
        List<License> result = new ArrayList<License>();
        for (License licence : licences) {
            if (owners.contains(licence.getIdentityId().getValue())) {
                result.add(licence);
            }
        }
        return result;
    }

    public synchronized List<SimpleProduct> getSubscribedProducts(String identityId, boolean includeParents) {
        List<SimpleProduct> result = new ArrayList<SimpleProduct>();
        for (License licence : getLicenses(identityId, includeParents)) {
            SimpleProduct product = product(licence.getPropertyValue("productId"));
            if (product != null && isCurrent(licence, new Date()) && !result.contains(product)) {
                result.add(product);
            }
        }
        return result;
    }

    /** A session identity, or a parent of one, holds a current licence to a product that the uri or definition names. */
    public synchronized boolean authorized(String sessionId, String uri, String definition) throws InvalidSessionException {
        for (String identityId : sessionIdentityIds(sessionId)) {
            for (SimpleProduct product : getSubscribedProducts(identityId, true)) {
                String resourceUri = product.getPropertyValue("resourceUri");
                if ((uri != null && (uri.equals(product.getPropertyValue("definition"))
                        || (notBlank(resourceUri) && uri.startsWith(resourceUri))))
                        || (definition != null && definition.equals(product.getPropertyValue("definition")))) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized boolean hadLicence(String identityId, String productId, Date date, boolean includeParents) {
        for (License licence : getLicenses(identityId, includeParents)) {
            if (productId.equals(licence.getPropertyValue("productId")) && isCurrent(licence, date)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void addLicence(String identityId, String productId, Date start, Date end) throws IcsException {
        stored(identityId);
        if (product(productId) == null) {
            throw new IcsException("no product " + productId);
        }
        SimpleDateFormat format = new SimpleDateFormat(PropertyConverter.DATE_TIME_FORMAT);
        licences.add(new License(identityId, productId, format.format(start), format.format(end)));
    }

    // access codes and memberships

    public synchronized AccessCode findAccessCode(String code) {
        for (AccessCode accessCode : accessCodes) {
            if (accessCode.getCode().equalsIgnoreCase(code)) {
                return accessCode;
            }
        }
        return null;
    }

    public synchronized boolean hasRedeemed(AccessCode accessCode, String identityId) {
        return redemptions.getOrDefault(accessCode.getCode(), new HashSet<String>()).contains(identityId);
    }

    /** Records the use of the code and makes its organisation a parent of the individual. */
    public synchronized void redeem(AccessCode accessCode, String identityId) throws IcsException {
        setParent(identityId, accessCode.getOrganisationId().getValue(), true);
        redemptions.computeIfAbsent(accessCode.getCode(), code -> new HashSet<String>()).add(identityId);
        accessCode.use();
    }

    public synchronized boolean isBmaMember(String membershipNumber) {
        return bmaMembershipNumbers.contains(membershipNumber);
    }

    // helpers

    private Identity stored(String identityId) throws InvalidIdentityException {
        Identity identity = identityId == null ? null : identityById.get(identityId);
        if (identity == null) {
            throw new InvalidIdentityException("no identity " + identityId);
        }
        return identity;
    }

    private void collectOwners(String identityId, boolean includeParents, Set<String> owners) {
        if (owners.add(identityId) && includeParents) {
            for (String parentId : parentIds.getOrDefault(identityId, new HashSet<String>())) {
                collectOwners(parentId, true, owners);
            }
        }
    }

    private SimpleProduct product(String productId) {
        for (SimpleProduct product : products) {
            if (product.getId().getValue().equals(productId)) {
                return product;
            }
        }
        return null;
    }

    private static boolean isCurrent(License licence, Date date) {
        try {
            return !PropertyConverter.stringToDateTime(licence.getPropertyValue("start")).after(date)
                    && PropertyConverter.stringToDateTime(licence.getPropertyValue("expires")).after(date);
        } catch (ParseException e) {
            return false;
        }
    }

    private static boolean hasPassword(Identity identity, String username, String password) {
        for (Authentication authentication : identity.getAuthentications()) {
            if (username.equalsIgnoreCase(authentication.getUsername()) && password.equals(authentication.getPassword())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasPropertyValue(Identity identity, String name, String value) {
        for (Map.Entry<String, String> property : identity.getProperties().entrySet()) {
            String key = property.getKey();
            if ((key.equals(name) || (!name.contains("/") && key.startsWith(name + "/")))
                    && property.getValue() != null && property.getValue().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isType(Identity identity, IdentityType type) {
        return type.getValue().equals(identity.getPropertyValue("type"));
    }

    private static boolean notBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
