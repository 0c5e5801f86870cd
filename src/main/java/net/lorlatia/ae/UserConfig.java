/*
 * Holds a compile-time debug flag, fixed at false.
 */
package net.lorlatia.ae;

public final class UserConfig {
    public final static boolean DEBUG = false;
}
