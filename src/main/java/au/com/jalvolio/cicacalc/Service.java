/*
 * Each instance opens the private "service" preferences through App.context(), so it can only be
 * built once the application has started. All instances share that one store, and writes use
 * apply(), which updates the in-memory values at once and saves to disk later. Sets are copied
 * into a TreeSet, so lists come out in ascending string order.
 */
package au.com.jalvolio.cicacalc;

import android.content.Context;
import android.content.SharedPreferences;

import au.com.jalvolio.cicacalc.data.Phone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

/**
 * Keeps terms agreement, saved email addresses and saved mobile numbers in SharedPreferences, so
 * they last across starts. Addresses and numbers are kept as sorted sets without repeats.
 */
public class Service
{
    private SharedPreferences prefs = App.context().getSharedPreferences( "service", Context.MODE_PRIVATE );

    public boolean agreeToTerms()
    {
        return prefs.getBoolean( "agreeToTerms", false );
    }

    public void agree()
    {
        prefs.edit().putBoolean( "agreeToTerms", true ).apply();
    }

    public ArrayList<String> emails()
    {
        return new ArrayList<String>( set( "emails" ) );
    }

    public ArrayList<Phone> phones()
    {
        ArrayList<Phone> phones = new ArrayList<Phone>();
        for( String mobile : set( "mobiles" ) )
        {
            Phone phone = new Phone();
            phone.mobile = mobile;
            phones.add( phone );
        }
        return phones;
    }

    public void addEmail( String email )
    {
        add( "emails", email );
    }

    public void addMobile( String mobile )
    {
        add( "mobiles", mobile );
    }

    private TreeSet<String> set( String key )
    {
        // The copy matters because the set that getStringSet returns must not be modified; the
        // empty default gives empty lists before anything is saved.
        return new TreeSet<String>( prefs.getStringSet( key, new HashSet<String>() ) );
    }

    private void add( String key, String value )
    {
        TreeSet<String> values = set( key );
        // A value that is already present leaves the set as it was, so saving one address twice
        // still lists it once.
        values.add( value );
        prefs.edit().putStringSet( key, values ).apply();
    }
}
