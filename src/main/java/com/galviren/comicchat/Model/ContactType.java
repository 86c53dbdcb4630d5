/*
 * Contact sources with int codes; Email 0 and Facebook 1 match ProviderType's codes for the same
 * names.
 */
package com.galviren.comicchat.Model;

public enum ContactType {
    Email (0),
    Facebook (1);

    private final int option;

    ContactType(int option) {

        this.option = option;
    }

    public int getValue() {
        return option;
    }
}
