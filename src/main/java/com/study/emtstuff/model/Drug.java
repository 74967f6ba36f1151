/*
 * Holds one drug's text fields and the lists that JsonSerializer fills while decoding. The list
 * getters return the internal lists themselves, so changes made through them alter the Drug.
 */
package com.study.emtstuff.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Drug implements Serializable {

    /**
     * Runs parallel to scopesFilter: the decoder appends to both once per scope entry, so equal
     * indices refer to the same scope.
     */
    private final ArrayList<Scope> scopes = new ArrayList<>(4);
    /**
     * Holds integer scope identifiers; the capacity of 4 only presizes the list and does not cap
     * it.
     */
    private final ArrayList<Integer> scopesFilter = new ArrayList<>(4);
    private final ArrayList<String> drugClasses = new ArrayList<>();
    private final ArrayList<String> indications = new ArrayList<>();
    private final ArrayList<String> contraindications = new ArrayList<>();
    /**
     * All null until set; the decoder sets each one from a string field of the same drug entry.
     */
    private String name, brandName, notes, administration, interactions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getNotes() {
        return notes;
    }

    public String getAdministration() {
        return administration;
    }

    public String getInteractions() {
        return interactions;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setAdministration(String administration) {
        this.administration = administration;
    }

    public void setInteractions(String interactions) {
        this.interactions = interactions;
    }

    public ArrayList<String> getIndications() {
        return indications;
    }

    public void addIndications(String indication) {
        this.indications.add(indication);
    }

    public ArrayList<String> getContraindications() {
        return contraindications;
    }

    public void addContraindications(String contraindication) {
        this.contraindications.add(contraindication);
    }

    public ArrayList<String> getDrugClasses() {
        return drugClasses;
    }

    public void addDrugClass(String drugClass) {
        this.drugClasses.add(drugClass);
    }

    public ArrayList<Scope> getScopes() {
        return scopes;
    }

    public void addScopes(Scope scope) {
        this.scopes.add(scope);
    }

    /**
     * An int argument selects this overload, which writes to the filter list instead of scopes.
     */
    public void addScopes(int scopeInt) {
        this.scopesFilter.add(scopeInt);
    }

    public ArrayList<Integer> getScopesFilter() {
        return scopesFilter;
    }
}
