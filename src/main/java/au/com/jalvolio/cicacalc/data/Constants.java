/*
 * Holds the single base address that RemoteConnection puts in front of every request route.
 */
package au.com.jalvolio.cicacalc.data;

public class Constants
{
    /**
     * The portal server's base address. The SMS link is this followed by the path the portal
     * returns.
     */
    public static final String APP_URL = "http://localhost:8080/";
}
