/*
 * Stand-in for Facebook's sign-in service (see com.facebook.Session): a user as the stand-in
 * graph answers it.
 */
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();
}
