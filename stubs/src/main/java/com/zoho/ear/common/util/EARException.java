// Stand-in for the EAR key agent (not on any registry): its checked exception.
package com.zoho.ear.common.util;

public class EARException extends Exception {

    public EARException(String message) {
        super(message);
    }
}
