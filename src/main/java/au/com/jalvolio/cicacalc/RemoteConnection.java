/*
 * A caller builds the task with the route parts, params and callback, then starts it with
 * execute(). doInBackground does the blocking HTTP exchange off the main thread, and onPostExecute
 * hands the result to the callback on the main thread. An AsyncTask instance runs only once, so
 * each request needs a new RemoteConnection.
 */
package au.com.jalvolio.cicacalc;

import android.os.AsyncTask;

import au.com.jalvolio.cicacalc.data.Constants;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * POSTs params as JSON to Constants.APP_URL + module/controller/action in the background and hands
 * the reply, parsed as a JSONObject, to the callback. Any failure gives null.
 */
public class RemoteConnection extends AsyncTask<Void, Void, JSONObject>
{
    private String url;
    private JSONObject params;
    private RemoteConnectionComplete callback;

    public RemoteConnection( String module, String controller, String action, JSONObject params, RemoteConnectionComplete callback )
    {
        // The base address ends in its own slash, so route parts a, b and c give the base followed
        // by a/b/c.
        this.url = Constants.APP_URL + module + "/" + controller + "/" + action;
        this.params = params;
        this.callback = callback;
    }

    @Override
    protected JSONObject doInBackground( Void... unused )
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
            connection.setRequestMethod( "POST" );
            connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
            connection.setDoOutput( true );
            OutputStream out = connection.getOutputStream();
            out.write( params.toString().getBytes( "UTF-8" ) );
            out.close();

            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body gives "", which JSONObject rejects, so the result
            // is null.
            Scanner in = new Scanner( connection.getInputStream(), "UTF-8" ).useDelimiter( "\\A" );
            return new JSONObject( in.hasNext() ? in.next() : "" );
        }
        catch( Exception e )
        {
            // An unreachable server, an error status (getInputStream throws for 4xx and 5xx
            // replies) and a reply that is not a JSON object all end here.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute( JSONObject result )
    {
        callback.remoteConnectionComplete( result );
    }
}
