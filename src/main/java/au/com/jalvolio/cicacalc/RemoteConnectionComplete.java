/*
 * Callers of RemoteConnection implement this; the method runs once per executed task.
 */
package au.com.jalvolio.cicacalc;

import org.json.JSONObject;

/**
 * Receives the portal's reply to a RemoteConnection on the main thread, or null when there was none.
 */
public interface RemoteConnectionComplete
{
    void remoteConnectionComplete( JSONObject result );
}
