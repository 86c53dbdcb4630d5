/*
 * Device-update reply listing client licenses; the list starts empty rather than null.
 */
package com.galviren.comicchat.Model.ChatService;

import java.util.ArrayList;

public class DeviceUpdateResponse extends ChatResponse {

    public ArrayList<ClientLicense> Licenses;

    public DeviceUpdateResponse() {
        Licenses = new ArrayList<ClientLicense>();
    }

}
