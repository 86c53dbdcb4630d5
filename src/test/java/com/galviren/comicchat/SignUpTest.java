/*
 * Signs a new user up with a typed address through the inherited signUp helper, then checks that
 * the stored user has that address and counts as verified.
 */
package com.galviren.comicchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galviren.comicchat.State.AppState;

import org.junit.Test;

public class SignUpTest extends ChatTestBase {

    @Test
    public void signUpWithATypedEmailThenVerifyThePhone() throws Exception {
        signUp("ann@example.com");

        assertEquals("ann@example.com", AppState.getUser().Email);
        assertTrue(AppState.IsVerified());
    }
}
