/*
 * Holds one custom permission name as a string constant for use in code.
 */
package com.misabex.econtact;

public final class Manifest {
    public static final class permission {
        public static final String READ_ECONTACT_PROVIDER="com.misabex.econtact.permission.READ_ECONTACT_PROVIDER";
    }
}
