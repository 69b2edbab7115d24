/*
 * Hosts the GameView, layers three kinds of overlay fragment over it, and drives ads in LITE
 * builds. Overlays are added to the content view with back-stack entries, and showingsettings,
 * showingwebview and showingresultview record which are open. Each Pop method removes only the
 * newest back-stack entry, so pushes and pops must stay in last-in, first-out order. The menu and
 * back keys choose which overlay to open or close, and back with none open goes to the game. Ad
 * setup happens once per process; the banner is attached in onResume and detached in onPause.
 */
package com.taltator.mikado;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.PlacementSize;
import com.taltator.mikado_free__aat_google.R;

public class MainActivity extends Activity 
	{
	/**
	 * Placement ids returned by AATKit.createPlacement; they stay -1 outside LITE builds, where no
	 * placement is created.
	 */
	static int adsbannerplacement=-1;
	static int adsfullscreenplacement=-1;
	public GameView gameview;
	boolean showingsettings;
	boolean showingwebview;
	boolean showingresultview;
	static boolean aatkitinitialized; // We use this to see if AATKit should Init() or not.
 	/**
 	 * Set once in initAds; ShowFullscreenAd measures the delay before the first fullscreen ad from
 	 * this time.
 	 */
 	static long timeofstartads;
 	
	//-----------------------------------------------------------------
    @Override  
    protected void onCreate(Bundle savedInstanceState) 
		{
        super.onCreate(savedInstanceState);
        
        // Version flags are read right below and in initAds, so setup must run first.
        Version.setup(this);
        
        if (Version.RUNSONFIRE)
        	SetFullscreenMode(false);
        
        initAds();
        
        // Defaults are stored before Translation reads the saved language.
        Settings.SetDefaults(this,false);
        
        Translation.SetLanguage(this,Settings.getLanguage());
        
		Engine.trace("---------------------------------");
		Engine.trace("main: on create");
		Engine.trace("---------------------------------");
    
		setContentView(R.layout.activity_main);
        // resumeAds attaches the banner to this view's parent, so the layout must be in place
        // before onResume runs.
        gameview=(GameView)findViewById(R.id.id_gameview);
		}    
    
	//-------------------------------------------------------------
	protected void onResume() 
		{
		super.onResume();
		
		resumeAds();
		
		if (gameview != null)
			{
			gameview.onResume();
			};
		};
	
	//-------------------------------------------------------------
	protected void onPause() 
		{
		// Open overlays are popped before pausing, so the flags and the back stack are empty on
		// return; popping the result view also tells the game it closed.
		pauseAds();
		
		if (showingwebview)
			PopWebview();
		if (showingsettings)
			PopSettings();
		if (showingresultview)
			PopResultview();
		
		super.onPause();
		if (gameview != null)
			{
			gameview.onPause();
			};
		};
	
	//-------------------------------------------------------------
	protected void onStop() 
		{
		super.onStop();
		Engine.trace("---------------------------------");
		Engine.trace("main: on stop");
		Engine.trace("---------------------------------");
		};
	
	//-------------------------------------------------------------
	void PushResultview()
		{
		// The flag keeps a second result view from being stacked, and the back-stack entry lets
		// PopResultview remove it with popBackStack.
		if (!showingresultview)
			{
			Engine.trace("PushResultview");
			
			InfoView fragment=new InfoView();
			fragment.SetResult(gameview);
		    FragmentManager fm=getFragmentManager();
		    FragmentTransaction transaction=fm.beginTransaction();
		    transaction.add(android.R.id.content, fragment);
		    transaction.addToBackStack(null);
		    transaction.commit();
			showingresultview=true;
			};
		};
		
	//-------------------------------------------------------------
	void PopResultview()
		{
		if (showingresultview)
			{
			Engine.trace("PopResultview");
			
		    FragmentManager fm=getFragmentManager();
		    // popBackStack removes the newest entry, whichever overlay that is.
		    fm.popBackStack();
			showingresultview=false;
			
			// Lets the game react to the result view closing, whether through the close link, the
			// back key or onPause.
			gameview.QueueTell(GameView.TELL_RESULTVIEWCLOSED,0,0,null);
			};
		};
		
		void PushWebviewFromAsset(String filename)
		{
		if (!showingwebview)
			{
			Engine.trace("PushWebviewFromAsset "+filename);
			
			// Built from an asset file name, so the page loads in InfoView's URL mode with the
			// version string call.
			String url="file:///android_asset/"+filename;
			
			InfoView fragment=new InfoView();
			fragment.SetUrl(url);
		    FragmentManager fm=getFragmentManager();
		    FragmentTransaction transaction=fm.beginTransaction();
		    transaction.add(android.R.id.content, fragment);
		    transaction.addToBackStack(null);
		    transaction.commit();
			showingwebview=true;
			};    
			};
		
	//-------------------------------------------------------------
	void PopWebview()
		{
		if (showingwebview)
			{
			Engine.trace("PopSettings");
			
		    FragmentManager fm=getFragmentManager();
		    fm.popBackStack();
			showingwebview=false;
			};
		};
		
	//-------------------------------------------------------------
	void PushSettings()
		{
		// The guard keeps a second Settings fragment from being added while one is open.
		if (!showingsettings)
			{
			Engine.trace("PushSettings");
			
		    FragmentManager fm=getFragmentManager();
		    FragmentTransaction transaction=fm.beginTransaction();
		    transaction.add(android.R.id.content, new Settings());
		    transaction.addToBackStack(null);
		    transaction.commit();
			showingsettings=true;
			};
		};
		
	//-------------------------------------------------------------
	void PopSettings()
		{
		if (showingsettings)
			{
			Engine.trace("PopSettings");
			
		    FragmentManager fm=getFragmentManager();
		    fm.popBackStack();
			showingsettings=false;
			};
		};
		
	//-------------------------------------------------------------
	public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
	    // Menu and back are always reported as handled; every other key goes to the Activity
	    // default.
	    boolean result = true;
	    
	    switch (keyCode) 
	    	{
	    	case KeyEvent.KEYCODE_MENU:
	        	Engine.trace("PRESSED MENU KEY");
	        	// The menu key does nothing while a result view is open. Otherwise it closes a web
	        	// view opened over settings, or it toggles settings.
	        	if (! showingresultview)
		        	{
		        	if (showingwebview && showingsettings)
		        		PopWebview();
		        	else if (!showingsettings)
		        		PushSettings();
		        	else if (showingsettings)
		        		PopSettings();
		        	};
	            break;
	        // Closes the topmost overlay. With none open, the key goes to the game queue as
	        // SYSTELL_BACKBUTTONPRESSED. Returning true keeps the system from handling back.
	        case KeyEvent.KEYCODE_BACK:
	        	Engine.trace("PRESSED BACK KEY");
	        	if (showingwebview)
	        		PopWebview();
	        	else if (showingsettings)
	        		PopSettings();
	        	else if (showingresultview)
	        		PopResultview();
	        	else
	        		gameview.QueueTell(Engine.SYSTELL_BACKBUTTONPRESSED,0,0,null);
	            break;
	        default:
	            result=super.onKeyDown(keyCode, event);
	            break;
	   		}
	    return result;
		}
	    
	//-------------------------------------------------------------
	public void SetFullscreenMode(boolean mode)
		{
		// Each branch sets one flag and clears its opposite, so only the requested one of the two
		// opposing flags stays set.
		if (mode)
			{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
		else
			{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		};
		
 	//--------------------------------------------------------------------
	static long timeoflastfullscreenad;
 	
	/**
	 * Returns the banner height in pixels, or 0 outside LITE builds. An Android view reports
	 * height 0 until it has been laid out.
	 */
	int _getbannerheight()
		{
		int result;
		if (!Version.LITE)
			result=0;
		else
			{
			View placementview=AATKit.getPlacementView(adsbannerplacement);
			result=placementview.getHeight();
			};
		return result;
		};
	
 	void initAds()
		{
		// aatkitinitialized is static, so a recreated activity skips a second AATKit.init in the
		// same process.
		if (aatkitinitialized == false)
			{
			timeofstartads=System.currentTimeMillis();
			timeoflastfullscreenad=0;
			
			aatkitinitialized=true;
			
     		AATKit.init(getApplication(), null);
     	 	AATKit.enablePromo();
			
			if (Version.LITE)
				{
		     	adsbannerplacement=AATKit.createPlacement("Banner",PlacementSize.Banner320x53);
		     	adsfullscreenplacement=AATKit.createPlacement("Fullscreen",PlacementSize.Fullscreen);
				};
			};
		};
	
	void resumeAds()
		{
		AATKit.onActivityResume(this); 
     	
     	if (Version.LITE)
     		{
	     	View placementview=AATKit.getPlacementView(adsbannerplacement);
	     	FrameLayout.LayoutParams layoutParams;
	     	ViewGroup viewgroup;
	     	
			// The banner goes into gameview's parent, centred at the bottom. pauseAds removes it
			// again, because adding a view that still has a parent throws IllegalStateException.
			viewgroup=(ViewGroup)gameview.getParent();
			layoutParams=new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
			viewgroup.addView(placementview,layoutParams);
			
		    AATKit.startPlacementAutoReload(adsbannerplacement);
		    AATKit.startPlacementAutoReload(adsfullscreenplacement);
     		};
		};
	
	void pauseAds()
		{
     	if (Version.LITE)
     		{
	        AATKit.stopPlacementAutoReload(adsfullscreenplacement);
	        AATKit.stopPlacementAutoReload(adsbannerplacement);
	     	View placementview=AATKit.getPlacementView(adsbannerplacement); 
	     	// The null and parent checks let a pause go through even when the banner was never
	     	// attached.
	     	if (placementview != null)
		        if (placementview.getParent() != null)
		     		{
			        ViewGroup parent;
			        
			        parent=(ViewGroup)placementview.getParent();
		     		parent.removeView(placementview);
	     			}
     		};
		// Runs in every build, matching the onActivityResume call in resumeAds.
		AATKit.onActivityPause(this);
		};
	
	void ShowFullscreenAd()
		{
		long curr=System.currentTimeMillis();
		
 		// Example with ads started at 0 s: a call at 20 s is skipped, one at 45 s shows an ad, one
 		// at 80 s is skipped because only 35 s have passed, and one at 110 s shows again.
 		if ((timeoflastfullscreenad == 0) && ((curr-timeofstartads) < 30000))
	 		{
			Engine.trace("nofullscreenad (I) "+((curr-timeofstartads) / 1000));
			} // First ad not within 30 seconds after start
 		else if ((timeoflastfullscreenad != 0) && (60000 > curr-timeoflastfullscreenad))
	 		{
			Engine.trace("nofullscreenad (II) "+((curr-timeoflastfullscreenad) / 1000));
			} // Further ads have at least a minute in between
 		else
 			{
 			// The time is recorded at the call to showPlacement, so the one-minute gap counts from
 			// each attempt.
 			timeoflastfullscreenad=curr;
            AATKit.showPlacement(adsfullscreenplacement);
       		};
 		};
	    
	//---------------------------------------------------------
	void ShowLiteGames()
		{
		// Opens a store listing through an ACTION_VIEW intent in Google and Amazon builds; any
		// other build does nothing here.
		if (Version.FORGOOGLE)
	        {
	   	        {
	   	        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"));
	   	        startActivity(browserIntent);
	   	        }
	        }
       	else if (Version.FORAMAZON)
       		{
       		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://android?ref=bl_sr_mobile-apps?_encoding=UTF8&field-brandtextbin=Example%20Studio"));
       		startActivity(browserIntent);
       		};
		};
	};
