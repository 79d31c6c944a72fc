/*
 * Shows the ground pressure results passed in the intent extras from GroundPressureActivity and
 * lets the user send them by email or as an SMS link. onCreate reads the extras into fields and
 * fills each result view once; the send buttons then build a JSON payload from those same fields.
 * Email goes through a RemoteConnection whose callback is this activity's
 * remoteConnectionComplete. SMS uses its own callback, which opens the messaging app with a link
 * to the generated PDF. showEmails and showPhones open picker activities, and the address or
 * number chosen there comes back through onActivityResult into the matching field.
 */
package au.com.jalvolio.cicacalc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.jalvolio.cicacalc.data.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class GroundPressureResultsActivity extends AppCompatActivity implements RemoteConnectionComplete
{
    /**
     * Used both as request codes and as the result codes the picker activities set;
     * onActivityResult branches on the result code. PhonesActivity sets RESULT_PHONE when a number
     * is chosen.
     */
    static int RESULT_EMAIL = 0;
    static int RESULT_PHONE = 1;

    private float craneMass = 0;
    private float loadMass = 0;
    private float matLength = 0;
    private float matWidth = 0;
    private float matArea = 0;
    private float aRequired = 0;
    private float nonSquareMatLength = 0;
    /**
     * These defaults remain when the activity is started without extras.
     */
    private float maxGroundPressure = 200;// t/m2
    private float groundPressure = 0;// t/m2
    private float groundPressureKpa = 0;
    private String groundType = "";

    /**
     * Created once in onCreate and used after successful replies to save the address or number
     * that was sent to.
     */
    private Service service;

    private EditText mEmail;
    private EditText mMobile;

    private String makeModel = "";
    private String jobSite = "";
    private String client = "";
    private String address = "";
    private String operatorName = "";

    private Button mEmailResultsButton;
    private Button mSMSResultsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_ground_pressure_results );

        setTitle( "Results" );

        service = new Service();

        // get values passed from calc
        Bundle extras = getIntent().getExtras();
        // A missing float key reads as 0 and a missing string key as null, by Bundle's defaults.
        if( extras != null)
        {
            craneMass = extras.getFloat( "cM" );
            loadMass = extras.getFloat( "L" );
            matLength = extras.getFloat( "l" );
            matWidth = extras.getFloat( "w" );
            matArea = extras.getFloat( "a" );
            aRequired = extras.getFloat( "aRequired" );
            nonSquareMatLength = extras.getFloat( "matL" );
            maxGroundPressure = extras.getFloat( "maxP" );
            groundPressure = extras.getFloat( "p" );
            groundPressureKpa = extras.getFloat( "kPa" );
            groundType = extras.getString( "groundType" );

            makeModel = extras.getString( "makeModel" );
            jobSite = extras.getString( "jobSite" );
            client = extras.getString( "client" );
            address = extras.getString( "address" );
            operatorName = extras.getString( "operatorName" );
        }

        TextView craneField = findViewById( R.id.crane );
        craneField.setText( String.format( "%.0f",craneMass ) + "t " + makeModel );

        TextView loadField = findViewById( R.id.load );
        loadField.setText( String.format( "%.0f",loadMass ) + "t" );

        TextView outriggerField = findViewById( R.id.outrigger );
        // The mat-dependent results need both mat sides; without them these rows show N/A, and
        // groundPressure arrives as 0 in that case.
        if( ( matLength > 0 )&&( matWidth > 0 ) )
        {
            outriggerField.setText( String.format( "%.2f", matLength ) + " m x " + String.format( "%.2f",matWidth ) + " m (" + String.format( "%.2f",matArea ) + " m²)" );
        }
        else
        {
            outriggerField.setText( "N/A" );
        }

        TextView groundPressureField = findViewById( R.id.groundPressure );
        if( ( matLength > 0 )&&( matWidth > 0 ) )
        {
            groundPressureField.setText( String.format( "%.0f", groundPressure ) + " t/m² " + String.format( "%.0f", groundPressureKpa ) + " kPa" );
        }
        else
        {
            groundPressureField.setText( "N/A" );
        }

        ((TextView) findViewById( R.id.percentageLabel )).setText( "% of the Allowable " + String.format( "%.0f", maxGroundPressure ) + " t/m² Ground Pressure" );
        TextView percentageField = findViewById( R.id.percentage );
        if( ( matLength > 0 )&&( matWidth > 0 ) )
        {
            // Ratio of actual to allowable pressure. Example: 9.75 t/m² on Asphalt (20) gives
            // 0.4875, shown as 49% in green. Anything above 1, such as 25 on 20 (125%), shows red
            // with the stop-work message.
            float percentage = groundPressure / maxGroundPressure;
            if( percentage > 1 )
            {
                percentageField.setText( String.format( "%.0f",percentage * 100 ) + "% Stop work and reassess" );
                percentageField.setTextColor( ContextCompat.getColor( this, R.color.colorRed ) );
            }
            else
            {
                percentageField.setText( String.format( "%.0f",percentage * 100 ) + "%" );
                percentageField.setTextColor( ContextCompat.getColor( this, R.color.colorGreen ) );
            }
        }
        else
        {
            percentageField.setText( "N/A" );
        }

        ((TextView) findViewById( R.id.maxGroundPressure )).setText( String.format( "%.0f", maxGroundPressure ) + " t/m² " + String.format( "%.0f", maxGroundPressure * 10 ) + " kPa" );

        ((TextView) findViewById( R.id.areaRequired )).setText( String.format( "%.4f", aRequired ) + " m²" );

        ((TextView) findViewById( R.id.dimensions )).setText( String.format( "%.4f", Math.sqrt( aRequired ) ) + " m x " + String.format( "%.4f", Math.sqrt( aRequired ) ) + " m" );

        // The square size above uses sqrt(aRequired), so 1.95 m² gives 1.3964 m a side. For a mat
        // of the entered length, the other side is aRequired divided by that length, e.g. 1.95 /
        // 1.5 = 1.3000 m; with no length the row shows N/A.
        TextView nonSquareDimensionsField = findViewById( R.id.nonSquareDimensions );
        if( nonSquareMatLength > 0 )
        {
            nonSquareDimensionsField.setText( String.format( "%.4f", nonSquareMatLength ) + " m x " + String.format( "%.4f", aRequired / nonSquareMatLength ) + " m" );
        }
        else
        {
            nonSquareDimensionsField.setText( "N/A" );
        }

        mEmail = findViewById( R.id.email );
        mEmailResultsButton = findViewById( R.id.emailResults );
        mEmailResultsButton.setOnClickListener( new View.OnClickListener(){
            public void onClick( View view ) {
                emailResults();
            }
        });

        mMobile = findViewById( R.id.mobile );
        mSMSResultsButton = findViewById( R.id.smsResults );
        mSMSResultsButton.setOnClickListener( new View.OnClickListener(){
            public void onClick( View view ) {
                smsResults();
            }
        } );
    }




    /**
     * Sends only when an address is typed. The payload mixes raw numbers with preformatted
     * strings: l and w go with 2 decimals, aRequired with 4, and the other values as numbers.
     * Replies arrive in remoteConnectionComplete because this activity is passed as the callback.
     */
    private void emailResults()
    {
        // prompt for email address
        if( mEmail.getText().toString().equals( "" ) )
        {
            Toast toast = Toast.makeText( this, "Please enter email address", Toast.LENGTH_SHORT );
            toast.show();
        }
        else
        {
            final JSONObject params = new JSONObject();

            try
            {
                JSONObject data = new JSONObject();

                data.put( "cM", craneMass );
                data.put( "L", loadMass );
                data.put( "l", String.format( "%.2f",matLength ) );
                data.put( "w", String.format( "%.2f",matWidth ) );
                data.put( "a", matArea );
                data.put( "aRequired", String.format( "%.4f",aRequired ) );
                data.put( "matL", nonSquareMatLength );
                data.put( "maxP", maxGroundPressure );
                data.put( "email", mEmail.getText().toString() );
                data.put( "makeModel", makeModel );
                data.put( "groundType", groundType );
                data.put( "jobSite", jobSite );
                data.put( "client", client );
                data.put( "address", address );
                data.put( "operatorName", operatorName );

                params.put( "data", data );

                RemoteConnection request = new RemoteConnection( "portal", "calc", "sendGroundPressureEmail", params, this );
                request.execute();
            }
            catch( JSONException e )
            {
                // org.json put rejects NaN or infinite numbers with JSONException; in that case no
                // request is made and only the stack trace is printed.
                e.printStackTrace();
            }
        }
    }





    /**
     * Sends the same payload as emailResults, including the email field as typed, to a different
     * request, getGroundPressurePDF, with its own callback. A non-empty path in the reply opens
     * the SMS app addressed to the typed number. The message body is Constants.APP_URL followed by
     * that path, and the number is saved through Service only in that case.
     */
    private void smsResults()
    {
        // prompt for mobile #
        if( mMobile.getText().toString().equals( "" ) )
        {
            Toast toast = Toast.makeText( this, "Please enter phone number", Toast.LENGTH_SHORT );
            toast.show();
        }
        else
        {
            final JSONObject params = new JSONObject();

            try
            {
                JSONObject data = new JSONObject();

                data.put( "cM", craneMass );
                data.put( "L", loadMass );
                data.put( "l", String.format( "%.2f",matLength ) );
                data.put( "w", String.format( "%.2f",matWidth ) );
                data.put( "a", matArea );
                data.put( "aRequired", String.format( "%.4f",aRequired ) );
                data.put( "matL", nonSquareMatLength );
                data.put( "maxP", maxGroundPressure );
                data.put( "email", mEmail.getText().toString() );
                data.put( "makeModel", makeModel );
                data.put( "groundType", groundType );
                data.put( "jobSite", jobSite );
                data.put( "client", client );
                data.put( "address", address );
                data.put( "operatorName", operatorName );

                params.put( "data", data );

                RemoteConnection request = new RemoteConnection( "portal", "calc", "getGroundPressurePDF", params, new RemoteConnectionComplete()
                {
                    @Override
                    public void remoteConnectionComplete( JSONObject result )
                    {
                        if( result != null )
                        {
                            try
                            {
                                String path = result.getString( "path" );
                                // An empty path marks failure, and the reply's error value is
                                // shown instead.
                                if( !path.equals( "" ) )
                                {
                                    // add mobile to auto-complete set
                                    service.addMobile( mMobile.getText().toString() );

                                    // ACTION_SENDTO with an sms: URI opens a compose screen
                                    // addressed to the number; sms_body prefills the message text.
                                    Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                                    smsIntent.setData( Uri.parse("sms:" + mMobile.getText().toString()));
                                    smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    smsIntent.putExtra( "sms_body", Constants.APP_URL + path );
                                    startActivity( smsIntent );
                                }
                                else
                                {
                                    String errorMsg = (String) result.get( "error" );
                                    Toast toast = Toast.makeText( GroundPressureResultsActivity.this, "Could not generate results PDF: " + errorMsg, Toast.LENGTH_SHORT );
                                    toast.show();
                                }
                            }
                            catch( JSONException e )
                            {
                                // A reply without a path key throws here, as does an empty path
                                // with no error key; only the stack trace is printed.
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText( GroundPressureResultsActivity.this, "Could not generate results PDF", Toast.LENGTH_SHORT );
                            toast.show();
                        }
                    }
                });
                request.execute();
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }
        }
    }



    /**
     * Callback for the email request only; the SMS request has its own. A true sent flag saves the
     * address through Service and confirms with a toast. False shows the reply's error value, and
     * a null result shows a generic failure.
     */
    @Override
    public void remoteConnectionComplete( JSONObject result )
    {
        if( result != null )
        {
            try
            {
                if( result.getBoolean( "sent" ) == true )
                {
                    // add email to auto-complete set
                    service.addEmail( mEmail.getText().toString() );

                    // ok message
                    Toast toast = Toast.makeText( this, "Results sent to " + mEmail.getText().toString(), Toast.LENGTH_SHORT );
                    toast.show();
                }
                else
                {
                    // error message
                    String errorMsg = (String) result.get( "error" );
                    Toast toast = Toast.makeText( this, "Could not send results email: " + errorMsg, Toast.LENGTH_SHORT );
                    toast.show();
                }
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }
        }
        else
        {
            // error message
            Toast toast = Toast.makeText( this, "Could not send results email", Toast.LENGTH_SHORT );
            toast.show();
        }
    }




    /**
     * Opens the saved email list; the choice returns through onActivityResult as the email extra.
     */
    public void showEmails( View view )
    {
        Intent intent = new Intent( this, EmailsActivity.class );

        startActivityForResult( intent, RESULT_EMAIL );
    }

    public void showPhones( View view )
    {
        Intent intent = new Intent( this, PhonesActivity.class );

        startActivityForResult( intent, RESULT_PHONE );
    }




    /**
     * Branches on resultCode, not requestCode, because the pickers report through setResult which
     * kind of value they return. The null check skips returns that carry no intent, such as
     * backing out of a picker.
     */
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        if( data != null )
        {
            if( resultCode == RESULT_EMAIL )
            {
                mEmail.setText( data.getStringExtra( "email" ) );
            }
            else if( resultCode == RESULT_PHONE )
            {
                mMobile.setText( data.getStringExtra( "mobile" ) );
            }
        }
    }
}
