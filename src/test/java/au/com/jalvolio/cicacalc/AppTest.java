/*
 * Drives the app's screens under Robolectric. Each test builds activities, changes their views,
 * and checks the resulting text, visibility, started intents and saved preferences. The helpers
 * calculator, pick, type and text shorten these steps. Contacts is a test contacts provider,
 * registered only in the contacts test. Robolectric gives each test a fresh application, so saved
 * terms, addresses and numbers never carry over from one test to the next.
 */
package au.com.jalvolio.cicacalc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.jalvolio.cicacalc.data.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith( RobolectricTestRunner.class )
public class AppTest
{
    /** Stands in for the contacts app's provider: contact 7 has two numbers. */
    public static class Contacts extends ContentProvider
    {
        /**
         * Keeps the last phone cursor handed out, so the test can check afterwards that the
         * activity closed it.
         */
        static Cursor lastPhones;

        @Override
        public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
        {
            // A contact lookup, on a path under /contacts, gets one row: the id taken from the URI
            // and a flag saying the contact has numbers. Any other query is treated as the phone
            // lookup.
            if( uri.getPath().startsWith( "/contacts" ) )
            {
                MatrixCursor contact = new MatrixCursor( new String[]{ ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER } );
                contact.addRow( new Object[]{ ContentUris.parseId( uri ), "1" } );
                return contact;
            }
            MatrixCursor phones = new MatrixCursor( new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER } );
            // Only contact 7 has numbers, and the phone query must pass the contact id as its
            // first selection argument; otherwise no rows come back.
            if( selectionArgs[0].equals( "7" ) )
            {
                phones.addRow( new Object[]{ "0400 000 007" } );
                phones.addRow( new Object[]{ "02 9000 0007" } );
            }
            return lastPhones = phones;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType( Uri uri ) { return null; }
        @Override public Uri insert( Uri uri, ContentValues values ) { return null; }
        @Override public int delete( Uri uri, String selection, String[] selectionArgs ) { return 0; }
        @Override public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) { return 0; }
    }

    @Test
    public void launcherStartsCalculatorBehindTermsThatLast()
    {
        // The launch intent comes from the manifest, so this checks that the calculator is the
        // launcher activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage( "au.com.jalvolio.cicacalc" );
        assertEquals( GroundPressureActivity.class.getName(), launch.getComponent().getClassName() );
        GroundPressureActivity activity = Robolectric.buildActivity( GroundPressureActivity.class, launch ).setup().get();
        assertEquals( "CICA Outrigger App", activity.getTitle().toString() );
        // The contacts permission is requested as soon as the screen opens, before the terms are
        // agreed to.
        assertArrayEquals( new String[]{ Manifest.permission.READ_CONTACTS }, shadowOf( activity ).getLastRequestedPermission().requestedPermissions );
        assertEquals( View.VISIBLE, activity.findViewById( R.id.termsView ).getVisibility() );
        assertEquals( View.GONE, activity.findViewById( R.id.calc_form ).getVisibility() );

        activity.findViewById( R.id.agree ).performClick();
        assertEquals( View.GONE, activity.findViewById( R.id.termsView ).getVisibility() );
        assertEquals( View.VISIBLE, activity.findViewById( R.id.calc_form ).getVisibility() );

        // A second activity starts with the form already shown: the agreement is read back from
        // saved preferences, not kept in the first activity.
        GroundPressureActivity again = Robolectric.buildActivity( GroundPressureActivity.class, launch ).setup().get();
        assertEquals( View.GONE, again.findViewById( R.id.termsView ).getVisibility() );
        assertEquals( View.VISIBLE, again.findViewById( R.id.calc_form ).getVisibility() );
    }

    @Test
    public void calculatorFollowsEveryEditAndOtherTakesItsOwnMaximum()
    {
        GroundPressureActivity activity = calculator( "50", "10", "1", "1" );
        type( activity, R.id.nonSquareMatLength, ".5" );
        // The figures agree with one another: 200 t/m² is 2000 kPa (×10), the required area is
        // 0.1950 = 39 / 200, and the minimum width is 0.3900 = 0.1950 / 0.5, the non-square length
        // typed above.
        assertEquals( "200 t/m² 2000 kPa", text( activity, R.id.maxGroundPressure ) );
        assertEquals( "1.00 m²", text( activity, R.id.matArea ) );
        assertEquals( "39 t/m² 390 kPa", text( activity, R.id.groundPressure ) );
        assertEquals( "0.1950 m²", text( activity, R.id.areaRequired ) );
        assertEquals( "0.3900 m", text( activity, R.id.minWidth ) );

        ((Spinner) activity.findViewById( R.id.groundType )).setSelection( 9 );
        // The spinner reports its new selection through the main looper, so the looper is idled
        // before the other maximum is typed.
        shadowOf( Looper.getMainLooper() ).idle();
        type( activity, R.id.maxGroundPressureOther, "30" );
        // With a maximum of 30, the same 39 t/m² needs 39 / 30 = 1.3000 m², and 1.3 / 0.5 gives
        // the 2.6000 m width.
        assertEquals( "30 t/m² 300 kPa", text( activity, R.id.maxGroundPressure ) );
        assertEquals( "1.3000 m²", text( activity, R.id.areaRequired ) );
        assertEquals( "2.6000 m", text( activity, R.id.minWidth ) );
    }

    @Test
    public void showResultsChecksTheFormThenOpensTheResults()
    {
        GroundPressureActivity activity = calculator( "50", "10", "", "" );
        // An empty make and model stop the click with a toast, and no activity is started.
        activity.findViewById( R.id.showResults ).performClick();
        assertEquals( "Please enter crane make and model", ShadowToast.getTextOfLatestToast() );
        assertNull( shadowOf( activity ).getNextStartedActivity() );

        type( activity, R.id.makeModel, "Crane X" );
        activity.findViewById( R.id.showResults ).performClick();
        // The results screen is built from the started intent alone, so the intent must carry
        // every figure shown.
        GroundPressureResultsActivity results = Robolectric.buildActivity( GroundPressureResultsActivity.class, shadowOf( activity ).getNextStartedActivity() ).setup().get();
        assertEquals( "50t Crane X", text( results, R.id.crane ) );
        assertEquals( "10t", text( results, R.id.load ) );
        // With no mat size, outrigger and percentage fall back to N/A, but the required area is
        // still shown.
        assertEquals( "N/A", text( results, R.id.outrigger ) );
        assertEquals( "N/A", text( results, R.id.percentage ) );
        assertEquals( "0.1950 m²", text( results, R.id.areaRequired ) );

        // The calculator is still open, so typing here and clicking again sends the new mat size.
        type( activity, R.id.matLength, "0.5" );
        type( activity, R.id.matWidth, "0.25" );
        activity.findViewById( R.id.showResults ).performClick();
        results = Robolectric.buildActivity( GroundPressureResultsActivity.class, shadowOf( activity ).getNextStartedActivity() ).setup().get();
        // 0.5 × 0.25 = 0.125 m², shown rounded as 0.13. Then 39 t / 0.125 m² = 312 t/m², which is
        // 156% of the 200 t/m² maximum.
        assertEquals( "0.50 m x 0.25 m (0.13 m²)", text( results, R.id.outrigger ) );
        assertEquals( "312 t/m² 3120 kPa", text( results, R.id.groundPressure ) );
        assertEquals( "156% Stop work and reassess", text( results, R.id.percentage ) );
        assertEquals( ContextCompat.getColor( results, R.color.colorRed ), ((TextView) results.findViewById( R.id.percentage )).getCurrentTextColor() );
        // The square mat's side is the square root of the required area: √0.195 ≈ 0.4416 m.
        assertEquals( "0.4416 m x 0.4416 m", text( results, R.id.dimensions ) );
    }

    @Test
    public void savedAddressPickerFillsTheEmailField()
    {
        // The addresses are saved out of order; the sorted list puts the office address first, so
        // row 1 is the site address.
        new Service().addEmail( "site@crane.test" );
        new Service().addEmail( "office@crane.test" );
        GroundPressureResultsActivity results = Robolectric.setupActivity( GroundPressureResultsActivity.class );
        pick( results, "Saved addresses", EmailsActivity.class, R.id.emailListView, 1 );
        assertEquals( "site@crane.test", text( results, R.id.email ) );
    }

    @Test
    public void savedNumberPickerFillsTheMobileField()
    {
        // Stored sets are sorted, so the number ending 001 is row 0 even though it was added
        // second.
        new Service().addMobile( "0400 000 002" );
        new Service().addMobile( "0400 000 001" );
        GroundPressureResultsActivity results = Robolectric.setupActivity( GroundPressureResultsActivity.class );
        pick( results, "Saved numbers", PhonesActivity.class, R.id.phoneListView, 0 );
        assertEquals( "0400 000 001", text( results, R.id.mobile ) );
    }

    @Test
    public void menuAddsTheContactsFirstNumber()
    {
        // Registers the test provider under the contacts authority, so the activity's contact
        // queries reach it.
        Robolectric.setupContentProvider( Contacts.class, ContactsContract.AUTHORITY );
        PhonesActivity phones = Robolectric.setupActivity( PhonesActivity.class );
        shadowOf( phones ).clickMenuItem( R.id.addPhone );
        Intent picker = shadowOf( phones ).getNextStartedActivityForResult().intent;
        assertEquals( Intent.ACTION_PICK, picker.getAction() );

        // Returns a pick of contact 7, as the system picker would.
        shadowOf( phones ).receiveResult( picker, Activity.RESULT_OK, new Intent().setData( ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, 7 ) ) );
        ListView list = phones.findViewById( R.id.phoneListView );
        // Contact 7 has two numbers, but only the first is listed and saved.
        assertEquals( 1, list.getAdapter().getCount() );
        assertEquals( "0400 000 007", ((Phone) list.getAdapter().getItem( 0 )).mobile );
        assertEquals( "0400 000 007", new Service().phones().get( 0 ).mobile );
        // The activity must close its phone cursor after reading it.
        assertTrue( Contacts.lastPhones.isClosed() );
    }

    /** Starts the calculator with contacts allowed, agrees to the terms and fills the masses and mat size. */
    private static GroundPressureActivity calculator( String crane, String load, String length, String width )
    {
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.READ_CONTACTS );
        GroundPressureActivity activity = Robolectric.setupActivity( GroundPressureActivity.class );
        activity.findViewById( R.id.agree ).performClick();
        // Runs any work the agree click posted to the main thread before the fields are filled.
        shadowOf( Looper.getMainLooper() ).idle();
        type( activity, R.id.craneMass, crane );
        type( activity, R.id.loadMass, load );
        type( activity, R.id.matLength, length );
        type( activity, R.id.matWidth, width );
        return activity;
    }

    /** Taps the button with this label, the row at pos of the picker it opens, and hands its result back. */
    private static void pick( GroundPressureResultsActivity results, String label, Class<? extends Activity> pickerClass, int listId, int pos )
    {
        // Collects every view whose text matches label; the first match is taken as the button.
        ArrayList<View> buttons = new ArrayList<>();
        results.getWindow().getDecorView().findViewsWithText( buttons, label, View.FIND_VIEWS_WITH_TEXT );
        buttons.get( 0 ).performClick();
        // The same request intent both builds the picker and routes its result back.
        Intent request = shadowOf( results ).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity( pickerClass, request ).setup().get();
        ListView list = picker.findViewById( listId );
        // Both pickers are seeded with exactly two entries before this is called.
        assertEquals( 2, list.getAdapter().getCount() );
        // Calls the list's item-click listener as a tap on row pos would; pos also serves as the
        // row id.
        list.performItemClick( null, pos, pos );
        // Delivers the picker's result code and intent to the results screen, as Android does when
        // the picker finishes.
        shadowOf( results ).receiveResult( request, shadowOf( picker ).getResultCode(), shadowOf( picker ).getResultIntent() );
    }

    /**
     * setText runs the view's TextWatchers before it returns, so any recalculation is already done
     * when this returns.
     */
    static void type( Activity activity, int id, String text )
    {
        ((TextView) activity.findViewById( id )).setText( text );
    }

    static String text( Activity activity, int id )
    {
        return ((TextView) activity.findViewById( id )).getText().toString();
    }
}
