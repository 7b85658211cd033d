/*
 * Holds a shared action string constant for the concerts-updated broadcast.
 */
package se.garvera.play.config;

public class BroadcastActions {
    public static String concertsUpdatedAction = "se.garvera.play.CONCERTS_UPDATED";
}
