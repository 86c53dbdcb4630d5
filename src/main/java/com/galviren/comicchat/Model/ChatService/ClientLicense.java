/*
 * Mutable license record holding an entity reference and an active date range.
 */
package com.galviren.comicchat.Model.ChatService;

import java.util.Date;

public class ClientLicense
{

    public long Id;

    public int EntityType;

    public long EntityId;

    public String Name;

    public Date ActiveFrom;

    public Date ActiveTo;

}
