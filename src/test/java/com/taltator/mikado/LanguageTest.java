/*
 * Checks the translation layer. The device locale picks the first language, and the language
 * setting relabels both the preferences and the menu dobs. Help and about pages load from one
 * asset folder per language. Every strings file carries the same keys. The strings parser keeps an
 * empty value apart from the next entry. Translation holds the current language and the loaded map
 * in static fields, so each LoadMapFromFile call decides what later lookups return.
 */
package com.taltator.mikado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
	/**
	 * Each code needs a strings file and an HTML folder with help.html and about.html. The first
	 * code's keys serve as the reference for the rest.
	 */
	static final String[] CODES = { "deDE", "enGB", "esES", "frFR", "itIT", "jaJP", "nlNL", "ptBR", "ruRU", "trTR", "zhCN" };

	/**
	 * A device set to German starts in deDE, both in the stored setting and in Translation.
	 */
	@Test
	@Config(qualifiers = "de")
	public void firstStartOnAGermanDeviceSpeaksGerman() {
		GlHost host = GlHost.launch();
		host.play(0.5f);
		assertEquals("deDE", Settings.getLanguage());
		assertEquals("deDE", Translation.lang);
		// Dobs hold translation keys, and Translation.getString turns them into the text shown.
		assertEquals("Einzel", Translation.getString(host.dobs(GameView.TAG_MENUITEM_SINGLE).get(0).contentstring));
	}

	@Test
	public void languageSettingRelabelsSettingsAndGame() {
		GlHost host = GlHost.launch();
		host.play(0.5f);
		SettingsTest.press(host, KeyEvent.KEYCODE_MENU);
		Settings settings = SettingsTest.settings(host);
		Preference count = settings.findPreference("OptionStickcount");
		// Before the change, the title reads in English.
		assertEquals("Number of sticks", count.getTitle());

		((ListPreference) settings.findPreference("OptionLang")).setValue("OptionLang_frFR");
		// One frame lets the change reach Translation and the game.
		host.play(0.1f);
		assertEquals("frFR", Translation.lang);
		assertEquals(Translation.getString("OptionStickcount"), count.getTitle());
		// The summary follows the current count of 31 sticks, through its own key.
		assertEquals(Translation.getString("OptionStickcount_31"), count.getSummary());
		assertEquals("Solo", Translation.getString(host.dobs(GameView.TAG_MENUITEM_SINGLE).get(0).contentstring));
	}

	/**
	 * Clicks a preference and returns the InfoView that now fills the content container. Idling
	 * the main looper first runs the fragment change the click posted.
	 */
	static InfoView openPage(GlHost host, String key) {
		Settings settings = SettingsTest.settings(host);
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference(key));
		shadowOf(Looper.getMainLooper()).idle();
		return (InfoView) host.activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void helpAboutAndMoreGames() {
		GlHost host = GlHost.launch();
		SettingsTest.press(host, KeyEvent.KEYCODE_MENU);
		InfoView help = openPage(host, "OptionHelp");
		// The help page's URL is built from the current language's folder.
		assertEquals("file:///android_asset/HTML/enGB/help.html", shadowOf(help.getWebView()).getLastLoadedUrl());
		SettingsTest.press(host, KeyEvent.KEYCODE_BACK);
		// Back from a page returns to settings, not to the game.
		assertFalse(host.activity.showingwebview);
		assertTrue(host.activity.showingsettings);

		WebView about = openPage(host, "OptionAbout").getWebView();
		ShadowWebView shadow = shadowOf(about);
		assertEquals("file:///android_asset/HTML/enGB/about.html", shadow.getLastLoadedUrl());
		// The shadow loads no page, so onPageFinished is called by hand, and the activity then
		// runs a javascript call that fills in the version string.
		shadow.getWebViewClient().onPageFinished(about, shadow.getLastLoadedUrl());
		assertEquals("javascript:setversionstring('FREE V1.0G stand-in')", shadow.getLastLoadedUrl());

		String store = "https://play.google.com/store/apps/developer?id=Example+Studio";
		// The appcmd scheme is handled in the app: the call returns true and starts a VIEW intent
		// for the store page.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(about, "appcmd://showlitegames"));
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(store, intent.getDataString());

		SettingsTest.press(host, KeyEvent.KEYCODE_BACK);
		Settings settings = SettingsTest.settings(host);
		// The preference opens the same store page as the link on the about page.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("OptionGetMoreGames"));
		assertEquals(store, shadowOf(host.activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void everyLanguageHasAllKeysAndBothPages() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Map<String, String> english = null;
		for (String code : CODES) {
			assertTrue(code, Translation.LoadMapFromFile(context, "Translation." + code + ".strings"));
			// A copy keeps this language's keys whatever the next load does to translationmap.
			Map<String, String> map = new HashMap<String, String>(Translation.translationmap);
			if (english == null) english = map;
			assertEquals(code, english.keySet(), map.keySet());
			for (String page : new String[] { "help.html", "about.html" })
				context.getAssets().open("HTML/" + code + "/" + page).close();
		}
		// A load that logged a TRACE message starting with ERROR fails the test, even when it
		// returned true.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TRACE"))
			assertFalse(item.msg, item.msg.startsWith("ERROR"));
		// Spot-checks a few keys that the first map must hold.
		assertTrue(english.keySet().containsAll(Arrays.asList("DlgPlayerName4", "OptionTimelimit_SC", "TappertextOuch")));
	}

	@Test
	public void anEmptyValueEndsAtItsOwnQuote() throws Exception {
		File zip = File.createTempFile("assets", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("assets/Translation.xxXX.strings"));
			out.write("A = \"\";\nB = \"b\";\n".getBytes("UTF-8"));
		}
		// An AssetManager over the zip, handed to LoadMapFromFile through a context wrapper, so
		// only this file is read.
		AssetManager assets = new AssetManager();
		assets.addAssetPath(zip.getPath());
		Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
		assertTrue(Translation.LoadMapFromFile(context, "Translation.xxXX.strings"));
		assertEquals("", Translation.translationmap.get("A"));
		assertEquals("b", Translation.translationmap.get("B"));
	}
}
