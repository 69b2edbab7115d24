/*
 * Shows one of two kinds of page in a WebView fragment: an asset page loaded by URL, or an HTML
 * result page built from a finished game. The caller picks the mode before the fragment is
 * attached, by calling SetUrl or SetResult, and onCreateView checks theurl to install the matching
 * WebViewClient. In URL mode, links load normally except an app command that opens other games,
 * and each loaded page gets a version string through a JavaScript call. In result mode the HTML
 * comes from the GameView's scores, every link is consumed, and the close command goes back to
 * MainActivity.
 */
package com.taltator.mikado;

import android.animation.ObjectAnimator;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFragment;

import com.taltator.addapptr.AATKit;

public class InfoView extends WebViewFragment
	{
	/**
	 * Set by SetUrl; when it is non-null, onCreateView loads this URL instead of building a result
	 * page.
	 */
	String theurl;
	/**
	 * Source of the scores for the result page. It is read only when theurl is null, so it must be
	 * set in that case.
	 */
	GameView thegameview;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Engine.trace("InfoView.onCreateView");
    	
    	WebView webview;
    	
        View view = super.onCreateView(inflater, container, savedInstanceState);
        webview=(WebView)view;
        
		// JavaScript is needed for the setversionstring call after each load and for the onload
		// scroll on the highscore page.
		webview.getSettings().setJavaScriptEnabled(true);
		
		if (theurl!=null)
			{
			WebViewClient webclient=new WebViewClient(){
		        @Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            Engine.trace("shouldOverrideUrlLoading (2): "+url);
		    		// Returning false lets the WebView load any other URL itself; only the
		    		// showlitegames command is consumed.
		    		boolean result=false;
		            if (url.equals("appcmd://showlitegames"))
		            	{
		            	result=true;
		            	// In FORMONDIA builds the command is consumed but does nothing.
		            	if (Version.FORMONDIA)
		            		;
		            	else
			            	{
		                	((MainActivity)(getActivity())).ShowLiteGames();
		            		};
		            	};
		    		return(result);
		        }
		    
				@Override
				public void onPageFinished(WebView view, String url)
					{
					Engine.trace("onPageFinished: "+url);
					// Runs after every page load, so the page must define a setversionstring
					// function for the text to appear.
					view.loadUrl("javascript:setversionstring('"+buildversionstring()+"')");
					}
			};
			webview.setWebViewClient(webclient);
			webview.loadUrl(theurl);
			}
		else
			{
			WebViewClient webclient=new WebViewClient(){
		        @Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            Engine.trace("shouldOverrideUrlLoading: "+url);
		            // Only the close command has an effect, and PopResultview also tells the game
		            // that the view closed.
		            if (url.equals("appcmd://close"))
		            	{
		            	((MainActivity)(getActivity())).PopResultview();
		            	};
		    		// Every link of the result page is handled here
		    		return(true);
		        }
		        
		        @Override
				public void onPageFinished(WebView view, String url)
					{
					Engine.trace("onPageFinished: "+url);
					// Fades the page in over 250 ms, from the 0.1 alpha set in onCreateView up to
					// full opacity.
					ObjectAnimator anim=ObjectAnimator.ofFloat(view, "alpha", 0.1f, 1.0f);
					anim.setDuration(250);
					anim.start();
					}
			};
			
			webview.setWebViewClient(webclient);
			// The asset base URL lets the relative image names in the generated HTML, such as the
			// background and the medal images, resolve to files in assets.
			webview.loadDataWithBaseURL("file:///android_asset/", buildcontentstring(thegameview), "text/html", "UTF-8", null);

			// Set after loading starts; onPageFinished animates it back to 1.0.
			webview.setAlpha(0.1f);
			};
		
        return view;
    	}
    
    /**
     * gv must not be null; only its game_type decides which builder runs.
     */
    String buildcontentstring(GameView gv)
    	{
    	String result="";
    	// Compete games get the ranking view. Every other type gets the highscore table.
    	if (gv.game_type == GameView.GAMETYPE_COMPETE)
    		result=buildcontentstring_compete(gv);
    	else
    		result=buildcontentstring_highscores(gv);
    	return(result);
    	}
    
    /**
     * Builds text of the form FREE V, then the installed versionName, then one store letter, a
     * space and the ad kit version. If the package lookup throws, X.XX is appended in place of the
     * versionName.
     */
    String buildversionstring()
    	{
		StringBuilder versionstring=new StringBuilder();
		
		if (Version.LITE)
			versionstring.append("FREE V");
		else
			versionstring.append("PAID V");
				
		try
			{
			PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			versionstring.append(pinfo.versionName);
			}
		catch (Exception e) 
			{	
			versionstring.append("X.XX");
			}
		
		// The flags are checked in this order, so the first true store flag wins; X is used when
		// none is set.
		if (Version.FORAMAZON)
			versionstring.append("A");
		else if (Version.FORGOOGLE)
			versionstring.append("G");
		else if (Version.FORMONDIA)
			versionstring.append("M");
		else if (Version.FOR360)
			versionstring.append("E");
		else if (Version.FORTENCENT)
			versionstring.append("T");
		else if (Version.FORBAIDU)
			versionstring.append("B");
		else if (Version.FORSLIDEME)
			versionstring.append("S");
		else if (Version.FORYANDEX)
			versionstring.append("Y");
		else
			versionstring.append("X");
    	
		versionstring.append(" ");
		versionstring.append(AATKit.getFullVersion());
		
		return versionstring.toString();
    	}
    
	String buildcontentstring_highscores(GameView gv)
		{
		StringBuilder sb=new StringBuilder();
		
		// The onload handler scrolls the row with id enternamecell into view, so a new entry
		// further down the table is visible without scrolling.
		sb.append("<html><body style=\"background:url(seamless-paper-patterns-15.jpg);\" onload=\"document.getElementById('enternamecell').scrollIntoView(true);\"  >");
		sb.append("<form action=\"appcmd://entername\" method=\"get\">");
		sb.append(String.format("<h3 style=\"text-align:center; margin-bottom:-1em;\">%s</h3>",Translation.getString("DlgHighscores"))); 
		// The heading shows the game type and the stick count; any type other than single is
		// labelled arcade here.
		sb.append(String.format("<h2 style=\"text-align:center;\">%s %d</h2>",Translation.getString((gv.game_type==GameView.GAMETYPE_SINGLE)?"OptionGametype_Single":"OptionGametype_Arcade"),gv.game_numsticks));
		sb.append("<table width=\"80%\" style=\"margin-left: auto; margin-right: auto;\" cellspacing=\"0\">");
		// Writes one row per table slot, numbered 01., 02. and so on by %02d; the %% in the format
		// gives a literal percent sign for the cell width.
		for (int i=0; i<GameView.LOCALSCORE_MAXROWS; i++)
			{
			// Player names are user input and must not be interpreted as markup
			String name=TextUtils.htmlEncode(String.valueOf(gv.scoretablenames[i]));
			// Only the row at game_savescore_index is bold and carries the enternamecell id; if
			// the index matches no row, the onload scroll finds no element.
			if (i == gv.game_savescore_index)
				sb.append(String.format("<tr><td width=\"10%%\"><b>%02d.</b></td><td id=\"enternamecell\"><b>%s</b></td><td style=\"text-align:right;\"><b>%d</b></td></tr>",1+i,name,gv.scoretablescores[i]));
			else
				sb.append(String.format("<tr><td width=\"10%%\">%02d.</td><td>%s</td><td style=\"text-align:right;\">%d</td></tr>",1+i,name,gv.scoretablescores[i]));
			};
		sb.append("</table>");
		sb.append("<p style=\"text-align:center;\"><a href=\"appcmd://close\">close</a>");
		sb.append("</form>");
		sb.append("</body></html>");
		
		return(sb.toString());
		}

    String buildcontentstring_compete(GameView gv)
		{
		StringBuilder sb=new StringBuilder();
		int i;
		
		// Order players by score
		int[] order=new int[GameView.MAXPLAYER];
		// order holds zero-based player indexes, while game_score is read at index plus one. Index
		// 0 keeps the array default, and only the first game_numplayer entries are sorted and
		// shown.
		order[1]=1;order[2]=2;order[3]=3;
		// Bubble sort in descending score order, repeated until a pass makes no swap. It swaps
		// only on a strictly lower score, so tied players keep their index order; for example,
		// scores 5, 8, 8 for players 0, 1, 2 sort to order 1, 2, 0.
		while (true)
			{
			boolean swapped=false;
			for (i=0; i<gv.game_numplayer-1; i++)
				if (gv.game_score[order[i]+1]<gv.game_score[order[i+1]+1])
					{
					int t=order[i];
					order[i]=order[i+1];
					order[i+1]=t;
					swapped=true;
					}
			if (swapped == false)
				break;
			};
		
		// Build ranks
		int medal[]=new int[GameView.MAXPLAYER];
		// The top player gets rank 1, and each later player shares the previous rank on a tie or
		// else takes its position plus one. In the example above, players 1 and 2 both get 1 and
		// player 0 gets 3.
		medal[order[0]]=1;
		for (i=1; i<gv.game_numplayer; i++)
			if (gv.game_score[order[i]+1] == gv.game_score[order[i-1]+1])
				medal[order[i]]=medal[order[i-1]];
			else
				medal[order[i]]=i+1;
	
		sb.append("<html><body style=\"background:url(seamless-paper-patterns-15.jpg);\">");
		sb.append(String.format("<h3 style=\"text-align:center;\">%s</h3>",Translation.getString("DlgGameresult")));
		sb.append("<table style=\"margin-left: auto; margin-right: auto;\">");
		for (i=0; i<gv.game_numplayer; i++)
			{
			// The translation keys for player names are numbered from 1, hence order[i]+1.
			String spieler=Translation.getString(String.format("DlgPlayerName%d",order[i]+1));
			int score=gv.game_score[order[i]+1];
			
			// Ranks 1 to 3 show a medal image chosen by the rank number; lower ranks leave that
			// cell empty.
			if (medal[order[i]]<4)
				sb.append(String.format("<tr><td style=\"height:64px; width:72px;\"><img src=\"MikadoGameresult_%d@1x.png\"</td><td style=\"text-align:center;\">%s<br>%d</td><td style=\"height:64px; width:72px;\"></td></tr>",medal[order[i]],spieler,score));
			else
				sb.append(String.format("<tr><td style=\"height:64px; width:72px;\"></td><td style=\"text-align:center;\">%s<br>%d</td><td style=\"height:64px; width:72px;\"></td></tr>",spieler,score));
			};
		sb.append("</table>");
		sb.append("<p style=\"text-align:center;\"><a href=\"appcmd://close\">close</a>");
		sb.append("</body></html>");
		
		return(sb.toString());
		}

	
	/**
	 * Must be called before the fragment's view is created, because onCreateView reads theurl only
	 * once.
	 */
	public void SetUrl(String url)
		{
		Engine.trace("InfoView.SetUrl");
		theurl=url;
		}

	
	/**
	 * Keeps the GameView reference only; its score fields are read when the view is created, not
	 * at this call.
	 */
	public void SetResult(GameView gv)
		{
		thegameview=gv;
		}
	}
