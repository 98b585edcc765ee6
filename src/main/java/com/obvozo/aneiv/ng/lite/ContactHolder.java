/*
 * Declares two accessors, one returning a contact string and one returning a name.
 */
package com.obvozo.aneiv.ng.lite;

public interface ContactHolder {
    public String getContact();
    public String getName();

}
