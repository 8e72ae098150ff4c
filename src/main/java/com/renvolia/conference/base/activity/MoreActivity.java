/*
 * Shows a menu of further services and opens the one tapped. Each button's tag is a key into the
 * "urls" section of the app config, and the handler sends the looked-up URL, with the button's
 * title, to either the image viewer or the web view. If the framework is not initialised, the
 * screen closes at once instead.
 */
package com.renvolia.conference.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.renvolia.conference.base.R;
import com.renvolia.framework.utils.Log;

public class MoreActivity extends ConferenceActivity
{

    @Override 
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.more_page);  
        
        if(app != null && app.frameworkInitialised)
        {
        	ActionBar actionBar = getSupportActionBar();
        	
            if(actionBar != null)
			{
		        actionBar.setTitle(R.string.more_page_title);
		        actionBar.setDisplayUseLogoEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
        }
        else
        {
        	Log.e("Tried to restart crashed app. Exiting.");
    		finish();
        }
    }
    
    /**
     * Handles user request for opening one of the more menu services
     */
    public void onMoreButtonListener(View view)
    {
        Log.d("onMoreButtonListener()");
        // The tapped view must contain a txtTitle child and carry a String tag, since the tag is
        // read as the config key.
        TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
        String title = txtTitle.getText().toString();
        String key = (String) view.getTag();
        
        // Image links open in the image viewer, everything else in the web view
        if(key.endsWith("ImageUrl"))
        {
        	Intent tIntent = new Intent(this, ImageActivity.class);
			tIntent.putExtra("title", title);
			// Both branches pass the same extras, so only the target activity depends on the key's
			// suffix.
			tIntent.putExtra("url", app.config.getValue("urls", key));
			startActivity(tIntent);
        }
        else
        {
        	Intent tIntent = new Intent(this, WebPageActivity.class);
			tIntent.putExtra("title", title);
			tIntent.putExtra("url", app.config.getValue("urls", key));
			startActivity(tIntent);
        }
		
    }
    
    @Override
    public void onBackPressed() 
    {
    	finish();
	}
    
}
