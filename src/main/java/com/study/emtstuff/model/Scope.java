/*
 * Name and note of one scope entry. The setters return this so calls can be chained, as the
 * decoder does when building one.
 */
package com.study.emtstuff.model;

import java.io.Serializable;

public class Scope implements Serializable {

    private String name;
    private String note;

    public Scope setName(String name) {
        this.name = name;
        return this;
    }

    public Scope setNote(String note) {
        this.note = note;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }
}
