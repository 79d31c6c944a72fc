/*
 * Collects crane, load and outrigger mat figures and works out the ground pressure they produce
 * and the mat area the chosen ground needs. The ground-type spinner sets the allowable pressure
 * through setMaxGroundPressure, which then calls setGroundPressure. Each edit to a mass or mat
 * field calls setGroundPressure directly, so the computed fields and on-screen results stay
 * current as the user types. showResults checks the required text fields, then passes the last
 * computed values and the job details to GroundPressureResultsActivity. The form stays behind a
 * terms view until Service reports agreement or the agree button is pressed.
 */
package au.com.jalvolio.cicacalc;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class GroundPressureActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener
{
    /**
     * Allowable pressures in t/m², indexed by spinner position: entry i belongs to the i-th item
     * added in setInputs (0 = Hard Rock 200, 3 = Asphalt 20, 8 = Wet clay 8). The tenth item,
     * Other, has no entry here and is read from mMaxGroundPressureOther instead, so this array and
     * the spinner list must be edited together.
     */
    private float[] groundTypePressures = {200f, 80f, 40f, 20f, 20f, 20f, 10f, 10f, 8f};
    private float craneMass = 0;
    private float loadMass = 0;
    private float matLength = 0;
    private float matWidth = 0;
    private float matArea = 0;
    private float aRequired = 0;
    private float nonSquareMatLength = 0;
    /**
     * Starts at the Hard Rock value and is replaced each time setMaxGroundPressure runs; it is the
     * divisor for aRequired.
     */
    private float maxGroundPressure = 200;// t/m2
    /**
     * Multiplier applied to crane plus load mass in both the pressure formula and the
     * required-area formula; setGroundPressure shows worked numbers.
     */
    private float factor = 0.65f;
    private float groundPressure = 0;// t/m2
    /**
     * Set only as groundPressure times 10, the t/m² to kPa conversion used on every display.
     */
    private float groundPressureKpa = 0;
    private String groundType = "";

    private Spinner mGroundType;
    private EditText mMakeModel;
    private EditText mMaxGroundPressureOther;
    private EditText mCraneMass;
    private EditText mLoadMass;
    private EditText mMatLength;
    private EditText mMatWidth;
    private EditText mNonSquareMatLength;
    private EditText mJobSite;
    private EditText mClient;
    private EditText mAddress;
    private EditText mOperatorName;

    private View mCalcView;
    private View mTermsView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ground_pressure);

        // Must run after setContentView, since it looks up views in the inflated layout.
        setInputs();

        Button showResultsButton = findViewById( R.id.showResults );
        showResultsButton.setOnClickListener( new View.OnClickListener(){
            public void onClick( View view ) {
                showResults();
            }
        } );

        Button agreeButton = findViewById( R.id.agree );
        agreeButton.setOnClickListener( new View.OnClickListener(){
            public void onClick( View view ) {
                agree();
            }
        } );

        // Both views must be found before checkTerms, which changes their visibility.
        mCalcView = findViewById( R.id.calc_form );
        mTermsView = findViewById( R.id.termsView );
        checkTerms();

        setTitle("CICA Outrigger App");

        checkPermissions();
    }





    /**
     * Requests READ_CONTACTS with request code 0, and only when it is not already granted.
     */
    private void checkPermissions()
    {
        if( getApplicationContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED )
        {
            ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.READ_CONTACTS}, 0 );
        }
    }





    /**
     * Shows the form and hides the terms view when Service reports agreement; otherwise the
     * visibility set by the layout is left as it is, and agree() does the switch later.
     */
    private void checkTerms()
    {
        Service service = new Service();
        if( service.agreeToTerms() )
        {
            // terms already agreed
            // show calc view
            mCalcView.setVisibility( View.VISIBLE );
            mTermsView.setVisibility( View.GONE );
        }
    }






    /**
     * Binds the input views, fills the ground-type spinner and attaches change listeners. Typing
     * in the other-pressure field reruns setMaxGroundPressure; typing in crane mass, load mass,
     * mat length, mat width or non-square mat length reruns setGroundPressure. The job-detail
     * fields get no listener because they only feed the results intent.
     */
    private void setInputs()
    {
        mGroundType = findViewById( R.id.groundType );
        // The activity itself handles selection, so choosing a ground type goes through
        // onItemSelected to setMaxGroundPressure.
        mGroundType.setOnItemSelectedListener( this );

        // dropdown items
        List<String> spinnerArray =  new ArrayList<>();
        spinnerArray.add( "Hard Rock" );
        spinnerArray.add( "Shale rock and sandstone" );
        spinnerArray.add( "Compacted gravel (with up to 20% sand)" );
        spinnerArray.add( "Asphalt" );
        spinnerArray.add( "Compacted sand" );
        spinnerArray.add( "Stiff clay (dry)" );
        spinnerArray.add( "Soft clay (dry)" );
        spinnerArray.add( "Loose sand" );
        spinnerArray.add( "Wet clay" );
        // Position 9 is the only entry without a fixed pressure; setMaxGroundPressure and
        // showResults both test for that index.
        spinnerArray.add( "Other" );
        ArrayAdapter<String> adapter =  new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, spinnerArray );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        mGroundType.setAdapter( adapter );

        mMakeModel = findViewById( R.id.makeModel );

        mMaxGroundPressureOther = findViewById( R.id.maxGroundPressureOther );
        mMaxGroundPressureOther.addTextChangedListener( new TextChangedListener<EditText>( mMaxGroundPressureOther )
        {
            @Override
            public void onTextChanged( EditText target, Editable s )
            {
                setMaxGroundPressure();
            }
        });

        mCraneMass = findViewById( R.id.craneMass );
        mCraneMass.addTextChangedListener( new TextChangedListener<EditText>( mCraneMass )
        {
            @Override
            public void onTextChanged( EditText target, Editable s )
            {
                setGroundPressure();
            }
        });

        mLoadMass = findViewById( R.id.loadMass );
        mLoadMass.addTextChangedListener( new TextChangedListener<EditText>( mLoadMass )
        {
            @Override
            public void onTextChanged( EditText target, Editable s )
            {
                setGroundPressure();
            }
        });

        mMatLength = findViewById( R.id.matLength );
        mMatLength.addTextChangedListener( new TextChangedListener<EditText>( mMatLength )
        {
            @Override
            public void onTextChanged( EditText target, Editable s )
            {
                setGroundPressure();
            }
        });

        mMatWidth = findViewById( R.id.matWidth );
        mMatWidth.addTextChangedListener( new TextChangedListener<EditText>( mMatWidth )
        {
            @Override
            public void onTextChanged( EditText target, Editable s )
            {
                setGroundPressure();
            }
        });

        mNonSquareMatLength = findViewById( R.id.nonSquareMatLength );
        mNonSquareMatLength.addTextChangedListener( new TextChangedListener<EditText>( mNonSquareMatLength )
        {
            @Override
            public void onTextChanged( EditText target, Editable s )
            {
                setGroundPressure();
            }
        });

        mJobSite = findViewById( R.id.jobSite );
        mClient = findViewById( R.id.client );
        mAddress = findViewById( R.id.address );
        mOperatorName = findViewById( R.id.operatorName );
    }



    public void onItemSelected( AdapterView<?> parent, View view, int pos, long id )
    {
        // take appropriate action on item's selection
        setMaxGroundPressure();
    }

    public void onNothingSelected( AdapterView<?> parent )
    {
        // do nothing
    }




    /**
     * Reads the spinner position and takes the allowable pressure from groundTypePressures or, at
     * position 9, from the typed value. It shows that pressure in t/m² and kPa, then recomputes
     * the ground pressure because aRequired depends on it. Example: Asphalt at position 3 gives
     * 20, displayed as "20 t/m² 200 kPa".
     */
    private void setMaxGroundPressure()
    {
        int pos = mGroundType.getSelectedItemPosition();
        // The item text is kept so it can be passed on as the groundType extra.
        groundType = mGroundType.getItemAtPosition( pos ).toString();
        if( pos == 9 )
        {
            // other ground type
            maxGroundPressure = editTextStringToFloat( mMaxGroundPressureOther );
        }
        else
        {
            maxGroundPressure = groundTypePressures[pos];
        }

        ((TextView) findViewById( R.id.maxGroundPressure )).setText( String.format( "%.0f", maxGroundPressure ) + " t/m² " + String.format( "%.0f", maxGroundPressure * 10 ) + " kPa" );

        setGroundPressure();
    }





    /**
     * Rereads all five numeric fields, so it does not matter which one changed. Example: crane 50
     * t, load 10 t, mat 2 m x 2 m, Asphalt (20). Then matArea = 4, factored mass = 0.65 x 60 = 39,
     * groundPressure = 39 / 4 = 9.75 t/m² (97.5 kPa) and aRequired = 39 / 20 = 1.95 m². With a
     * non-square mat length of 1.5 m, the minimum width is 1.95 / 1.5 = 1.3 m.
     */
    private void setGroundPressure()
    {
        craneMass = editTextStringToFloat( mCraneMass );
        loadMass = editTextStringToFloat( mLoadMass );
        matLength = editTextStringToFloat( mMatLength );
        matWidth = editTextStringToFloat( mMatWidth );
        nonSquareMatLength = editTextStringToFloat( mNonSquareMatLength );

        matArea = matLength * matWidth;
        aRequired = ( factor * ( craneMass + loadMass ) ) / maxGroundPressure;
        // With no mat dimensions the area is 0, and the pressure is reported as 0 rather than
        // dividing by it.
        groundPressure = ( matArea > 0 )? ( factor * ( craneMass + loadMass ) ) / matArea : 0;
        groundPressureKpa = groundPressure * 10;

        ((TextView) findViewById( R.id.matArea )).setText( String.format( "%.2f", matArea ) + " m²" );
        ((TextView) findViewById( R.id.groundPressure )).setText( String.format( "%.0f", groundPressure ) + " t/m² " + String.format( "%.0f", groundPressureKpa ) + " kPa" );

        ((TextView) findViewById( R.id.areaRequired )).setText( String.format( "%.4f", aRequired ) + " m²" );

        ((TextView) findViewById( R.id.minWidth )).setText( ( nonSquareMatLength > 0 )? String.format( "%.4f", aRequired / nonSquareMatLength ) + " m" : "0 m" );
    }


    /**
     * Validation stops at the first failing check and shows one toast. The checks run in order:
     * the other-pressure value when Other is selected, then make and model, crane mass and load
     * mass. Mat sizes are optional; the results screen shows N/A for them. The numbers sent are
     * the fields last computed by setGroundPressure, not a fresh read of the inputs.
     */
    private void showResults()
    {
        if( ( mGroundType.getSelectedItemPosition() == 9 ) && ( mMaxGroundPressureOther.getText().toString().equals( "" ) ) )
        {
            Toast toast = Toast.makeText( this, "Please enter ground type", Toast.LENGTH_SHORT );
            toast.show();
        }
        else if( mMakeModel.getText().toString().equals( "" ) )
        {
            Toast toast = Toast.makeText( this, "Please enter crane make and model", Toast.LENGTH_SHORT );
            toast.show();
        }
        else if( mCraneMass.getText().toString().equals( "" ) )
        {
            Toast toast = Toast.makeText( this, "Please enter crane mass", Toast.LENGTH_SHORT );
            toast.show();
        }
        else if( mLoadMass.getText().toString().equals( "" ) )
        {
            Toast toast = Toast.makeText( this, "Please enter load mass", Toast.LENGTH_SHORT );
            toast.show();
        }
        else
        {
            // Extra keys here must match those read in GroundPressureResultsActivity.onCreate,
            // where the float values are read back with getFloat.
            Intent intent = new Intent( this, GroundPressureResultsActivity.class );

            intent.putExtra( "cM", craneMass );
            intent.putExtra( "L", loadMass );
            intent.putExtra( "l", matLength );
            intent.putExtra( "w", matWidth );
            intent.putExtra( "a", matArea );
            intent.putExtra( "aRequired", aRequired );
            intent.putExtra( "matL", nonSquareMatLength );
            intent.putExtra( "maxP", maxGroundPressure );
            intent.putExtra( "groundType", groundType );
            intent.putExtra( "p", groundPressure );
            intent.putExtra( "kPa", groundPressureKpa );
            intent.putExtra( "makeModel", mMakeModel.getText().toString() );
            intent.putExtra( "jobSite", mJobSite.getText().toString() );
            intent.putExtra( "client", mClient.getText().toString() );
            intent.putExtra( "address", mAddress.getText().toString() );
            intent.putExtra( "operatorName", mOperatorName.getText().toString() );

            startActivity( intent );
        }
    }



    /**
     * Records agreement through Service, then swaps the terms view for the form, the same end
     * state checkTerms reaches when agreement already exists.
     */
    private void agree()
    {
        Service service = new Service();
        service.agree();
        mTermsView.setVisibility( View.GONE );
        mCalcView.setVisibility( View.VISIBLE );
    }



    /**
     * Empty text reads as 0. A leading dot gets a zero in front, so ".5" is parsed as "0.5".
     */
    private float editTextStringToFloat( EditText t )
    {
        if( t.getText().toString().equals( "" ) )
        {
            return 0;
        }
        String value = t.getText().toString();
        if( t.getText().toString().substring( 0, 1 ).equals( "." ) )
        {
            value = "0" + value;
        }
        return Float.parseFloat( value );
    }
}
