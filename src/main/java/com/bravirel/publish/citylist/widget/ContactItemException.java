/*
 * Checked exception for contact-item errors, with or without a message.
 */
package com.bravirel.publish.citylist.widget;

public class ContactItemException extends Exception {

    public ContactItemException() {
        super();
    }

    public ContactItemException(String msg) {
        super(msg);
    }

}
