/*
 * Lists saved phone numbers so one can be chosen for the results SMS, and lets the user add
 * numbers from the device contacts. onCreate loads the numbers from Service into PhoneAdapter.
 * Tapping a row returns its number to the caller with GroundPressureResultsActivity.RESULT_PHONE
 * and closes the screen. A menu item starts the contact picker, and onActivityResult reads the
 * chosen contact's number, saves it through Service and appends it to the list.
 */
package au.com.jalvolio.cicacalc;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.jalvolio.cicacalc.data.Phone;

import java.util.ArrayList;

public class PhonesActivity extends AppCompatActivity
{
    private PhoneAdapter listViewAdapter;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_phones );

        Service service = new Service();

        listViewAdapter = new PhoneAdapter();
        ArrayList<Phone> phones = service.phones();
        for( Phone p : phones )
        {
            listViewAdapter.addItem( p );
        }

        ListView phoneListView = findViewById( R.id.phoneListView );
        phoneListView.setAdapter( listViewAdapter );

        phoneListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            public void onItemClick( AdapterView<?> parent, View view, int pos, long id )
            {
                Intent i = new Intent();
                // The mobile extra and the RESULT_PHONE code are what
                // GroundPressureResultsActivity.onActivityResult reads to fill its mobile field.
                i.putExtra( "mobile", listViewAdapter.getItem( pos ).mobile );
                setResult( GroundPressureResultsActivity.RESULT_PHONE, i );
                finish();
            }
        });
    }



    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.phones_menu, menu);
        return true;
    }

    /**
     * Every menu item starts the contact picker; the item is not inspected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        addPhone();

        return true;
    }



    private void addPhone()
    {
        startActivityForResult( new Intent( Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI ), 0 );
    }




    /**
     * Acts only when the contact picker returns RESULT_OK. The picked contact's ID and has-phone
     * flag come from the returned URI. When the flag is "1", the phone table is queried for that
     * contact and only the first number row is used.
     */
    public void onActivityResult( int reqCode, int resultCode, Intent data )
    {
        super.onActivityResult( reqCode, resultCode, data );

        if( resultCode == RESULT_OK )
        {
            Uri contactData = data.getData();
            Cursor c = managedQuery( contactData, null, null, null, null );

            if( c.moveToFirst() )
            {
                String contactId = c.getString( c.getColumnIndexOrThrow( ContactsContract.Contacts._ID ) );

                // check if has phone number
                String hasNumber = c.getString( c.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER ) );

                if( hasNumber.equalsIgnoreCase( "1" ) )
                {
                    // Selects rows by CONTACT_ID, with the ID passed as a bound argument rather
                    // than placed in the query text.
                    Cursor phones = getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{ contactId }, null );
                    phones.moveToFirst();
                    String cNumber = phones.getString( phones.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ) );
                    phones.close();

                    // add mobile to service
                    Service service = new Service();
                    service.addMobile( cNumber );

                    // add phone to list view
                    Phone phone = new Phone();
                    phone.mobile = cNumber;
                    listViewAdapter.addItem( phone );
                }
            }
        }
    }




    /**
     * Holds Phone items in memory; each add or clear calls notifyDataSetChanged so the list
     * redraws. Item IDs are just positions.
     */
    private class PhoneAdapter extends BaseAdapter
    {
        ArrayList<Phone> mDataList = new ArrayList<Phone>();

        PhoneAdapter()
        {
        }


        public void clearItems()
        {
            mDataList.clear();
            notifyDataSetChanged();
        }

        public void addItem( Phone item )
        {
            mDataList.add( item );
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return mDataList.size();
        }

        @Override
        public Phone getItem( int position )
        {
            return mDataList.get( position );
        }

        @Override
        public long getItemId( int position )
        {
            return position;
        }

        /**
         * Reuses a recycled row when one is given, keeping its ViewHolder in the view's tag so the
         * TextView lookup happens once per row view.
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            ViewHolder holder;
            if( convertView == null )
            {
                convertView = View.inflate( PhonesActivity.this, R.layout.phone_list_item, null );
                holder = new ViewHolder( convertView );
                convertView.setTag( holder );
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mItem = getItem( position );

            holder.mMobile.setText( holder.mItem.mobile );

            return convertView;
        }
    }





    /**
     * Caches the number TextView of one row and the Phone it currently shows.
     */
    public class ViewHolder
    {
        public final View mView;
        public final TextView mMobile;
        public Phone mItem;

        public ViewHolder( View view )
        {
            mView = view;
            mMobile = view.findViewById( R.id.mobile );
        }

        @Override
        public String toString()
        {
            return super.toString() + " '" + mMobile.getText() + "'";
        }
    }
}
