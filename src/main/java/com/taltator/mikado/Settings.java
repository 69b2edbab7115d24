/*
 * Builds the settings screen in code from translated labels and gives static helpers that turn the
 * stored option tokens into game values. Each option is stored as a string token such as
 * "OptionStickcount_31", and the getters map known tokens to numbers, falling back to a default
 * and a trace for missing or unknown ones. SetDefaults must run before any static getter, because
 * they all read staticsharedpreferences. While the fragment is resumed, each preference change
 * refreshes its summary and is queued to the game view as a settings-changed message, and
 * retranslate relabels the screen after a language switch.
 */
package com.taltator.mikado;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltator.mikado_free__aat_google.R;

public class Settings extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{

	/**
	 * Set only by SetDefaults; every static getter and setLastSaveName dereference it, so calling
	 * them before SetDefaults throws a NullPointerException.
	 */
	static SharedPreferences staticsharedpreferences = null; 


	/**
	 * A missing value for any of the six option keys, or alwayssetdefaults, resets all of them
	 * together; a missing LastSaveName alone never triggers a reset.
	 */
	static void SetDefaults(Context appcontext, boolean alwayssetdefaults) // Helper (NOT INSTANCE METHOD)
	{
		staticsharedpreferences = PreferenceManager.getDefaultSharedPreferences(appcontext);

		boolean needsreset = alwayssetdefaults;

		String key, val;
		
		key = "OptionLang"; val = staticsharedpreferences.getString(key, null); if (val==null) { needsreset=true; } Engine.trace("SETTINGS: "+key+"="+val);			
		key = "OptionStickcount"; val = staticsharedpreferences.getString(key, null); if (val==null) { needsreset=true; } Engine.trace("SETTINGS: "+key+"="+val);			
		key = "OptionStickStyle"; val = staticsharedpreferences.getString(key, null); if (val==null) { needsreset=true; } Engine.trace("SETTINGS: "+key+"="+val);			

		key = "OptionRoundcount"; val = staticsharedpreferences.getString(key, null); if (val==null) { needsreset=true; } Engine.trace("SETTINGS: "+key+"="+val);			
		key = "OptionTimelimit"; val = staticsharedpreferences.getString(key, null); if (val==null) { needsreset=true; } Engine.trace("SETTINGS: "+key+"="+val);			
		key = "OptionTimebonus"; val = staticsharedpreferences.getString(key, null); if (val==null) { needsreset=true; } Engine.trace("SETTINGS: "+key+"="+val);

		key = "LastSaveName"; val = staticsharedpreferences.getString(key, null); if (val==null) { val = ""; } Engine.trace("SETTINGS: "+key+"="+val);

		if (needsreset)
		{
			Engine.trace("SETTINGS: WILL RESET TO DEFAULTS");

			String system_chosen_lang = appcontext.getString(R.string.system_chosen_lang);

			// A system_chosen_lang of "noNE" means no matching language resource, so "enGB" is
			// used.
			if (system_chosen_lang==null || system_chosen_lang.equals("noNE"))
			{
				Engine.trace("!!! no appropriate lang chosen by system, will use enGB !!!");
				system_chosen_lang = "enGB";
			}
				
			// "OptionLang_" is 11 characters, so a four-character code gives the 15-character
			// token that getLanguage expects, e.g. "OptionLang_deDE".
			String system_chosen_lang_value = "OptionLang_"+system_chosen_lang;
			Engine.trace("system chosen lang is "+system_chosen_lang); 

			SharedPreferences.Editor prefseditor = staticsharedpreferences.edit();
			// clear() wipes every key in the default preferences file, not only the option keys,
			// before the defaults are written back.
			prefseditor.clear();

			prefseditor.putString("OptionLang", system_chosen_lang_value);
			prefseditor.putString("OptionStickcount", "OptionStickcount_31");			
			prefseditor.putString("OptionStickStyle", "OptionStickStyle_WoodEU");

			prefseditor.putString("OptionRoundcount", "OptionRoundcount_3");			
			prefseditor.putString("OptionTimelimit", "OptionTimelimit_30");			
			prefseditor.putString("OptionTimebonus", "OptionTimebonus_None");

			prefseditor.putString("LastSaveName", "");
			
			// commit() writes synchronously, so the getters that run right after see the defaults.
			prefseditor.commit();

		}

	}





	
	static String getLanguage()
	{
		String val = staticsharedpreferences.getString("OptionLang", null);
		// Any token not exactly 15 long is rejected; "OptionLang_frFR".substring(11) gives "frFR".
		if (val==null || val.length()!=15)
		{
			return "noNE";
		} else {
			return val.substring(11);
		}		
	}

	/**
	 * Maps WoodEU to 0, WoodUS to 1 and SolidLatin to 2; a missing or unknown token yields 0.
	 */
	static int getStickStyle()
	{
		int result = 0;
		String val = staticsharedpreferences.getString("OptionStickStyle", null);
		if (val==null)
		{
			Engine.trace("!!! OptionStickStyle missing in prefrences !!!");
			val="OptionStickStyle_WoodEU";
		}

		if (!val.equals("OptionStickStyle_WoodEU"))
		{
			if (val.equals("OptionStickStyle_WoodUS"))
			{
				result = 1;
			} else if (val.equals("OptionStickStyle_SolidLatin")) {
				result=2;
			} else {
				Engine.trace("!!! OptionStickStyle unknown value: "+val+" !!!");
			}			
		}
		return result;
		
	}



	/**
	 * A missing or unknown token falls back to 31 sticks.
	 */
	static int getStickcount()
	{
		int result = 31;
		String val = staticsharedpreferences.getString("OptionStickcount", null);
		if (val==null)
		{
			Engine.trace("!!! OptionStickcount missing in prefrences !!!");
			val="OptionStickcount_31";
		}

		if (val.equals("OptionStickcount_11"))
		{
			result=11;
		} else if (val.equals("OptionStickcount_21")) {
			result = 21;
		} else if (val.equals("OptionStickcount_31")) {
			result = 31;
		} else if (val.equals("OptionStickcount_41")) {
			result = 41;
		} else {
			Engine.trace("!!! OptionStickcount unknown value: "+val+" !!!");
		}

		return result;		
	}

	/**
	 * A missing or unknown token falls back to 3 rounds.
	 */
	static int getRoundcount()
	{
		int result = 3;
		String val = staticsharedpreferences.getString("OptionRoundcount", null);
		if (val==null)
		{
			Engine.trace("!!! OptionRoundcount missing in prefrences !!!");
			val="OptionRoundcount_3";
		}

		if (val.equals("OptionRoundcount_1"))
		{
			result=1;
		} else if (val.equals("OptionRoundcount_2")) {
			result = 2;
		} else if (val.equals("OptionRoundcount_3")) {
			result = 3;
		} else if (val.equals("OptionRoundcount_4")) {
			result = 4;
		} else if (val.equals("OptionRoundcount_5")) {
			result = 5;
		} else {
			Engine.trace("!!! OptionRoundcount unknown value: "+val+" !!!");
		}

		return result;		
	}




	/**
	 * "None" gives 0, and "SC" takes the value from the stick count, so with "OptionStickcount_41"
	 * the limit is 41; a missing or unknown token gives 30.
	 */
	static int getCompeteTimelimit()
	{
		int result = 30;
		String val = staticsharedpreferences.getString("OptionTimelimit", null);
		if (val==null)
		{
			Engine.trace("!!! OptionTimelimit missing in prefrences !!!");
			val="OptionTimelimit_30";
		}

		if (val.equals("OptionTimelimit_None"))
		{
			result=0;
		} else if (val.equals("OptionTimelimit_SC")) {
			result = getStickcount();
		} else if (val.equals("OptionTimelimit_10")) {
			result = 10;
		} else if (val.equals("OptionTimelimit_20")) {
			result = 20;
		} else if (val.equals("OptionTimelimit_30")) {
			result = 30;
		} else if (val.equals("OptionTimelimit_40")) {
			result = 40;
		} else if (val.equals("OptionTimelimit_50")) {
			result = 50;
		} else if (val.equals("OptionTimelimit_60")) {
			result = 60;
		} else {
			Engine.trace("!!! OptionTimelimit unknown value: "+val+" !!!");
		}

		return result;		
	}


	/**
	 * Only two tokens are known: "None" gives 0.0 and "05" gives 0.5; anything else gives 0.0.
	 */
	static float getCompeteTimebonus()
	{
		float result = 0.0f;
		String val = staticsharedpreferences.getString("OptionTimebonus", null);
		if (val==null)
		{
			Engine.trace("!!! OptionTimebonus missing in prefrences !!!");
			val="OptionTimebonus_None";
		}

		if (val.equals("OptionTimebonus_None"))
		{
			result=0.0f;
		} else if (val.equals("OptionTimebonus_05")) {
			result = 0.5f;
		} else {
			Engine.trace("!!! OptionTimebonus unknown value: "+val+" !!!");
		}

		return result;		
	}







	static String getLastSaveName()
	{
		String val = staticsharedpreferences.getString("LastSaveName", null);
		if (val==null) val="";
		return val;
	}

	/**
	 * Null is stored as an empty string, and the stored value is returned.
	 */
	static String setLastSaveName(String savename)
	{		
		if (savename==null) savename="";
		SharedPreferences.Editor prefseditor = staticsharedpreferences.edit();
		prefseditor.putString("LastSaveName", savename);
		prefseditor.commit();
		return savename;
	}


	
	PreferenceScreen _addScreen()
	{
		PreferenceScreen addscreen = getPreferenceManager().createPreferenceScreen(getActivity());
		return addscreen;
	}

	/**
	 * The catkey is kept as the category key so that retranslate can look its title up again.
	 */
	PreferenceCategory _addCategory(PreferenceScreen addscreen, String catkey)
	{
		PreferenceCategory addcat = new PreferenceCategory(getActivity());
		addcat.setKey(catkey);
		addcat.setTitle(Translation.getString(catkey));
		addscreen.addPreference(addcat);
		return addcat;
	}

	/**
	 * The entry values are the stored tokens and the entries are their translations at the same
	 * index. The stored token is looked up by hand and matched against prefvalues; for example,
	 * "OptionStickcount_41" among four stick-count values gives foundindex 3. If the stored value
	 * is null or not in the list, no value is selected and the summary is taken from whatever
	 * getEntry returns.
	 */
	ListPreference _addlist(PreferenceCategory addcat, String prefkey, String[] prefvalues)
	{
		String[] translatedvalues = new String[prefvalues.length];
		for (int i=0; i<prefvalues.length; i++)
		{
			String value = prefvalues[i];
			String translatedvalue = Translation.getString(value);
			translatedvalues[i] = translatedvalue;
		}

		int foundindex = -1;

		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();		 
		String valstring = prefs.getString(prefkey, null);

		if (valstring!=null)
		{
			for (int i=0; i<prefvalues.length; i++)
			{
				if (valstring.equals(prefvalues[i]))
				{
					foundindex = i;
					break;
				}
			}
		}

		ListPreference addlist = new ListPreference(getActivity());
 
		addlist.setTitle(Translation.getString(prefkey));
		addlist.setEntryValues(prefvalues);
		addlist.setEntries(translatedvalues);		
		if (foundindex != -1) addlist.setValueIndex(foundindex);

		addlist.setSummary(addlist.getEntry());

		addlist.setKey(prefkey);
		addcat.addPreference(addlist);
		return addlist;   
	}

	/**
	 * A nested PreferenceScreen with no children serves as a clickable link, which
	 * onPreferenceTreeClick handles by its key.
	 */
	PreferenceScreen _addlink(PreferenceCategory addcat, String linkkey)
	{
		PreferenceScreen linkscreen = getPreferenceManager().createPreferenceScreen(getActivity());
		linkscreen.setTitle(Translation.getString(linkkey));
		linkscreen.setKey(linkkey);
		addcat.addPreference(linkscreen);
		return linkscreen;
	}



    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	Engine.trace("GamePreferences onCreate");

        super.onCreate(savedInstanceState);            
        
        // retranslate casts every direct child of this screen to PreferenceCategory, so only
        // categories may be added here.
        PreferenceScreen mainscreen = _addScreen();
        PreferenceCategory cat = _addCategory(mainscreen, "SectionPresentation");        
        _addlist(cat, "OptionLang",  new String[]{ "OptionLang_deDE" , "OptionLang_enGB" , "OptionLang_esES" , "OptionLang_frFR" , "OptionLang_itIT", "OptionLang_jaJP", "OptionLang_nlNL" , "OptionLang_ptBR" , "OptionLang_ruRU" , "OptionLang_trTR" , "OptionLang_zhCN" });

        cat = _addCategory(mainscreen, "SectionGeneral");        
        _addlist(cat, "OptionStickcount", new String[]{ "OptionStickcount_11", "OptionStickcount_21", "OptionStickcount_31", "OptionStickcount_41" } );        
        _addlist(cat, "OptionStickStyle", new String[]{ "OptionStickStyle_WoodEU",  "OptionStickStyle_WoodUS", "OptionStickStyle_SolidLatin" } );

        cat = _addCategory(mainscreen, "SectionCompete");
        
        _addlist( cat, "OptionRoundcount", new String[]{ "OptionRoundcount_1", "OptionRoundcount_2", "OptionRoundcount_3", "OptionRoundcount_4" , "OptionRoundcount_5"});
        _addlist(cat, "OptionTimelimit", new String[]{"OptionTimelimit_None", "OptionTimelimit_SC", "OptionTimelimit_10", "OptionTimelimit_20", "OptionTimelimit_30", "OptionTimelimit_40", "OptionTimelimit_50", "OptionTimelimit_60"});
        _addlist( cat, "OptionTimebonus", new String[]{ "OptionTimebonus_None", "OptionTimebonus_05"} );
        

        cat = _addCategory(mainscreen, "SectionInformation");
        
        _addlink(cat, "OptionHelp");
        _addlink(cat, "OptionAbout");

        // The link is added only for builds whose flag matches the package name set in Version.
        if (Version.FORGOOGLE || Version.FORAMAZON) _addlink(cat, "OptionGetMoreGames");
        
        
       	setPreferenceScreen(mainscreen);
    }


    /**
     * Walks the two levels built in onCreate and re-reads each title from its key. It rebuilds
     * list entries from the unchanged entry values and resets each summary from the current entry,
     * so the selected token stays the same while its label changes language.
     */
    void retranslate()
    {
    	Engine.trace("RETRANSLATESETTINGS");

    	PreferenceScreen mainscreen = getPreferenceScreen();

    	for (int i=0; i<mainscreen.getPreferenceCount(); i++)
    	{
    		PreferenceCategory cat = (PreferenceCategory) mainscreen.getPreference(i);
    		cat.setTitle(Translation.getString(cat.getKey()));
    		for (int j=0; j<cat.getPreferenceCount(); j++)
    		{
    			Preference pref = cat.getPreference(j);
    			if (pref instanceof ListPreference)
    			{
		    		ListPreference list = (ListPreference) pref;
		    		list.setTitle(Translation.getString(list.getKey()));
		    		CharSequence[] values = list.getEntryValues();
		    		CharSequence[] translatedvalues = new CharSequence[values.length];
		    		for (int e=0; e<values.length; e++)
		    		{		    			
		    			translatedvalues[e] = Translation.getString(values[e].toString());
		    		}
		    		list.setEntries(translatedvalues);
		    		list.setSummary(list.getEntry());		    		
    			} else if (pref instanceof PreferenceScreen) {
    				PreferenceScreen link = (PreferenceScreen) pref;
    	    		link.setTitle(Translation.getString(link.getKey()));
    			} 
    		}
    	}
     }



    @Override
    public void onPause()
    { 
    	super.onPause();
    	// Listening only between onResume and onPause means changes made while paused reach
    	// neither the summaries nor the game view.
    	getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this); 
    }


    @Override
    public void onResume()
    { 
    	super.onResume(); 
    	getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this); 
    }






    
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Engine.trace("GamePreferences onCreateView");
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Paints the list over an opaque black background.
		view.setBackgroundColor(Color.argb(255, 0, 0, 0));		
		return view;

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{  
		// Help and About open assets under the current language folder, e.g.
		// "HTML/deDE/help.html", and return false after the activity has handled the click.
		if (preference.getKey().equals("OptionHelp"))
		{
			Engine.trace("SHOW HELP");			

			MainActivity activity = (MainActivity) getActivity();
			activity.PushWebviewFromAsset("HTML/" + Translation.lang + "/help.html");
			return false;			
		} else if (preference.getKey().equals("OptionAbout")) {
			Engine.trace("SHOW ABOUT");

			MainActivity activity = (MainActivity) getActivity();
			activity.PushWebviewFromAsset("HTML/" + Translation.lang + "/about.html");			
			return false;			
		} else if (preference.getKey().equals("OptionGetMoreGames")) {
			Engine.trace("GETMOREGAMES");
			MainActivity activity = (MainActivity) getActivity();
			activity.ShowLiteGames();			
			return false;			
		} else {
			// DEFAULT BEHAVIOR
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		
	}





    /**
     * Keys with no preference on this screen, such as LastSaveName written by setLastSaveName,
     * return null from findPreference, so they skip the summary update but are still forwarded to
     * the game view.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
    	Preference pref = findPreference(key);
    	if (pref instanceof ListPreference)
    	{
    		ListPreference listpref = (ListPreference) pref;
    		pref.setSummary(listpref.getEntry());    	
    	}


    	MainActivity activity = (MainActivity) getActivity();
    	activity.gameview.QueueTell(Engine.SYSTELL_SETTINGSCHANGED, 0, 0, key);
    }

}
