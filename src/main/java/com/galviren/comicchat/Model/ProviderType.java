/*
 * Login provider kinds with fixed int codes from 0 to 4; DataProvider stores these codes and maps
 * them back.
 */
package com.galviren.comicchat.Model;

public enum ProviderType {
    Email (0),
    Facebook (1),
    Google (2),
    Exchange (3),
    PhoneNumber (4);

    private final int option;

    ProviderType(int option) {

        this.option = option;
    }

    public int getValue() {
        return option;
    }
}
