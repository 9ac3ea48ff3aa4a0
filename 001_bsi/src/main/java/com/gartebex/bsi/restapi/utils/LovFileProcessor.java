/*
 * Reads a list-of-values XML document and collects its country codes and medical specialty values.
 * It also sorts the profession codes of three tiers into sets of selectable codes. Every tier-3
 * code is selectable. A tier-2 code is selectable only if no tier-3 entry names it as parent. A
 * tier-1 code is selectable only if no selectable tier-2 entry names it as parent. All parsing
 * happens in the constructor, which also fills parent maps from tier 3 to tier 2 and from tier 2
 * to tier 1. After that, the getters and filterValidProfessions read the filled collections.
 */
package com.gartebex.bsi.restapi.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class LovFileProcessor {
    /**
     * Codes that may be chosen, one set per tier, filled only by the constructor.
     */
    private Set<String> setProfessions3 = new HashSet<String>();
    private Set<String> setProfessions2 = new HashSet<String>();
    private Set<String> setProfessions1 = new HashSet<String>();

    /**
     * Maps each tier-2 code to its tier-1 parent; mapTier3 maps each tier-3 code to its tier-2
     * parent.
     */
    private Map<String, String> mapTier2 = new HashMap<String, String>();
    private Map<String, String> mapTier3 = new HashMap<String, String>();
    /**
     * Tier-2 codes that have at least one tier-3 child, and tier-1 codes that have at least one
     * selectable tier-2 child.
     */
    private Set<String> tier2Groups = new HashSet<String>();
    private Set<String> tier1Groups = new HashSet<String>();
    private Set<String> countryCodes = new HashSet<String>();
    private Set<String> specialties = new HashSet<String>();

    /**
     * locUrl is handed to SAXReader.read as a URL or system ID. If one of the five lovitem ids is
     * absent, selectSingleNode returns null and the following elements() call throws a
     * NullPointerException, so the document must contain all of them.
     */
    public LovFileProcessor(String locUrl) throws Exception {
        SAXReader reader = new SAXReader();
        // do not resolve external entities from the LOV file
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document docLov = reader.read(locUrl);

        // The "//" XPath searches the whole document, and only the first lovitem with a matching
        // id is used.
        Element tier3 = (Element) docLov.getRootElement().selectSingleNode("//lovitem[@id='professionTier3']");
        Element tier2 = (Element) docLov.getRootElement().selectSingleNode("//lovitem[@id='professionTier2']");
        Element tier1 = (Element) docLov.getRootElement().selectSingleNode("//lovitem[@id='professionTier1']");

        Element countries = (Element) docLov.getRootElement().selectSingleNode("//lovitem[@id='country']");
        List<Element> elementCountryCodes = countries.elements();

        // Each child's value attribute is stored, so duplicate values collapse into one entry; a
        // child without that attribute adds null.
        for (Element elementCountryCode : elementCountryCodes) {
            countryCodes.add(elementCountryCode.attributeValue("value"));
        }

        Element medicalSpecialties = (Element) docLov.getRootElement().selectSingleNode("//lovitem[@id='medicalSpecialty']");
        List<Element> elementSpecialties = medicalSpecialties.elements();

        for (Element elementSpecialty : elementSpecialties) {
            specialties.add(elementSpecialty.attributeValue("value"));
        }

        List<Element> elementsTier3 = tier3.elements();
        List<Element> elementsTier2 = tier2.elements();
        List<Element> elementsTier1 = tier1.elements();


        Document document = DocumentHelper.createDocument();
        Element root = DocumentHelper.createElement("professions");

        setProfessions3 = new HashSet<String>();
        setProfessions2 = new HashSet<String>();
        setProfessions1 = new HashSet<String>();

        mapTier2 = new HashMap<String, String>();
        mapTier3 = new HashMap<String, String>();

        tier2Groups = new HashSet<String>();
        tier1Groups = new HashSet<String>();

        Element profession = DocumentHelper.createElement("profession");

        // This loop must run before the tier-2 loop, because the tier-2 check reads tier2Groups.
        for (Element elementTier3 : elementsTier3) {
            String tier3Code = elementTier3.attributeValue("value");
            setProfessions3.add(tier3Code);
            String tier2Group = elementTier3.attributeValue("dependsParentValue");
            tier2Groups.add(tier2Group);
            mapTier3.put(tier3Code, tier2Group);
        }

        for (Element elementTier2 : elementsTier2) {
            String profTier2Code = elementTier2.attributeValue("value");
            String tier1Group = elementTier2.attributeValue("dependsParentValue");

            // Example: a tier-3 entry with dependsParentValue "X" puts X into tier2Groups, so
            // tier-2 code X is not selectable and its parent is not added to tier1Groups; a tier-2
            // code with no tier-3 children is selectable and marks its parent.
            if (!tier2Groups.contains(profTier2Code)) {
                setProfessions2.add(profTier2Code);
                tier1Groups.add(tier1Group);
            }

            // Every tier-2 code is mapped to its parent, whether it is selectable or not.
            mapTier2.put(profTier2Code, tier1Group);
        }

        for (Element elementTier1 : elementsTier1) {
            String profTier1Code = elementTier1.attributeValue("value");

            // A tier-1 code whose tier-2 children all have tier-3 children is still selectable,
            // because tier1Groups only holds parents of selectable tier-2 codes.
            if (!tier1Groups.contains(profTier1Code)) {
                setProfessions1.add(profTier1Code);
            }
        }
    }

    /**
     * Keeps the input order and any duplicates, and drops codes found in none of the three tier
     * sets; an empty list gives an empty result, and a null list throws.
     */
    public List<String> filterValidProfessions(List<String> professions) {
        List<String> validProfessions = new ArrayList<String>();

        for (String profession : professions) {
            if (getSetProfessions1().contains(profession) ||
                    getSetProfessions2().contains(profession) ||
                    getSetProfessions3().contains(profession)) {
                validProfessions.add(profession);
            }
        }

        return validProfessions;
    }

    /**
     * Each getter returns the internal collection itself, so a caller's changes alter this
     * instance's state.
     */
    public Set<String> getCountryCodes() {
        return countryCodes;
    }

    public Set<String> getSpecialties() {
        return specialties;
    }

    public Set<String> getSetProfessions3() {
        return setProfessions3;
    }

    public Set<String> getSetProfessions2() {
        return setProfessions2;
    }

    public Set<String> getSetProfessions1() {
        return setProfessions1;
    }

    public Map<String, String> getMapTier2() {
        return mapTier2;
    }

    public Map<String, String> getMapTier3() {
        return mapTier3;
    }

    public Set<String> getTier2Groups() {
        return tier2Groups;
    }

    public Set<String> getTier1Groups() {
        return tier1Groups;
    }
}
