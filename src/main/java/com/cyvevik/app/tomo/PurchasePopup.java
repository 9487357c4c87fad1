/*
 * Shows a purchase popup that offers either the watermark-removal or the ad-removal item, plus a
 * combined item, with prices from the in-app billing service. onCreate sets the title and plain
 * button labels, then binds the service. Once it connects, SkuDetailsThread records owned items in
 * TomoSharedPref, loads prices into mSkuDetails and posts a result code to BillingHandler. On the
 * UI thread a 0 code adds prices to the labels and only then attaches the buy listener; any other
 * code shows an error dialog that closes the popup. A buy click requests a buy intent and launches
 * it, and onActivityResult stores the bought item's flag.
 */
package com.cyvevik.app.tomo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.cyvevik.app.customui.OnSingleClickListener;
import com.cyvevik.app.tomo.global.TomoSharedPref;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasePopup extends Activity 
{
	/**
	 * Intent extra read in onCreate; any value other than MODE_WATERMARK is treated like
	 * MODE_ADVERTISEMENT for the title, the labels and the item that button 1 buys.
	 */
	public static final String INTENT_KEY_MODE = "mode";
	public static final int MODE_WATERMARK = 1;
	public static final int MODE_ADVERTISEMENT = 2;
	
	/**
	 * Request code that links the billing activity started by the buy listener to
	 * onActivityResult.
	 */
	private static final int CallBillingPopup = 1001;
	
	/**
	 * Set on connection and cleared on disconnection; onDestroy uses non-null as the sign that the
	 * service should be unbound.
	 */
	private IInAppBillingService mService;
	/**
	 * Created during construction on the UI thread, so messages posted from SkuDetailsThread are
	 * handled on the UI thread.
	 */
	private Handler mBillingHandler = new BillingHandler(this);

	/**
	 * Slot indexes into mSkuDetails; the worker thread fills slots by product id and
	 * prvUpdateButton reads them, with a null slot meaning no price is known.
	 */
	private static final int SKU_WATERMARK = 0;
	private static final int SKU_ADVERTISEMENT = 1;
	private static final int SKU_WM_N_AD = 2;
	private static final int SKU_NUMS	= 3;
	private SkuDetails[] mSkuDetails = new SkuDetails[SKU_NUMS];

	private int mMode = MODE_ADVERTISEMENT;
	
	Button mBtn1;
	Button mBtn2;
	
	protected void onCreate( Bundle savedInstanceState ) 
	{
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		overridePendingTransition( R.anim.anim_zoom_in_enter, R.anim.anim_zoom_out_exit );		
        super.onCreate( savedInstanceState );
        
		setContentView( R.layout.activity_popup );

		// A missing extra defaults to watermark mode, replacing the field's initial advertisement
		// value.
		mMode = getIntent().getIntExtra( INTENT_KEY_MODE, MODE_WATERMARK );    
		
        TextView title = findViewById( R.id.textview_title );
        mBtn1 = findViewById( R.id.button_1 );
        mBtn2 = findViewById( R.id.button_2 );
      
        findViewById( R.id.button_close ).setOnClickListener( mCloseBtnClickListener );
                
        if ( mMode == MODE_WATERMARK )
        {
        	title.setText( R.string.purchase_popup_watermark );
        }
        else
        {
        	title.setText( R.string.purchase_popup_advertisement );
        }
                
        // Labels carry no prices yet because mSkuDetails is still empty at this point.
        prvUpdateButton();
                
		// The explicit package makes the bind target the store's billing service rather than any
		// app declaring this action.
		Intent serviceIntent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
		serviceIntent.setPackage( "com.android.vending" );
		bindService( serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE );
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
	
	View.OnClickListener mCloseBtnClickListener = new OnSingleClickListener()
    {
		public void onSingleClick( View v )
		{
			PurchasePopup.this.finish();
		}
    };

    /**
     * Button 1 buys the single item that matches the mode; button 2 always buys the combined item.
     */
    View.OnClickListener mBuyBtnClickListener = new OnSingleClickListener()
    {
    	public void onSingleClick( View v )
    	{
    		String sku;

    		if ( v.getId() == R.id.button_1 )
    		{
    			if ( mMode == MODE_WATERMARK )
    			{
    				sku = "remove_watermark";
    			}
    			else
    			{
    				sku = "remove_ad";
    			}
    		}
    		else
    		{
    			sku = "remove_watermark_ad";
    		}
    		
    		try {
				// Billing API version 3 request for a one-time "inapp" item; the reply bundle
				// holds a response code and, on success, the launch intent.
				Bundle buyIntentBundle = mService.getBuyIntent( 3, getPackageName(), sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
				int response = buyIntentBundle.getInt( "RESPONSE_CODE" );
				switch (response)
				{
				default:
				    break;
				// Code 7 means the item is already owned; touching outside does not dismiss the
				// dialog, and its OK button closes the popup.
				case 7:	// ITEM_ALREADY_OWNED
					{
						AlertDialog dlg = new AlertDialog.Builder( PurchasePopup.this )
							.setMessage( R.string.purchase_popup_already_purchase_msg )
							.setPositiveButton( R.string.button_ok, new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dialog, int which ) 
								{
									PurchasePopup.this.finish();
								}
							}).create();
					
						dlg.setCanceledOnTouchOutside( false );
						dlg.show();						
					}					
					break;
				// On success the bundle carries a PendingIntent for the billing screen, whose
				// result returns to onActivityResult under CallBillingPopup; other codes are
				// ignored and the popup stays open.
				case 0:
					{
						PendingIntent pendingIntent = buyIntentBundle.getParcelable( "BUY_INTENT" );
						
						startIntentSenderForResult( pendingIntent.getIntentSender(), CallBillingPopup,
											        new Intent(), Integer.valueOf(0), Integer.valueOf(0),
											        Integer.valueOf(0) );					
					}
				    break;
				}
			} 
    		catch ( RemoteException e ) 
    		{
    			e.printStackTrace();
			} 
    		catch ( IntentSender.SendIntentException e ) 
    		{
    			e.printStackTrace();
			}
    	}
    };

    
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    	// Only results of the billing launch that carry data are handled; a result other than
    	// RESULT_OK leaves the stored purchase state unchanged.
    	if ( requestCode == CallBillingPopup && data != null )
    	{
			String productInJsonString = data.getStringExtra( "INAPP_PURCHASE_DATA" );
			
			if ( resultCode == RESULT_OK )
			{
				try 
				{
					JSONObject purchaseInfo = new JSONObject( productInJsonString );
					String sku = purchaseInfo.getString( "productId" );
					// Maps the bought id to the bit values used elsewhere (watermark 1, ad 2,
					// combined 3); an unrecognised id stores 0.
					int flag = 0;
					
					if ( sku.equalsIgnoreCase( "remove_ad" ) )
					{
						flag = 2;
					}
					else if ( sku.equalsIgnoreCase( "remove_watermark" ) )
					{
						flag = 1;
					}
					else if ( sku.equalsIgnoreCase( "remove_watermark_ad" ) )
					{
						flag = 3;						
					}
					
					// Stores only this item's flag, and the popup then closes.
					TomoSharedPref.setPurchaseState( this, flag );
					
					finish();
				} 
				catch ( JSONException e ) 
				{
					e.printStackTrace();
				}
			}
    	}
    }
    
	/**
	 * Builds each label as the item text plus " - " and the price once it is known, e.g. watermark
	 * mode with a loaded price of 0.99 gives the watermark text followed by " - 0.99". When any
	 * purchase flag is stored, the combined-item button is hidden.
	 */
	private void prvUpdateButton()
	{
		String tmp1;
		String tmp2;
		
		if ( mMode == MODE_WATERMARK )
		{
			tmp1 = getString( R.string.purchase_popup_watermark );
			tmp2 = getString( R.string.purchase_popup_watermark_n_advertisement );
			
			if ( mSkuDetails[SKU_WATERMARK] != null )
			{
				tmp1 += " - " + mSkuDetails[SKU_WATERMARK].price;
			}
			
			if ( mSkuDetails[SKU_WM_N_AD] != null )
			{
				tmp2 += " - " + mSkuDetails[SKU_WM_N_AD].price;
			}
		}
		else
		{
			tmp1 = getString( R.string.purchase_popup_advertisement );
			tmp2 = getString( R.string.purchase_popup_advertisement_n_watermark );

			if ( mSkuDetails[SKU_ADVERTISEMENT] != null )
			{
				tmp1 += " - " + mSkuDetails[SKU_ADVERTISEMENT].price;
			}
			
			if ( mSkuDetails[SKU_WM_N_AD] != null )
			{
				tmp2 += " - " + mSkuDetails[SKU_WM_N_AD].price;
			}
		}
		
		mBtn1.setText( tmp1 );
		mBtn2.setText( tmp2 );
	
		if ( TomoSharedPref.getPurchaseState(this) > 0 )
		{
			mBtn2.setVisibility( View.GONE );
		}
	}
	
	/**
	 * Reached through BillingHandler on the UI thread; what is 0 after prices load, and any other
	 * value (-1 after a remote or JSON failure, or a billing response code) shows an error dialog
	 * whose OK closes the popup.
	 */
	private void prvHandleMesage( Message msg )
	{
		switch ( msg.what )
		{
		default:
			{
				AlertDialog dlg = new AlertDialog.Builder( this )
						.setMessage( R.string.purchase_popup_error_msg )
						.setPositiveButton( R.string.button_ok, new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int which ) 
							{
								PurchasePopup.this.finish();
							}
						}).create();
			
				dlg.setCanceledOnTouchOutside( false );
				dlg.show();
			}
			break;
		case 0:
			{
				prvUpdateButton();
				// Because the buy listener is attached only here, a purchase can only start after
				// the service has connected and prices have loaded.
				mBtn1.setOnClickListener( mBuyBtnClickListener );
				mBtn2.setOnClickListener( mBuyBtnClickListener );
			}
			break;
		}
	}

	ServiceConnection mServiceConn = new ServiceConnection() 
	{
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			// The remote calls block, so both queries run on SkuDetailsThread rather than on the
			// UI thread.
			mService = IInAppBillingService.Stub.asInterface( service );
			new SkuDetailsThread().start();
		}
	};

	/**
	 * Fields parsed from one DETAILS_LIST JSON entry; prvUpdateButton reads only price.
	 */
	private static class SkuDetails
	{
		public String productId;
	    public String price;
	    public String currency;
	    public String description;
	    public int microPrice;
	}

	class SkuDetailsThread extends Thread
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
					
					// ORs the bits of each owned item, so owning remove_ad (2) and
					// remove_watermark (1) gives 3; a failed or non-zero query leaves the stored
					// state alone and the price query still runs.
					int flag = 0;
					for ( int i = 0 ; i < ownedSkus.size() ; i++ )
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

					TomoSharedPref.setPurchaseState( PurchasePopup.this, flag );
				}
			} 
			catch ( RemoteException e ) 
			{
				e.printStackTrace();
			}
			
			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add( "remove_ad" );
			skuList.add( "remove_watermark" );
			skuList.add( "remove_watermark_ad" );
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList( "ITEM_ID_LIST", skuList );
		
			Bundle skuDetails;
			try 
			{
				skuDetails = mService.getSkuDetails( 3, getPackageName(), "inapp", querySkus );
			} 
			catch ( RemoteException e ) 
			{
				e.printStackTrace();
				mBillingHandler.sendEmptyMessage( -1 );
				return;
			}
		    
		    int response = skuDetails.getInt( "RESPONSE_CODE" );
		    
		    switch ( response )
		    {
		    case 0:
		    	{
		    		// Clears the old slots so that an item missing from this response shows no
		    		// price.
		    		for ( int i = 0 ; i < SKU_NUMS ; i++ )
		    		{
		    			mSkuDetails[i] = null;
		    		}
		    		
		    		ArrayList<String> responseList = skuDetails.getStringArrayList( "DETAILS_LIST" );
			    		
		    		for ( String thisResponse : responseList ) 
		    		{
		    			try 
		    			{
							JSONObject object = new JSONObject( thisResponse );
							SkuDetails details = new SkuDetails();
							details.productId = object.getString( "productId" );
							details.price = object.getString( "price" );
							details.currency = object.getString( "price_currency_code" );
							details.description = object.getString( "description" );
							details.microPrice = object.getInt( "price_amount_micros" );

							if ( details.productId.equalsIgnoreCase( "remove_watermark" ) )
							{
								mSkuDetails[SKU_WATERMARK] = details;
							}
							else if ( details.productId.equalsIgnoreCase( "remove_ad" ) )
							{
								mSkuDetails[SKU_ADVERTISEMENT] = details;
							}
							else if ( details.productId.equalsIgnoreCase( "remove_watermark_ad" ) )
							{
								mSkuDetails[SKU_WM_N_AD] = details;
							}
		    			} 
		    			catch ( JSONException e ) 
		    			{
							e.printStackTrace();
							
							mBillingHandler.sendEmptyMessage( -1 );
							return;
						}
	
		    			// Posted after each parsed entry, so the buttons refresh as entries are
		    			// stored; a JSON error in any entry posts -1 and stops the loop.
		    			mBillingHandler.sendEmptyMessage( 0 );
					}
		    	}
		    	break;
		    default:
		    	{
		    		// Forwards the billing response code, which the handler treats as an error.
		    		mBillingHandler.sendEmptyMessage( response );
		    	}
		    	break;
		    }
		}
	}
	
    /**
     * Holds the activity weakly, so a message that arrives after the activity has been collected
     * is dropped.
     */
    class BillingHandler extends Handler
    {
    	private final WeakReference<PurchasePopup> _activity;

    	public BillingHandler( PurchasePopup activity )
    	{
    		_activity = new WeakReference<PurchasePopup>( activity );
    	}
    	    	
    	@Override
    	public void handleMessage( Message msg )
    	{
    		PurchasePopup activity = _activity.get();//This gets the activity from the weak reference.
			
    		if ( activity != null )
    		{    			
    			activity.prvHandleMesage( msg );
    		}
    	}
    };
}
