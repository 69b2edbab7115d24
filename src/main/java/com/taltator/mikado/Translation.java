package com.taltator.mikado;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Global key-to-text table for the current language, shared by all screens.
 */
public class Translation 
{
	static String lang = "noNE";
	static Map<String, String> translationmap = new HashMap<String, String>();


	/**
	 * The format is key = "value"; with whitespace and // line comments allowed between tokens.
	 * Values have no escapes and end at the next quote. The map is cleared first, so a failed open
	 * leaves it empty. Returns false only when the file cannot be read; on a parse error the pairs
	 * read so far are kept and true is returned.
	 */
	static boolean LoadMapFromFile(Context appcontext, String filename)
	{

		translationmap.clear();		
		
		String content = null;	
		try 
		{
			InputStream is = appcontext.getAssets().open(filename);
			int size = is.available();
			byte[] buffer = new byte[size];
			new DataInputStream(is).readFully(buffer);
			is.close();
		
			content = new String(buffer, "UTF-8" );
		} catch (Exception e) {
			Engine.trace("failed to open "+filename);
			return false;
		}

		int len = content.length();

		// Set to 1 when '=' is missing, 2 when the opening quote is missing, 3 when input ends
		// after the quote, 4 when the value is unterminated and 5 when ';' is missing.
		int err = 0;

		int i=0;			
		parseloop: while (i<len)
		{
			// Skips any run of whitespace and // comments, ending at the next token or at end of
			// input.
			for (;;) // WHITESPACE LOOP & COMMENT LOOP  -- break out by incrementing i accordingly
			{
				for (;;) // WHITESPACE LOOP  -- break out to '/'
				{
					if (i!=len)	if (Character.isWhitespace(content.charAt(i))) { i++; continue; }
					
					break;
				}				
				
				if (i==len || content.charAt(i)!='/' || (i+1)>=len || content.charAt(i+1)!='/') break;

				// COMMENT LOOP  -- break out by incrementing i accordingly
				while ((i<len && content.charAt(i)!='\n' && content.charAt(i)!='\r')) i++;
				while ((i<len && (content.charAt(i)=='\n' || content.charAt(i)=='\r'))) i++;
			}

			if (i==len) break; // OK BREAK FROM OUTER PARSE LOOP (ADDITIONAL WHITESPACES HANDLED IN MAIN LOOP)
		
			// The first key character is taken as is; the following ones must be letters, digits
			// or '_'.
			int sok = i;

			i++;
			while ((i<len && (Character.isLetterOrDigit(content.charAt(i)) || content.charAt(i)=='_'))) i++;			
			
			int eok = i;

			for (;;) // WHITESPACE LOOP & COMMENT LOOP  -- break out by incrementing i accordingly
			{
				for (;;) // WHITESPACE LOOP  -- break out to '/'
				{
					if (i!=len)	if (Character.isWhitespace(content.charAt(i))) { i++; continue; }
					
					break;
				}				
				
				if (i==len || content.charAt(i)!='/' || (i+1)>=len || content.charAt(i+1)!='/') break;

				// COMMENT LOOP  -- break out by incrementing i accordingly
				while ((i<len && content.charAt(i)!='\n' && content.charAt(i)!='\r')) i++;
				while ((i<len && (content.charAt(i)=='\n' || content.charAt(i)=='\r'))) i++;
			}

			if ((i==len || (i!=len && content.charAt(i)!='=')))
			{
				err = 1;
				break parseloop;
			}
			
			i++;

			for (;;) // WHITESPACE LOOP & COMMENT LOOP  -- break out by incrementing i accordingly
			{
				for (;;) // WHITESPACE LOOP  -- break out to '/'
				{
					if (i!=len)	if (Character.isWhitespace(content.charAt(i))) { i++; continue; }
					
					break;
				}				
				
				if (i==len || content.charAt(i)!='/' || (i+1)>=len || content.charAt(i+1)!='/') break;

				// COMMENT LOOP  -- break out by incrementing i accordingly
				while ((i<len && content.charAt(i)!='\n' && content.charAt(i)!='\r')) i++;
				while ((i<len && (content.charAt(i)=='\n' || content.charAt(i)=='\r'))) i++;
			}

			if ((i==len || (i!=len && content.charAt(i)!='"')))
			{
				err = 2;
				break parseloop;
			}

			i++;
			if (i==len)
			{
				err = 3;
				break parseloop;
			}

			int svalok = i;
			
			while (!(i==len || content.charAt(i)=='"')) i++;
			
			
			
			if (i==len)
			{
				err = 4;
				break parseloop;
			}

			int evalok = i;
			
			i++;

			for (;;) // WHITESPACE LOOP & COMMENT LOOP  -- break out by incrementing i accordingly
			{
				for (;;) // WHITESPACE LOOP  -- break out to '/'
				{
					if (i!=len)	if (Character.isWhitespace(content.charAt(i))) { i++; continue; }
					
					break;
				}				
				
				if (i==len || content.charAt(i)!='/' || (i+1)>=len || content.charAt(i+1)!='/') break;

				// COMMENT LOOP  -- break out by incrementing i accordingly
				while ((i<len && content.charAt(i)!='\n' && content.charAt(i)!='\r')) i++;
				while ((i<len && (content.charAt(i)=='\n' || content.charAt(i)=='\r'))) i++;
			}

			if ((i==len || (i!=len && content.charAt(i)!=';')))
			{
				err = 5;
				break parseloop;
			}
		
			i++;
						
			String key = content.substring(sok, eok);
	    	String value = content.substring(svalok, evalok);

	    	translationmap.put(key, value);
		}
		
		// Parse errors are only logged; entries read so far are kept
		if (err != 0)
		{
			Engine.trace("ERROR "+err+" PARSING "+filename);
		}
		
		return true;
	}
	





	
	
	/**
	 * Tries the target language, then enGB, then settles on "noNE" with an empty map. With an
	 * empty map every lookup returns "[UNTRANSLATED]". The context must be an Activity, because it
	 * is cast to one.
	 */
	static void SetLanguage(Context appcontext, String targetlang)
	{
		lang = targetlang;

		if (!LoadMapFromFile(appcontext, "Translation."+lang+".strings")) 
		{
			Engine.trace("Failed to load translation for "+lang+". Will use enGB");			
			lang = "enGB";
			if (!LoadMapFromFile(appcontext, "Translation."+lang+".strings")) 
			{
				Engine.trace("Failed to load translation for "+lang+".");
				lang="noNE";
			}
		}

		Engine.trace("DID SET LANGUAGE TO "+lang);
		
		// An open settings fragment is relabelled at once.
		Fragment fragment = ((Activity)appcontext).getFragmentManager().findFragmentById(android.R.id.content);
		if (fragment != null && fragment instanceof Settings)
		{
			Settings settings = (Settings) fragment;
			settings.retranslate();
		}

	}

	
	/**
	 * A missing key yields "[UNTRANSLATED]" rather than null, so callers can use the result
	 * directly.
	 */
	static String getString(String key)
	{
		try
		{
			String gotval = translationmap.get(key);
			if (gotval==null) gotval = "[UNTRANSLATED]";			
			return gotval;
		}
		catch(Exception e)
		{
			return "[NULL]";
		}
	}
	
	
}
