/*
 * Lets the user enter or edit a text and shows a live count of the characters left. With an
 * init_text extra it edits that text and returns it with RESULT_OK. Without one it starts from a
 * random sample string and sends the result on to Preview. prvGetString tidies the text before it
 * is passed on, and separate result codes mark leaving through the list button or the back key.
 */
package com.cyvevik.app.tomo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevik.app.customui.OnSingleClickListener;

import java.util.Random;

public class TextInput extends Activity 
{
	public static final String INTENT_KEY_INIT_TEXT = "init_text";
	/**
	 * Result codes for the caller: RESULT_KILL_ACTIVITY after opening MovieList,
	 * RESULT_TERMINATE_APP on back.
	 */
	public static final int RESULT_KILL_ACTIVITY = 2;
	public static final int RESULT_TERMINATE_APP = 3;

	private static final int MODE_EDIT = 0;
	private static final int MODE_NEW = 1;
	
	int mMode = MODE_NEW;
	String mInitText = null;
	
	private static final int[] SampleText = 
	{
		R.string.text_input_sample1,
		R.string.text_input_sample2,
		R.string.text_input_sample3,
		R.string.text_input_sample4,
		R.string.text_input_sample5
	};	
	TextWatcher mEditTextWatcher = new TextWatcher() 
	{
        public void onTextChanged( CharSequence s, int start, int before, int count ) 
        {
        	// Characters left equals the resource maximum minus the current length; at 10 or
        	// fewer, including negative values, the count uses the warning colour, so 8 left shows
        	// "8" in the warning colour.
        	int num = getResources().getInteger( R.integer.text_input_max_length ) 
        			- mEditText.getText().toString().length();
        	
        	mCountTextView.setText( String.valueOf(num) );
        	
        	if ( num > 10 )
        	{
        		mCountTextView.setTextColor( getResources().getColor(R.color.text_input_edittext_text_color ) );
        	}
        	else
        	{
        		mCountTextView.setTextColor( getResources().getColor(R.color.text_input_edittext_text_color_warning ) );
        	}
        }
        
        public void beforeTextChanged( CharSequence s, int start, int count, int after ) 
        {  
        }
        
        public void afterTextChanged( Editable s ) 
        {
        }
    };
    
	EditText mEditText;    
	TextView mCountTextView;
	
    OnSingleClickListener mMovieListClickListener = new OnSingleClickListener()
    {
    	public void onSingleClick( View v )
		{    	
			Intent intent = new Intent( TextInput.this, MovieList.class );
			startActivity( intent );
			// The result is set before finish so that the caller receives it.
			setResult( RESULT_KILL_ACTIVITY );
			finish();
		}
	};
	
    OnSingleClickListener mOkBtnClickListener = new OnSingleClickListener()
    {
    	public void onSingleClick( View v )
		{    	
			String string = prvGetString();
			
    		// An empty tidied text falls back to mInitText, which is either the passed-in text or
    		// the chosen sample.
    		if ( string.isEmpty() )
    		{
    			string = mInitText;
    		}
    		
        	Intent intent = new Intent();
        	intent.putExtra( Preview.TEXT_SOURCE, string );
			
        	switch ( mMode )
        	{
        	case MODE_EDIT:
        		{
        			setResult( RESULT_OK, intent );
        		}
        		break;
        	case MODE_NEW:
        		{
	    			intent.setClass( TextInput.this, Preview.class );
	   				startActivity( intent );
        		}
    			break;
			default:
				break;
    		}

    		// Finishes in both modes, so in new mode Preview replaces this screen.
    		finish();
		}
	};

	
    protected void onCreate( Bundle savedInstanceState ) 
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_text_input );

    	mInitText = getIntent().getStringExtra( INTENT_KEY_INIT_TEXT );

    	if ( mInitText != null )
    	{
    		mMode = MODE_EDIT;
    	}
    	else
    	{
    		mMode = MODE_NEW;
    		
    		// Seeded with the current time and picks an index from 0 to 4 over the five samples.
    		Random rand = new Random();
    		rand.setSeed( System.currentTimeMillis() );
    		mInitText = getString( SampleText[rand.nextInt( SampleText.length )] );
    	}
    	
    	mEditText = findViewById(R.id.edittext);
    	mCountTextView = findViewById(R.id.textview_count);
    	
    	// The watcher is added before setText so that the count is filled in for the initial text.
    	mEditText.addTextChangedListener( mEditTextWatcher );
    	mEditText.setText( mInitText );
    	// Selects all of the initial text so that typing replaces it.
    	mEditText.setSelection( 0, mInitText.length() );

    	findViewById( R.id.button_my_list ).setOnClickListener( mMovieListClickListener );
        findViewById( R.id.button_next ).setOnClickListener( mOkBtnClickListener );
    }

    private String prvGetString()
    {
        // Trims the ends and then collapses runs of spaces and runs of newlines, e.g. " a
        // b\n\n\nc " becomes "a b\nc".
        String tmp = mEditText.getText().toString().trim();
        tmp = tmp.replaceAll("[ ]{2,}", " " );
        tmp = tmp.replaceAll("[\n]{2,}", "\n" );
    	return tmp;
    }

    @Override
    public void onBackPressed() 
    {
    	setResult( RESULT_TERMINATE_APP );
    	finish();
    }
    
}
