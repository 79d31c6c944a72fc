/*
 * Shows every address Service has saved as a one-line list, in Service's sorted order. Tapping a
 * row puts that address in the "email" extra and closes the screen, so the calling screen can fill
 * its field from the result.
 */
package au.com.jalvolio.cicacalc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists saved email addresses and returns the tapped one to GroundPressureResultsActivity.
 */
public class EmailsActivity extends AppCompatActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_emails );

        // The list is read once, on create, so addresses saved while this screen is open appear
        // only after it is reopened; pos in the listener indexes this same list.
        final ArrayList<String> emails = new Service().emails();

        ListView emailListView = findViewById( R.id.emailListView );
        emailListView.setAdapter( new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1, emails ) );

        // The result code is RESULT_EMAIL because the caller branches on resultCode.
        emailListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            public void onItemClick( AdapterView<?> parent, View view, int pos, long id )
            {
                Intent i = new Intent();
                // The adapter shows this list unchanged, so the tapped row's position gives
                // exactly the address displayed on it.
                i.putExtra( "email", emails.get( pos ) );
                setResult( GroundPressureResultsActivity.RESULT_EMAIL, i );
                finish();
            }
        });
    }
}
