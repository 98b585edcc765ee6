/*
 * Checked exception that carries an optional message.
 */
package com.obvozo.aneiv.ng.lite;

public class DataException extends Exception {
    public DataException() {

    }

    public DataException(String msg) {
        super(msg);
    }
}
