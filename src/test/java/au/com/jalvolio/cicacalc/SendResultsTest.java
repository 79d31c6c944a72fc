/*
 * Runs the real RemoteConnection against a local PortalServer on the port named in the app's base
 * address. A fresh server is started in a temporary folder before each test and stopped after it.
 * Each test edits the results screen, clicks send, then waits for the reply that the AsyncTask
 * posts back. It then checks the toast, the started SMS intent and what Service saved.
 */
package au.com.jalvolio.cicacalc;

import static au.com.jalvolio.cicacalc.AppTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import au.com.jalvolio.cicacalc.data.Constants;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/** The results screen's emailing and texting of results against the portal stand-in in stubs/. */
@RunWith( RobolectricTestRunner.class )
public class SendResultsTest
{
    /**
     * JUnit deletes the folder, and so every file the server wrote, after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer portal;
    private GroundPressureResultsActivity results;

    @Before
    public void start() throws Exception
    {
        portal = PortalServer.start( 8080, folder.getRoot() );
        // The extras give the results screen a 50 t crane, a 10 t load and a make and model, so it
        // has figures to send.
        Intent intent = new Intent( RuntimeEnvironment.getApplication(), GroundPressureResultsActivity.class )
                .putExtra( "cM", 50f ).putExtra( "L", 10f ).putExtra( "makeModel", "Crane X" );
        results = Robolectric.buildActivity( GroundPressureResultsActivity.class, intent ).setup().get();
    }

    @After
    public void stop()
    {
        // Stopping frees the port for the next test's server; a delay of 0 does not wait for open
        // exchanges.
        portal.stop( 0 );
    }

    @Test
    public void sentEmailIsConfirmedAndItsAddressSaved() throws Exception
    {
        email( "site@crane.test" );
        assertEquals( "Results sent to site@crane.test", ShadowToast.getTextOfLatestToast() );
        // A sent email saves its address, so the address is offered next time.
        assertEquals( Arrays.asList( "site@crane.test" ), new Service().emails() );
    }

    @Test
    public void refusedEmailShowsThePortalsError() throws Exception
    {
        email( "site.crane.test" );
        assertEquals( "Could not send results email: 'site.crane.test' is not an email address", ShadowToast.getTextOfLatestToast() );
        // An address the portal refuses is not saved.
        assertEquals( Collections.emptyList(), new Service().emails() );
    }

    @Test
    public void noPortalMeansNoEmail() throws Exception
    {
        // With the server stopped, the connection fails and RemoteConnection returns null, so the
        // toast carries no portal detail.
        portal.stop( 0 );
        email( "site@crane.test" );
        assertEquals( "Could not send results email", ShadowToast.getTextOfLatestToast() );
    }

    @Test
    public void smsTextsTheLinkToTheResultsPdf() throws Exception
    {
        type( results, R.id.mobile, "0400 000 001" );
        results.findViewById( R.id.smsResults ).performClick();
        // peek leaves the intent queued, so the next line can take it.
        waitFor( () -> shadowOf( results ).peekNextStartedActivity() != null );
        Intent sms = shadowOf( results ).getNextStartedActivity();
        assertEquals( Intent.ACTION_SENDTO, sms.getAction() );
        assertEquals( "sms:0400 000 001", sms.getDataString() );
        // The SMS body is the base address followed by the path the portal returned for the new
        // PDF.
        assertTrue( sms.getStringExtra( "sms_body" ), sms.getStringExtra( "sms_body" ).matches( Constants.APP_URL + "files/[^/]+\\.pdf" ) );
        assertEquals( "0400 000 001", new Service().phones().get( 0 ).mobile );
    }

    private void email( String address ) throws InterruptedException
    {
        type( results, R.id.email, address );
        results.findViewById( R.id.emailResults ).performClick();
        // The toast appears only when the reply, or its failure, reaches the main thread.
        waitFor( () -> ShadowToast.getLatestToast() != null );
    }

    /** Idles the main looper, where the AsyncTask delivers its reply, until done or ten seconds pass. */
    private static void waitFor( BooleanSupplier done ) throws InterruptedException
    {
        // The loop does not fail on timeout; the assertions that follow report what is missing.
        for( int i = 0; i < 200 && !done.getAsBoolean(); i++ )
        {
            Thread.sleep( 50 );
            // Idling runs onPostExecute if the background request has finished; sleeping first
            // gives the request time.
            shadowOf( Looper.getMainLooper() ).idle();
        }
    }
}
