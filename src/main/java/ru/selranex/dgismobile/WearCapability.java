/*
 * Holds one public string constant, CAPABILITY_WEAR_APP, and no behavior.
 */
package ru.selranex.dgismobile;

public class WearCapability {

    public static final String CAPABILITY_WEAR_APP = "verify_remote_urbi_wear_app";

}
