/*
 * Carries an account as plain values: sixteen strings and two string lists, each with its own
 * getter and setter that check nothing, so any field may be null and fields may be filled in any
 * order.
 */
package com.gartebex.bsi.restapi.dto;

import java.util.List;

/**
 * A customer account in the form the REST API and the service adaptors exchange.
 */
public class AccountDTO {
    /**
     * No format or uniqueness check is made here, so two objects can carry the same account id.
     */
    private String accountId;
    private String email;
    /**
     * The password is stored exactly as given and getPassword returns it unchanged; this class
     * neither hashes nor hides it.
     */
    private String password;
    private String title;
    private String givenName;
    private String familyName;
    private String address;
    private String city;
    private String province;
    private String postalCode;
    private String country;
    private String organisation;
    private String telephone;
    private String bmaNumber;
    /**
     * The year is kept as text, not as a number, so no range or format is checked and any string
     * is accepted.
     */
    private String graduationYear;
    /**
     * Both lists are held by reference: the setter keeps the caller's list object and the getter
     * hands back that same object, so later changes made through either side show up in this
     * object, and a null list stays null.
     */
    private List<String> specialties;
    private List<String> professions;
    /**
     * A single product label per account, stored apart from the specialty and profession lists,
     * with nothing here tying them together.
     */
    private String product;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getOrganisation() {
        return organisation;
    }

    public void setOrganisation(String organisation) {
        this.organisation = organisation;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getBmaNumber() {
        return bmaNumber;
    }

    public void setBmaNumber(String bmaNumber) {
        this.bmaNumber = bmaNumber;
    }

    public String getGraduationYear() {
        return graduationYear;
    }

    public void setGraduationYear(String graduationYear) {
        this.graduationYear = graduationYear;
    }

    public List<String> getSpecialties() {
        return specialties;
    }

    /**
     * Assigns the given list directly, without a copy or a null check, so an empty list and a null
     * list stay distinct.
     */
    public void setSpecialties(List<String> specialties) {
        this.specialties = specialties;
    }

    public List<String> getProfessions() {
        return professions;
    }

    public void setProfessions(List<String> professions) {
        this.professions = professions;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }
}
