/*
 * Shows the splash layout for at least SHOW_DURATION milliseconds while it syncs owned in-app
 * items into TomoSharedPref, then opens TextInput. onCreate binds the billing service and records
 * the start time. Once the service connects, OwnedSkuThread queries purchases off the UI thread
 * and then starts DelayThread, which waits out the rest of the display time and switches activity
 * on the UI thread. TextInput opens only after the service connects.
 */
package com.cyvevik.app.tomo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.cyvevik.app.tomo.global.TomoSharedPref;

import java.util.ArrayList;

public class Splash extends Activity 
{
	private final int SHOW_DURATION = 1000;			// ms
	long mTimeStamp = 0;
	
	private IInAppBillingService mService;
	
    protected void onCreate( Bundle savedInstanceState ) 
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_splash );

		Intent serviceIntent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
		serviceIntent.setPackage( "com.android.vending" );
		bindService( serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE );

		// DelayThread measures the elapsed display time from this timestamp.
		mTimeStamp = System.currentTimeMillis();
    }
    
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		if ( mService != null ) 
		{
			unbindService( mServiceConn );
		}
	}
				
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			mService = IInAppBillingService.Stub.asInterface( service );
			new OwnedSkuThread().start();
		}
	};
	
	class OwnedSkuThread extends Thread
	{
		public void run()
		{
			try 
			{
				Bundle ownedItems = mService.getPurchases( 3, getPackageName(), "inapp", null );
				int response = ownedItems.getInt( "RESPONSE_CODE" );
				
				if ( response == 0 )
				{
					ArrayList<String> ownedSkus = null;
					ownedSkus = ownedItems.getStringArrayList( "INAPP_PURCHASE_ITEM_LIST" );
					
					// Combines owned items by OR, e.g. remove_ad (2) plus remove_watermark (1)
					// stores 3; remove_watermark_ad alone also stores 3.
					int flag = 0;
					for ( int i = 0; i < ownedSkus.size(); ++i ) 
					{
						String item = ownedSkus.get(i);

						if ( item.equalsIgnoreCase( "remove_ad" ) )
						{
							flag |= 2;
						}
						else if ( item.equalsIgnoreCase( "remove_watermark" ) )
						{
							flag |= 1;
						}
						else if ( item.equalsIgnoreCase( "remove_watermark_ad" ) )
						{
							flag |= 3;
						}
					}

					TomoSharedPref.setPurchaseState( Splash.this, flag );
				}
			} 
			catch ( RemoteException e ) 
			{
				e.printStackTrace();
			}
					
			// Started even when the query throws, so startup continues without updated purchase
			// state.
			new DelayThread().start();
		}
	}
	
	class DelayThread extends Thread
	{
		public void run()
		{
			// Remaining display time: if connecting and querying took 300 ms it sleeps 700 ms;
			// after more than 1000 ms it does not sleep.
			long sleep_duration = SHOW_DURATION - (System.currentTimeMillis() - mTimeStamp);
			
			if ( sleep_duration > 0 )
			{
				try 
				{
					Thread.sleep( sleep_duration );
				} 
				catch ( InterruptedException e ) 
				{
					e.printStackTrace();
				}
			}
				
			// Starting the next activity and finishing must run on the UI thread.
			runOnUiThread( new Runnable()
			{
				@Override
			    public void run()
			    {
					Intent intent = new Intent( Splash.this, TextInput.class );
					startActivity( intent );
					finish();
			    }
			});
		}
	}	
}
