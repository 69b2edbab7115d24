/*
 * Fixes build variant flags from a constant package-name string and, in setup, checks the running
 * package against it and sets device-dependent flags at run time. Each FOR flag is true when
 * packagename contains its marker, so with the current name only FORGOOGLE holds, and LITE holds
 * because "_free_" is present. setup must run before RUNSONFIRE or NEEDSMENUBUTTON are read, since
 * both start as false.
 */
package com.taltator.mikado;

import android.app.Activity;
import android.os.Build;
import android.view.ViewConfiguration;

import com.taltator.mikado_free__aat_google.R;

class Version 
{
	static final int TESTAPP = 0;	
	
	static final boolean DEBUG   = false;
	static final String packagename = "mikado_free__aat_google";
	static final boolean LITE = (packagename.contains("_free_"));
	
	static final boolean FORAMAZON = (packagename.contains("__aat_amazon"));
	static final boolean FORGOOGLE = (packagename.contains("__aat_google"));
	static final boolean FORMONDIA = (packagename.contains("__aat_mondia"));
	static final boolean FOR360 = (packagename.contains("__aat_360"));
	static final boolean FORTENCENT = (packagename.contains("__aat_tencent"));
	static final boolean FORBAIDU = (packagename.contains("__aat_baidu"));
	static final boolean FORSLIDEME = (packagename.contains("__aat_slideme"));
	static final boolean FORYANDEX = (packagename.contains("__aat_yandex"));
		
	static boolean RUNSONFIRE = false;
	static boolean NEEDSMENUBUTTON = false;

	static final int R_ID_ID_GAMEVIEW  = R.id.id_gameview;

	static final int R_LAYOUT_ACTIVITY_MAIN = R.layout.activity_main;
    static final int  R_STRING_SYSTEM_CHOSEN_LANG = R.string.system_chosen_lang;





	static void setup(Activity mainactivity)
	{

		String checkname = mainactivity.getApplicationContext().getPackageName();
		// On a mismatch finish() is requested, but the rest of setup still runs and sets the
		// flags.
		if (!checkname.equals("com.taltator."+packagename))
		{
			Engine.trace("!!! ILL PACKAGENAME "+checkname+"!!!");
			mainactivity.finish();
		}
		
		Engine.trace("packagename is "+checkname);
		
		
		// True only when the manufacturer string matches and the model equals the listed name or
		// starts with "KF".
		RUNSONFIRE = (Build.MANUFACTURER.equalsIgnoreCase("Amazon") && (Build.MODEL.equalsIgnoreCase("Kindle Fire") || Build.MODEL.startsWith("KF")));		
		// True only when the device is neither the matched model nor one with a permanent menu
		// key.
		NEEDSMENUBUTTON = (RUNSONFIRE || ViewConfiguration.get(mainactivity).hasPermanentMenuKey())?false:true;

		if (LITE) Engine.trace("LITEVERSION"); else Engine.trace("FULLVERSION");
		
		if (FORAMAZON) Engine.trace("FORAMAZON");
		if (FORGOOGLE) Engine.trace("FORGOOGLE");
		if (RUNSONFIRE) Engine.trace("RUNSONFIRE");
	}

}
