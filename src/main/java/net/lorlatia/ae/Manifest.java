/*
 * Declares this package's permission name as a nested string constant.
 */
package net.lorlatia.ae;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.lorlatia.ae.permission.C2D_MESSAGE";
    }
}
