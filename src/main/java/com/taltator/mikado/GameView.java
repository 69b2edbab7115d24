/*
 * Runs a Mikado (pick-up sticks) game on top of the OpenGL Engine base class. It loads stick
 * layouts from an asset store and works out which sticks rest on which. Each frame it renders the
 * ground, the sticks, stencil shadows and glows, then screen-space display objects ("dobs") such
 * as icons, menu items and notices. Touches either pick a dob or stick, or drive camera pan, pinch
 * and rotate. Game flow runs through a queue of delayed game-state changes. GameInit must build
 * the meshes and sticklist before TELL_RESTORESTATE reloads gamestate.dat. GameExit writes the
 * score table and the game state back.
 */
package com.taltator.mikado;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

public class GameView extends Engine {
	
    /**
     * Player numbers run 1..MAXPLAYER; arrays indexed by player get MAXPLAYER+1 slots so that
     * index 0 can stay unused.
     */
    static final int MAXPLAYER = 4;
    /**
     * Stick numbers run 1..MAXSTICKS-1 (41, the largest layout), and sticklist[0] is never
     * created; stick numbers also fit the byte entries of Stick.uplist.
     */
    static final int MAXSTICKS = 42;
    /**
     * GameInit builds this many mesh detail levels per type, with (MAXSTICKLOD-lod)*4 segments:
     * level 0 gets 24 and level 5 gets 4.
     */
    static final int MAXSTICKLOD = 6;
    /**
     * Used stick types are 1..5, so stickvaoe rows have 6 entries and entry 0 (STICKTYPE_NONE)
     * stays 0.
     */
    static final int MAXSTICKTYPE = 6;
    /**
     * Count of layouts addressed in stickstore.dat; store indices are wrapped modulo this value.
     */
    static final int MAXSTOREINDEX = 512;
    /**
     * Used by TickSticks as the glow fade rate per second: glowvalue moves by dt*16, so a full
     * fade takes 1/16 s.
     */
    static final float gamescale = 16;
    /**
     * Distance from a stick's centre to each tip along its axis (transform[4..6]); also used as
     * the length unit for the camera limits.
     */
    static final float stickextent = 1.92f;
    /**
     * Radius of the stick body; HitStick also uses it as the world-space hit distance, and the
     * shadow volume uses it as half its width.
     */
    static final float stickradius = 0.08f;
    /**
     * Length of the pointed end; 1.92-0.16 gives the 1.76 used elsewhere as the length of the body
     * without the tip.
     */
    static final float sticktip = 0.16f;

    /**
     * Values stored in mastertouch.mode by GameTouch: DECIDE while a tap is still possible, CAMERA
     * once the touch drives the camera, DONE after release or cancel.
     */
    static final int TOUCHMODE_NONE = 0;
    static final int TOUCHMODE_DONE = 1;
    static final int TOUCHMODE_DECIDE = 2;
    static final int TOUCHMODE_CAMERA = 4;
	
    /**
     * Bit flags combined in Dob.flags: VISIBLE is drawn, BUTTON can be hit, REMOVE is fading out
     * for deletion, TRANSLATE means contentstring is a translation key.
     */
    static final int DOBF_VISIBLE = 1;
    static final int DOBF_BUTTON = 2;
    static final int DOBF_REMOVE = 4;
    static final int DOBF_TRANSLATE = 8;
	
    /**
     * Dob.type picks both the layout in _update_dob_measures and the drawing in DrawDobs.
     */
    static final int DOBTYPE_NONE = 0;
    static final int DOBTYPE_EDGEICON = 1;
    static final int DOBTYPE_MENUITEM = 2;
    static final int DOBTYPE_FLYSCORE = 3;
    static final int DOBTYPE_HEADLINE = 4;
    static final int DOBTYPE_INFOLINE = 5;
    static final int DOBTYPE_EXTROUND = 6;
	
    static final int TAG_NONE = 0;
    /**
     * Tags identify dobs for tapping (GameTell) and for the tag-based setters such as
     * SetDobString; several dobs may share TAG_NONE.
     */
    static final int TAG_MENUITEM_1PLAYER = 5;
    static final int TAG_MENUITEM_2PLAYER = 6;
    static final int TAG_MENUITEM_3PLAYER = 7;
    static final int TAG_MENUITEM_4PLAYER = 8;
    static final int TAG_MENUITEM_SINGLE = 1;
    static final int TAG_MENUITEM_ARCADE = 2;
    static final int TAG_MENUITEM_COMPETE = 3;
    static final int TAG_MENUITEM_LOOSER = 4;
    static final int TAG_MENUITEM_PLAYAGAIN = 9;
    static final int TAG_MENUITEM_SELECTGAME = 10;
    static final int TAG_MENUITEM_RATEAPP = 11;
    /**
     * Score icons are addressed as TAG_ICON_SCORE0+player, so player 1..4 maps to tags 13..16.
     */
    static final int TAG_ICON_SCORE0 = 12; // lowest of 5, 13,14,15,16 follow in sequence
    static final int TAG_ICON_SCORE1 = 13;
    static final int TAG_ICON_SCORE2 = 14;
    static final int TAG_ICON_SCORE3 = 15;
    static final int TAG_ICON_SCORE4 = 16;
    static final int TAG_ICON_TIME = 17;
    static final int TAG_ICON_MENU = 18;
    static final int TAG_ICON_BACK = 19;
	
    /**
     * game_state is written to gamestate.dat as a raw int, so renumbering these values changes how
     * saved games restore.
     */
    static final int GAMESTATE_NONE = 0;
    static final int GAMESTATE_MENU_GAMETYPE = 1;
    static final int GAMESTATE_MENU_COMPETE_PLAYERCOUNT = 2;
    static final int GAMESTATE_MENU_PLAYAGAIN = 3;
    static final int GAMESTATE_STARTGAME = 4;
    static final int GAMESTATE_PICK = 5;
    static final int GAMESTATE_NEXTBOARD = 6;
    static final int GAMESTATE_NEXTPLAYER = 7;
    static final int GAMESTATE_FINISHGAME = 8;
    static final int GAMESTATE_ENTERNAME = 9;
    static final int GAMESTATE_SHOWRESULT = 10;
    static final int GAMESTATE_SHOWFULLSCREENAD = 11;
	
    /**
     * game_type is persisted too, and LoadScoreTable keeps score files only for SINGLE and ARCADE.
     */
    static final int GAMETYPE_SINGLE = 1;
    static final int GAMETYPE_ARCADE = 2;
    static final int GAMETYPE_COMPETE = 3;
    static final int GAMETYPE_LOOSER = 4;

    /**
     * _setsticktypes assigns types 1..5 in this order from its per-type counters, and
     * getstickscorevalue scores them 2, 3, 5, 10 and 20.
     */
    static final int STICKTYPE_NONE = 0;
    static final int STICKTYPE_KULI = 1;
    static final int STICKTYPE_SAMURAI = 2;
    static final int STICKTYPE_BONZEN = 3;
    static final int STICKTYPE_MANDARIN = 4;
    static final int STICKTYPE_MIKADO = 5;
	
    /**
     * A gamestate.dat with a different leading version is discarded and the game restarts from
     * scratch.
     */
    static final int GAMESTATE_FILEVERSION = 1;
	
    /**
     * Score files with another version or row count are rebuilt with default rows.
     */
    static final int LOCALSCORE_FILEVERSION = 1;
    static final int LOCALSCORE_MAXROWS = 50;
	
    /**
     * Game-level event codes handled by GameTell next to the engine's SYSTELL codes.
     */
    static final int TELL_RESTORESTATE = 1;
    static final int TELL_TAPPEDDOB = 2;
    static final int TELL_TAPPEDSTICK = 3;
    static final int TELL_TIMEOUT = 4;
    static final int TELL_RESULTVIEWCLOSED = 5;
    static final int TELL_DIDENTERNAME = 6;

    public GameView(Context context) {
        super(context);
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Screen-space display object. Its colors are ARGB ints, and current_color eases toward
     * target_color in TickDobs; once a dob flagged DOBF_REMOVE reaches zero alpha, TickDobs
     * deletes it.
     */
    class Dob {
        int flags;
        int type;
        int tag;
        String contentstring;
        /**
         * For edge icons this is the icon index handed to DrawIcon; for round notices it packs
         * round count, round and player into bytes.
         */
        int contentvalue;
        float posx,posy; // where the dob seeks to get
        float x,y; // where the dob is right now
        int current_color;
        int target_color;
        float start_time; // upon creation this is NOW
        // screen bounds, used for menu item hit tests
        Rect bounds;
        /**
         * Used by the trace in TickDobs when a dob is removed; unknown types print an ILL marker
         * instead of throwing.
         */
        public String toString() {
            String s;
            switch(type) {
            case DOBTYPE_NONE:
                s="{DOBTYPE_NONE}";
                break;
            case DOBTYPE_EDGEICON:
                s=String.format("{DOBTYPE_EDGEICON %d%s%s}",contentvalue,contentstring!=null?" ":"",contentstring!=null?contentstring:"");
                break;
            case DOBTYPE_MENUITEM:
                s=String.format("{DOBTYPE_MENUITEM %s}",contentstring);
                break;
            case DOBTYPE_FLYSCORE:
                s=String.format("{DOBTYPE_FLYSCORE %s}",contentstring);
                break;
            case DOBTYPE_HEADLINE:
                s=String.format("{DOBTYPE_HEADLINE %s}",contentstring);
                break;
            case DOBTYPE_INFOLINE:
                s=String.format("{DOBTYPE_INFOLINE %s}",contentstring);
                break;
            case DOBTYPE_EXTROUND:
                s=String.format("{DOBTYPE_EXTROUND %s}",contentstring);
                break;
            default:
                s="{!!! DOBTYPE_ILL !!!}";
            }
            return s;
        }
    };

    /**
     * One stick. transform is a column-major 4x4 model matrix whose second column (4..6) is the
     * stick axis and whose last column (12..14) is its centre. uplist holds the numbers of the
     * sticks lying on it.
     */
    class Stick {
        float transform[];
        /**
         * Set when the transform changes; UpdateSticks then rebuilds the shadow volume and screen
         * bounds and clears it.
         */
        boolean needsupdate;
        int type;
        /**
         * A stick is out once it has flown above z 15.36; out sticks are no longer ticked, drawn,
         * hit or updated.
         */
        boolean isout;
        /**
         * Set when a stick is lifted; TickSticks then accelerates it upward each tick until it
         * goes out.
         */
        boolean moveup;
        float moveupvelocity;
        boolean glow;
        float glowvalue; // 0 to 1
        byte uplist[];
        int upcount;
        float shadowscale; // <1 during fadeout
        /**
         * Shadow volume buffer handle; 0 until _updatestickshadowvolume first creates it, after
         * which the buffer is updated in place.
         */
        int shadowvaoa;
        /**
         * World positions of both tips and their projected screen positions, filled by
         * _updatestickcameravalues; HitStick tests against extentmin/extentmax.
         */
        float extentmin[];
        float extentmax[];
        /**
         * True when both projected tips lie more than 24 px past the same screen edge; clipped
         * sticks are skipped when drawing.
         */
        boolean isclipped;
        float screenmin[];
        float screenmax[];
		
        public Stick() {
            transform=new float[16];
            // Sized MAXSTICKS because each other stick can be listed at most once, so upcount
            // stays at or below 40.
            uplist=new byte[MAXSTICKS];
            extentmin=new float[3];
            extentmax=new float[3];
            screenmin=new float[3];
            screenmax=new float[3];
        }
    };

    // camera state
    float camera_targettransform[]=new float[16];
    /**
     * camera_transform maps camera to world, camera_inverse_transform is the view matrix, and
     * camera_targettransform is the pose TickCamera eases toward.
     */
    float camera_transform[]=new float[16];
    float camera_inverse_transform[]=new float[16];
    /**
     * While true, TickCamera keeps clamping, easing and refreshing projections; it clears itself
     * once the camera is within 0.0001 of its target.
     */
    boolean camera_needsupdate;
    int sticktexture,boardtexture,iconstexture;
    /**
     * Mesh handles indexed [detail level][stick type], built in GameInit.
     */
    int stickvaoe[][];
    float iconsize;
    float menufontsize;
    float iconfontsize;
    float flyscorefontsize;
    int sglowtexture;
	
    /**
     * Selects the mesh detail row for drawing; level 1 has (6-1)*4=20 segments.
     */
    int camera_sticklod=1;
	
    /**
     * Four ground vertices of 8 floats each (position, normal, texcoord), 4*8*4=128 bytes,
     * rewritten by TickCamera to cover the visible ground.
     */
    ByteBuffer ground_strip_3LT=ByteBuffer.allocateDirect(32*4).order(ByteOrder.nativeOrder());

    Dob touch_pickdob; // dob under the current touch
    int touch_pickstick; // stick under the current touch, 0 for none
	
	// game stickstoreindex
    int game_stickstoreindex;
	
    /**
     * 1-based; entries 1..stickcount are in play.
     */
    Stick sticklist[];
    int stickcount;
	
    int game_state; // GAMESTATE_*
    int game_type; // GAMETYPE_*
    int game_numsticks; // amount of sticks in each round or selected for arcade
    int game_numplayer; // amount of players in compete mode
    int game_numrounds; // amount of rounds in compete mode
    int game_pickcount; // amount of picks in this round, reset at start of each round
    int game_currplayer; // current player in compete mode
    int game_pickplayer; // the player that is allowed to pick right now, 0 for nobody
    int game_currround; // current round in compete mode
    float game_timeleft; // seconds left until timeout in compete and arcade games
    float game_timebonus; // arcade is 0.5s per stick
    int game_score[]=new int[MAXPLAYER+1]; // in arcade and single, game_score[1] is the score of the player
	/**
	 * Row of the score table that the last InsertScore filled, or -1; RenameScore writes the
	 * entered name into this row.
	 */
	int game_savescore_index=-1;
	
    /**
     * Creation order is also draw order in DrawDobs and search order in HitDob.
     */
    ArrayList<Dob> doblist = new ArrayList<Dob>(); // creation ordered list
	
    /**
     * Rows are kept in descending score order, with LOCALSCORE_MAXROWS entries; all three are null
     * when the current game type keeps no table.
     */
    int scoretablescores[];
    String scoretablenames[];
    /**
     * Name of the file the arrays belong to; LoadScoreTable skips reloading when it is unchanged.
     */
    String scoretablefilename;
    /**
     * Dirty flag checked by SaveScoreTable; set by InsertScore and RenameScore.
     */
    boolean needtosavescoretable;
	
    /**
     * Height of the top banner in lite builds; edge icons counted from the top are pushed down by
     * it.
     */
    int bannerheight;
	
    /**
     * A pending state change. Only the head of gamestatechangelist counts its wait down, so the
     * waits of queued entries add up one after another.
     */
    class GAMESTATECHANGE {
        int newstate;
        float wait;
    };
    ArrayList<GAMESTATECHANGE> gamestatechangelist = new ArrayList<GAMESTATECHANGE>();

    /**
     * Default score of a fresh table row, descending from row 0. The index is flipped, then steps
     * of 10, 25 and 50 are used: row 49 flips to 1 and gets 10, row 40 flips to 10 and gets 100,
     * row 24 flips to 26 and gets 500, and row 0 flips to 50 and gets 1700.
     */
    int _initlocalscore(int index) {
        index=LOCALSCORE_MAXROWS-index; // flip
        if (index<10) return (index-0)*10;
        if (index<26) return (index-10)*25+100;
        return (index-26)*50+500;
    }

    /**
     * Needs a prior successful InsertScore. It also stores the name as the default for the next
     * entry dialog.
     */
    void RenameScore(String newname) {
        if (game_savescore_index==-1) {
            trace("!!! ERROR: trying to rename Score without savescore_index !!!");
        } else {
            scoretablenames[game_savescore_index]=newname;
            needtosavescoretable=true;
            if (!Settings.getLastSaveName().equals(newname)) {
                Settings.setLastSaveName(newname);
            }
        }
    }
	
    /**
     * Inserts into the descending table and returns whether the score made it in. A score equal to
     * existing rows goes below them: scores 100,90,90,80 with 90 inserted lands at row 3. A score
     * no higher than the last row is rejected, and game_savescore_index is then -1.
     */
    boolean InsertScore(int score) {
        int index; // find the first index we have a better score than (start at best score... descending list)
        // Empty loop body; it only advances index past all rows scoring at least as much.
        for(index=0;index<LOCALSCORE_MAXROWS&&scoretablescores[index]>=score;index++);
        if (index!=LOCALSCORE_MAXROWS) {
            game_savescore_index=index;
            // Shifting from the end down to index moves every row one place lower without
            // overwriting; the old last row drops out.
            for(int i=LOCALSCORE_MAXROWS-1;i>index;i--) {
                scoretablescores[i]=scoretablescores[i-1];
                scoretablenames[i]=scoretablenames[i-1];
            }
            scoretablescores[index]=score;
            // The name stays empty until the enter-name dialog reports back through RenameScore.
            scoretablenames[index]="";
            needtosavescoretable=true;
            return true;
        } else {
            game_savescore_index=-1;
            return false;
        }
    }
	
    /**
     * Builds a UI dialog, so it must run on the UI thread; ReallyDoGamestateChange posts it with
     * runOnUiThread. The name reaches the game only through the OK button.
     */
    void ShowEnterScoreDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle("Enter Name");
        final EditText input = new EditText(getContext());
        input.setText(Settings.getLastSaveName());
        alert.setView(input);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable value = input.getText();
                InputMethodManager imm = (InputMethodManager)input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(),0);
                // The typed name is queued as TELL_DIDENTERNAME, which GameTell handles with
                // RenameScore and the result view.
                QueueTell(TELL_DIDENTERNAME,0,0,value.toString());
            }
        });
        alert.show();
    }
	
    /**
     * File layout: int version, int row count, then for each row an int byte length, the UTF-8
     * name bytes and an int score. The dirty flag is cleared before writing, so a failed write is
     * not retried until the table changes again.
     */
    void SaveScoreTable() {
        if (!needtosavescoretable) { trace("no need to save scoretable"); return; }
        needtosavescoretable=false;
        if (scoretablefilename==null||scoretablescores==null||scoretablenames==null) {
            trace("!!! SAVESCORETABLE ERROR !!!");
            return;
        }
        try {
            trace("saving "+scoretablefilename);
            FileOutputStream fos=getContext().openFileOutput(scoretablefilename,Context.MODE_PRIVATE);
            DataOutputStream dos=new DataOutputStream(fos);
            dos.writeInt(LOCALSCORE_FILEVERSION);
            dos.writeInt(LOCALSCORE_MAXROWS); // AMOUNT OF ROWS IN FILE
            for(int i=0;i<LOCALSCORE_MAXROWS;i++) {
                // Every row's name must be non-null; LoadScoreTable and InsertScore fill every row
                // with a string.
                byte namebytes[]=scoretablenames[i].getBytes(Charset.forName("UTF-8"));
                dos.writeInt(namebytes.length);
                dos.write(namebytes);
                dos.writeInt(scoretablescores[i]);
            }
            dos.close();
        } catch (Exception ex) {
            trace("failed opening "+scoretablefilename+" for writing");
        }
    }
	
    /**
     * Keeps one table per game type and stick count, e.g. "score.arcade.31.dat". Compete and loser
     * games keep none: the current table is saved and all fields are nulled. Switching tables
     * saves the old one first.
     */
    void LoadScoreTable(int type,int numsticks) {
        String filename;
        String typename;
        if (type==GAMETYPE_SINGLE) {
            typename="single";
        } else {
            if (type==GAMETYPE_ARCADE) {
                typename="arcade";
            } else {
                SaveScoreTable();
                scoretablefilename=null;
                scoretablenames=null;
                scoretablescores=null;
                return;
            }
        }
        // The filename is also the key compared against scoretablefilename to skip a reload.
        filename=String.format("score.%s.%d.dat",typename,numsticks);

        if (scoretablefilename!=null&&scoretablefilename.equals(filename)) {
            trace("no need to load scoretable");
            return;
        }
        SaveScoreTable();
        scoretablefilename=filename;
        scoretablescores=new int[LOCALSCORE_MAXROWS];
        scoretablenames=new String[LOCALSCORE_MAXROWS];
        boolean rebuild=false;

        int testversion;
        int testmaxrows;
		
        try {
            FileInputStream fis=getContext().openFileInput(scoretablefilename);
            trace("loading "+scoretablefilename);
            DataInputStream dis=new DataInputStream(fis);
            testversion=dis.readInt();
            testmaxrows=dis.readInt();
			
            // A version or row-count mismatch skips the row loop and falls through to the default
            // table.
            if (testversion!=LOCALSCORE_FILEVERSION) rebuild=true;
            if (testmaxrows!=LOCALSCORE_MAXROWS) rebuild=true;
			
            for(int i=0;i<LOCALSCORE_MAXROWS&&!rebuild;i++) {
                int namelen=dis.readInt();
                byte namebytes[]=new byte[namelen];
                dis.read(namebytes);
                scoretablenames[i]=new String(namebytes,"UTF-8");
                scoretablescores[i]=dis.readInt();
            }
            dis.close();
        } catch (Exception ex) {
            trace("failed opening "+scoretablefilename+" for loading");
            // A missing file, as on first run, also ends here and yields the default table.
            rebuild=true;
        }
		
        // Rebuilt defaults do not set the dirty flag, so they are written only after a score is
        // inserted or renamed.
        if (rebuild) {
            trace("building "+scoretablefilename);
            for(int i=0;i<LOCALSCORE_MAXROWS;i++) {
                scoretablescores[i]=_initlocalscore(i);
                scoretablenames[i]="Demo Player";
            }
        }
    }
	
    /**
     * Writes in exactly the order _loadgamestate reads; any added field must be added in both
     * places at the same position.
     */
    void _savegamestate(DataOutputStream dos) throws Exception {
        dos.writeInt(GAMESTATE_FILEVERSION);
		
        int i;
		
        trace("saving camera");
		
        // Only the view matrix is stored; loading inverts it to get camera_transform back.
        for(i=0;i<16;i++) dos.writeFloat(camera_inverse_transform[i]);
		
        trace("saving gamestate");
		
        // Stick positions are not stored; the store index plus game_numsticks lets loading rebuild
        // them from stickstore.dat.
        dos.writeInt(game_stickstoreindex);
        dos.writeInt(game_state);
        dos.writeInt(game_type);
        dos.writeInt(game_numsticks);
        dos.writeInt(game_numplayer);
        dos.writeInt(game_numrounds);
        dos.writeInt(game_pickcount);
        dos.writeInt(game_currplayer);
        dos.writeInt(game_pickplayer);
        dos.writeInt(game_currround);
        dos.writeFloat(game_timeleft);
        dos.writeFloat(game_timebonus);
        for(i=0;i<=MAXPLAYER;i++) dos.writeInt(game_score[i]);
        dos.writeInt(game_savescore_index);
		
        Dob dob;
		
        trace("GAMESTATESAVED IS "+game_state);
		
        // write dobs
		
        trace("saving "+doblist.size()+" dobs");
        dos.writeInt(doblist.size());
        for(Iterator<Dob> it=doblist.iterator();it.hasNext();) {
            dob=it.next();
            dos.writeInt(dob.flags);
            dos.writeInt(dob.type);
            dos.writeInt(dob.tag);
            dos.writeInt(dob.contentvalue);
            if (dob.contentstring!=null) {
                dos.writeBoolean(true);
                dos.writeUTF(dob.contentstring);
            } else {
                dos.writeBoolean(false);
            }
            dos.writeFloat(dob.posx);
            dos.writeFloat(dob.posy);
            dos.writeFloat(dob.x);
            dos.writeFloat(dob.y);
            dos.writeInt(dob.current_color);
            dos.writeInt(dob.target_color);
            // time has to be saved relative to NOW
            dos.writeFloat(dob.start_time-NOW);
        }
		
        // write sticks
        trace("saving "+stickcount+" sticks");
		
        dos.writeInt(stickcount);
        for(i=1;i<=stickcount;i++) {
            Stick stick;
			
            stick=sticklist[i];
			
            dos.writeInt(stick.type);
            // A stick still flying up is saved as out, so after a restore it is simply gone rather
            // than resuming its flight.
            dos.writeBoolean(stick.isout||stick.moveup);
        }
		
        // write gamestate changes
		
        GAMESTATECHANGE gsc;
		
        trace("saving "+gamestatechangelist.size()+" gamestatechanges");
		
        dos.writeInt(gamestatechangelist.size());
        for(Iterator<GAMESTATECHANGE> it=gamestatechangelist.iterator();it.hasNext();) {
            gsc=it.next();
            dos.writeInt(gsc.newstate);
            dos.writeFloat(gsc.wait);
        }
    }
	
    /**
     * Fresh start with a random layout of the configured stick count, the default camera, no dobs
     * and no pending changes. The menu change runs immediately because the change list was just
     * cleared.
     */
    void _resetgamestate() {
        trace("starting from scratch, not from gamestate.dat");
		
        // reset camera
        InitCamera();
		
        // clear dobs
        doblist.clear();
		
        // clear gamestatechanges
        gamestatechangelist.clear();
		
        // setup sticks
        game_stickstoreindex=rrand(MAXSTOREINDEX);
        // Wraps the random pick into the store's index range.
        game_stickstoreindex%=MAXSTOREINDEX;
        LoadSticksFromStore(game_stickstoreindex,Settings.getStickcount());
        UpdateSticks(true);
				
        // create the used dobs
        if (Version.NEEDSMENUBUTTON) {
            CreateDob(TAG_ICON_MENU,DOBTYPE_EDGEICON,-1,-1,FULLWHITE,null,0,DOBF_BUTTON|DOBF_VISIBLE);
        }
				
        // start game
		
        QueueGamestateChange(GAMESTATE_MENU_GAMETYPE);
    }
	
    /**
     * Reads what _savegamestate wrote, in the same order. A version mismatch or any exception
     * during reading falls back to _resetgamestate.
     */
    void _loadgamestate(DataInputStream dis) throws Exception {
        Dob dob;
        int testversion;
        int i;

        // load gamestate.dat
		
        boolean fromscratch=false;
		
        try {
            testversion=dis.readInt();
            if (testversion==GAMESTATE_FILEVERSION) {
				
                // read camera
                trace("loading camera");
				
                // The loaded matrix becomes the current view, and camera_targettransform is set
                // equal to it so the camera does not ease after a resume.
                for(i=0;i<16;i++) camera_inverse_transform[i]=dis.readFloat();
				
                // if the camera got loaded, we have to reset the projection and fog
                Matrix.invertM(camera_transform,0,camera_inverse_transform,0);
                copyM(camera_targettransform,0, camera_transform,0);
                camera_needsupdate=true;

                // read gamestate
                trace("loading gamestate");
				
                game_stickstoreindex=dis.readInt();
                game_state=dis.readInt();
                game_type=dis.readInt();
                game_numsticks=dis.readInt();
                game_numplayer=dis.readInt();
                game_numrounds=dis.readInt();
                game_pickcount=dis.readInt();
                game_currplayer=dis.readInt();
                game_pickplayer=dis.readInt();
                game_currround=dis.readInt();
                game_timeleft=dis.readFloat();
                game_timebonus=dis.readFloat();
                for(i=0;i<=MAXPLAYER;i++) game_score[i]=dis.readInt();
                game_savescore_index=dis.readInt();

                trace("GAMESTATELOADED IS "+game_state);

                // rebuild sticks from the store
				
                LoadSticksFromStore(game_stickstoreindex,game_numsticks);
				
                // read scoretable
				
                LoadScoreTable(game_type,game_numsticks);
				
                // read dobs
				
                int doblist_size=dis.readInt();

                trace("loading "+doblist_size+" dobs");
				
                doblist.clear();
                for(i=0;i<doblist_size;i++) {
                    dob=new Dob();
                    doblist.add(dob);
                    dob.flags=dis.readInt();
                    dob.type=dis.readInt();
                    dob.tag=dis.readInt();
                    dob.contentvalue=dis.readInt();
                    if (dis.readBoolean()) {
                        dob.contentstring=dis.readUTF();
                    }
                    trace("dob["+i+"].contentstring = "+dob.contentstring);
                    // The saved x,y are overwritten by _update_dob_measures below, which lays the
                    // dob out for the current viewport; bounds must exist before that call.
                    dob.bounds=new Rect();
                    dob.posx=dis.readFloat();
                    dob.posy=dis.readFloat();
                    dob.x=dis.readFloat();
                    dob.y=dis.readFloat();
                    dob.current_color=dis.readInt();
                    dob.target_color=dis.readInt();
                    dob.start_time=NOW+dis.readFloat(); // add NOW to get into the right timescale
                    _update_dob_measures(dob);
                }
				
                // read sticks
                stickcount=dis.readInt();
                trace("loading "+stickcount+" sticks");
                for(i=1;i<=stickcount;i++) {
                    Stick stick;

                    stick=sticklist[i];

                    stick.type=dis.readInt();
                    stick.isout=dis.readBoolean();
                }
                // Rebuilds shadow volumes and screen bounds for the sticks still in play, using
                // the freshly loaded camera.
                UpdateSticks(true);
				
                // read gamestate changes
                int gamestatechangelist_size=dis.readInt();
                GAMESTATECHANGE gsc;
				
                trace("loading "+gamestatechangelist_size+" gamestatechanges");
                gamestatechangelist.clear();
                for(i=0;i<gamestatechangelist_size;i++) {
                    gsc=new GAMESTATECHANGE();
                    gamestatechangelist.add(gsc);
                    gsc.newstate=dis.readInt();
                    gsc.wait=dis.readFloat();
                }
				
                // if we want to continue with dialog, just push it again	
                if (game_state==GAMESTATE_ENTERNAME) {
                    QueueGamestateChange(game_state,0.000001f); // NOW!
                }
            } else {
                fromscratch=true;
            }
        } catch (Exception e) {
            trace("failed parsing gamestate.dat");
            fromscratch=true;
        }
		
        if (fromscratch) {
            _resetgamestate();
        }
    }
	
    /**
     * gamestate.dat goes to app-private storage; a failed write is only traced.
     */
    void SaveGameState() {
        try {
            trace("saving gamestate");
            FileOutputStream fos=getContext().openFileOutput("gamestate.dat",Context.MODE_PRIVATE);
            DataOutputStream dos=new DataOutputStream(fos);
            _savegamestate(dos);
            dos.close();
        } catch (Exception ex) {
            trace("failed opening gamestate.dat for writing");
        }
    }
	
    /**
     * A missing or unreadable file starts a new game through _resetgamestate.
     */
    void LoadGameState() {
        try {
            FileInputStream fis=getContext().openFileInput("gamestate.dat");
            trace("loading gamestate.dat");
            DataInputStream dis=new DataInputStream(fis);
            _loadgamestate(dis);
            dis.close();
        } catch (Exception e) {
            trace("failed opening gamestate.dat for loading");
            _resetgamestate();
        }
    }

    /**
     * Appends a new dob and lays it out. Most types start with alpha cleared so they fade in
     * toward target_color. Flying scores also get an alpha-free target, since DrawDobs computes
     * their alpha from age.
     */
    Dob CreateDob(int tag,int type,float posx,float posy,int color,String contentstring,int contentvalue,int flags) {
        Dob dob=new Dob();
        dob.flags=flags;
        dob.type=type;
        dob.tag=tag;
        dob.current_color=color;
        dob.target_color=color;
        dob.contentstring=contentstring;
        dob.contentvalue=contentvalue;
        dob.start_time=NOW;
        dob.posx=posx;dob.posy=posy;
        dob.bounds=new Rect();
		
        if (dob.type==DOBTYPE_MENUITEM) {dob.current_color&=0xFFFFFF;}
        if (dob.type==DOBTYPE_EDGEICON) {dob.current_color&=0xFFFFFF;}
        if (dob.type==DOBTYPE_HEADLINE) {dob.current_color&=0xFFFFFF;}
        if (dob.type==DOBTYPE_INFOLINE) {dob.current_color&=0xFFFFFF;}
        if (dob.type==DOBTYPE_EXTROUND) {dob.current_color&=0xFFFFFF;}
        if (dob.type==DOBTYPE_FLYSCORE) {dob.current_color&=0xFFFFFF;dob.target_color&=0xFFFFFF;}
		
        _update_dob_measures(dob);
		
        doblist.add(dob);
        return dob;
    }
	
    /**
     * Eases colors with blendcolor at factor dt*10 and deletes finished dobs. Removals are
     * collected and applied after the loop, since removing from doblist while iterating it would
     * break the iterator.
     */
    void TickDobs(float dt) {
        Dob dob;
        ArrayList<Dob> removelist=null; // only allocated when there are dobs to remove
		
        for(Iterator<Dob> it=doblist.iterator();it.hasNext();) {
            dob=it.next();
            if (dob.current_color!=dob.target_color) {
                dob.current_color=blendcolor(dob.current_color,dob.target_color,dt*10f);
            }
			
            boolean remove=false;
	
            switch(dob.type) {
            case DOBTYPE_EDGEICON:
                if ((dob.flags&DOBF_REMOVE)!=0) { if ((dob.current_color&0xFF000000)==0) { remove=true; } }
                break;
            case DOBTYPE_MENUITEM:
                if ((dob.flags&DOBF_REMOVE)!=0) { if ((dob.current_color&0xFF000000)==0) { remove=true; } }
                break;
            case DOBTYPE_FLYSCORE:
                // Flying scores live for one second, matching the age cap in DrawDobs.
                if (NOW-dob.start_time>1) { remove=true; }
                break;
            case DOBTYPE_HEADLINE:
                // Headlines start fading out on their own 1.25 s after creation.
                if (NOW-dob.start_time>1.25) {
                    dob.flags|=DOBF_REMOVE;
                    dob.target_color=dob.current_color&0xFFFFFF;
                }
                if ((dob.flags&DOBF_REMOVE)!=0) { if ((dob.current_color&0xFF000000)==0) { remove=true; } }
                break;
            case DOBTYPE_INFOLINE:
                if ((dob.flags&DOBF_REMOVE)!=0) { if ((dob.current_color&0xFF000000)==0) { remove=true; } }
                break;
            case DOBTYPE_EXTROUND:
                if ((dob.flags&DOBF_REMOVE)!=0) { if ((dob.current_color&0xFF000000)==0) { remove=true; } }
                break;
            }
			
            if (remove) { if (removelist==null) { removelist=new ArrayList<Dob>(); } removelist.add(dob); trace("remove "+dob); }
        }
        if (removelist!=null) { doblist.removeAll(removelist); }
    }
	
    /**
     * Converts posx/posy into screen x/y per type. Edge icons count slots from an edge, and the
     * sign picks the edge: with iconsize 80, slot 1 sits at 1*60-10=50 px, so posx=1 gives x=50
     * and posx=-1 gives x=width-50. Menu items stack in font-size lines around mid-height. Notices
     * sit at 7/8 of the height.
     */
    void _update_dob_measures(Dob dob) {
        final float iconoff=-iconsize*0.125f;
        final float iconmul=iconsize*0.75f;
        final float menustart=engine_viewport[3]*0.5f;
        final float menulinesize=menufontsize;
		
        switch(dob.type) {
        case DOBTYPE_EDGEICON:
            dob.x=Math.abs(dob.posx)*iconmul+iconoff;
            dob.y=Math.abs(dob.posy)*iconmul+iconoff;
            if (dob.posx<0) { dob.x=engine_viewport[2]-dob.x; }
            // Slots counted from the top get bannerheight added; those counted from the bottom do
            // not.
            if (dob.posy<0) { dob.y=engine_viewport[3]-dob.y; } else { dob.y+=bannerheight; } // keep clear of the banner
            // Edge icon bounds form an iconsize square around the centre, though HitDob tests
            // icons by distance instead.
            dob.bounds.left=(int)(dob.x-iconsize*0.5f);
            dob.bounds.top=(int)(dob.y-iconsize*0.5f);
            dob.bounds.right=(int)(dob.x+iconsize*0.5f);
            dob.bounds.bottom=(int)(dob.y+iconsize*0.5f);
            break;
        case DOBTYPE_MENUITEM:
            dob.x=engine_viewport[2]*0.5f;
            // posy 1.5 with font size 96 puts the item 144 px below mid-height; negative posy goes
            // above.
            dob.y=dob.posy*menulinesize+menustart;
            // CalcString fills bounds with the text's screen rectangle; HitDob needs it for menu
            // item hit tests.
            CalcString(dob.bounds,dob.x,dob.y,dob.contentstring,FONT_BANGERS,menufontsize,2,FF_CENTER|FF_MIDDLE);
            break;
        case DOBTYPE_FLYSCORE:
            dob.x=dob.posx;
            dob.y=dob.posy;
            break;
        case DOBTYPE_HEADLINE:
            dob.x=engine_viewport[2]*0.5f;
            dob.y=engine_viewport[3]*7/8f;
            break;
        case DOBTYPE_INFOLINE:
            dob.x=engine_viewport[2]*0.5f;
            dob.y=engine_viewport[3]*7/8f;
            break;
        case DOBTYPE_EXTROUND:
            dob.x=engine_viewport[2]*0.5f;
            dob.y=engine_viewport[3]*7/8f;
            break;
        }
    }
	
    /**
     * Draws visible dobs in creation order, translating contentstring when DOBF_TRANSLATE is set.
     * The menu item under the current touch gets 8 instead of 2 in the argument after its color.
     */
    void DrawDobs() {
        Dob dob;
        float fontsize;
		
        String contentstring;
        for(Iterator<Dob> it=doblist.iterator();it.hasNext();) {
            dob=it.next();
			
            if ((dob.flags&DOBF_VISIBLE)!=0) {
                contentstring=dob.contentstring;
                if (contentstring!=null&&(dob.flags&DOBF_TRANSLATE)!=0) contentstring=translate(contentstring);
				
                switch(dob.type) {
                case DOBTYPE_EDGEICON:	
                    DrawIcon(iconstexture,dob.contentvalue,dob.x,dob.y,dob.current_color);
                    if (contentstring!=null) { DrawString(dob.x+iconsize*0.75f,dob.y,contentstring,FONT_BANGERS,iconfontsize,dob.current_color,0,FULLBLACK,FF_MIDDLE); }
                    break;
                case DOBTYPE_MENUITEM:
                    if (dob==touch_pickdob) {
                        DrawString(dob.x,dob.y,contentstring,FONT_BANGERS,menufontsize,dob.current_color,8,FULLWHITE,FF_CENTER|FF_MIDDLE);
                    } else {
                        DrawString(dob.x,dob.y,contentstring,FONT_BANGERS,menufontsize,dob.current_color,2,FULLWHITE,FF_CENTER|FF_MIDDLE);
                    }
                    break;
				
                case DOBTYPE_FLYSCORE:

                    // Age is capped at 1 s, and the text moves 384 px per second. Alpha stays full
                    // until 0.75 s, then falls linearly: at 0.875 s it is (1-0.5)*255=127.
                    float age=Math.min(1f,NOW-dob.start_time);
					
                    float off=48f*age*8f;
					
                    int alpha;
					
                    if (age<0.75f) { // age covers [0-1]
                        alpha=0xFF000000;
                    } else {
                        alpha=(int)((1f-(age-0.75f)/0.25f)*255f)<<24;
                    }
					
                    DrawString(dob.x,dob.y+off,contentstring,FONT_BANGERS,flyscorefontsize,alpha|dob.current_color,4,FULLWHITE,FF_CENTER|FF_MIDDLE);
                    break;
					
                case DOBTYPE_HEADLINE:
                    fontsize=menufontsize;
                    DrawString(dob.x,dob.y,contentstring,FONT_BANGERS,fontsize,dob.current_color,8,FULLWHITE,FF_CENTER|FF_MIDDLE);
                    break;
                case DOBTYPE_INFOLINE:
                    fontsize=iconfontsize;
                    DrawString(dob.x,dob.y,contentstring,FONT_BANGERS,fontsize,dob.current_color,0,FULLWHITE,FF_CENTER|FF_MIDDLE);
                    break;
				
                case DOBTYPE_EXTROUND:
                    int _nr,_cr,_cp;
                    // Unpacks roundint as built in StartGame and NEXTPLAYER: 3 rounds, round 2,
                    // player 4 is 0x030204.
                    _nr=(dob.contentvalue>>>16)&0xFF;
                    _cr=(dob.contentvalue>>>8)&0xFF;
                    _cp=(dob.contentvalue>>>0)&0xFF;
					
                    // The first round of a multi-round game and the last round get their own
                    // texts. A one-round game always uses the plain round text, which also shows
                    // the round number.
                    if (_cr==1&&_nr!=1) {
                        contentstring=Translation.getString("NoticePlayerStartFirstRound");
                        // The translation strings use %u, which Java's String.format rejects, so
                        // it is swapped for %d.
                        contentstring=contentstring.replace("%u","%d");
                        contentstring=String.format(contentstring,_cp);
                    } else {
                        if (_cr==_nr&&_nr!=1) {
                            contentstring=Translation.getString("NoticePlayerStartLastRound");
                            contentstring=contentstring.replace("%u","%d");
                            contentstring=String.format(contentstring,_cp);
                        } else {
                            contentstring=Translation.getString("NoticePlayerStartRound");
                            contentstring=contentstring.replace("%u","%d");
                            contentstring=String.format(contentstring,_cp,_cr);
                        }
                    }
					
                    fontsize=iconfontsize;
                    DrawString(dob.x,dob.y,contentstring,FONT_BANGERS,fontsize,dob.current_color,0,FULLWHITE,FF_CENTER|FF_MIDDLE);
                    break;
                }
            }
        }
    }
	
    /**
     * Only visible buttons that are not fading out count. Any menu item whose rectangle holds the
     * point is returned at once. Otherwise the edge icon with the nearest centre within half an
     * icon size wins: with iconsize 80 that is 40 px, compared as squared distance 1600.
     */
    Dob HitDob(float screenx,float screeny) {
        Dob dob;
        Dob besticondob=null;
        float besticondist=iconsize*iconsize*0.5f*0.5f; // an icon must be hit within half its size
        float dist;
        for(Iterator<Dob> it=doblist.iterator();it.hasNext();) {
            dob=it.next();
			
            if ((dob.flags&DOBF_VISIBLE)==0) continue;
            if ((dob.flags&DOBF_BUTTON)==0) continue;
            if ((dob.flags&DOBF_REMOVE)!=0) continue;
            switch(dob.type) {
            case DOBTYPE_MENUITEM:
                if (screenx>=dob.bounds.left&&screeny>=dob.bounds.top&&
                    screenx<dob.bounds.right&&screeny<dob.bounds.bottom) {
                    return dob;
                }
                break;
            case DOBTYPE_EDGEICON:
                dist=(dob.x-screenx)*(dob.x-screenx)+(dob.y-screeny)*(dob.y-screeny);
                if (dist<besticondist) {
                    besticondob=dob;besticondist=dist;
                }
                break;
            }
        }
        return besticondob;
    }
	
    /**
     * Applies to every dob carrying the tag, not just the first.
     */
    void HideDob(int tag) {
        Dob dob;
        for(Iterator<Dob> it=doblist.iterator();it.hasNext();) {
            dob=it.next();
            if (dob.tag==tag) {
                dob.flags&=~DOBF_VISIBLE;
            }
        }
    }
	
    void ShowDob(int tag) {
        Dob dob;
        for(Iterator<Dob> it=doblist.iterator();it.hasNext();) {
            dob=it.next();
            if (dob.tag==tag) {
                dob.flags|=DOBF_VISIBLE;
            }
        }
    }

    /**
     * Menu items fade out to transparent; TickDobs deletes them once their alpha reaches 0.
     */
    void RemoveMenuDobs() {
        Dob dob;
        for(Iterator<Dob> it=doblist.iterator();it.hasNext();) {
            dob=it.next();
            if (dob.type==DOBTYPE_MENUITEM) {
                dob.flags|=DOBF_REMOVE;
                dob.target_color=dob.current_color&0xFFFFFF;
            }
        }	
    }

    /**
     * Fades out edge icons in the left column counted from the top (posx 1, positive posy), which
     * is where StartGame puts score and time icons; the corner menu icon at -1,-1 stays.
     */
    void RemoveIconDobsBL() {
        Dob dob;
        for(Iterator<Dob> it=doblist.iterator();it.hasNext();) {
            dob=it.next();
            if (dob.type==DOBTYPE_EDGEICON&&dob.posx==1&&dob.posy>0) {
                dob.flags|=DOBF_REMOVE;
                dob.target_color=dob.current_color&0xFFFFFF;
            }
        }
    }

    /**
     * Round notices (DOBTYPE_EXTROUND) are removed along with info lines.
     */
    void RemoveInfoDobs() {
        Dob dob;
        for(Iterator<Dob> it=doblist.iterator();it.hasNext();) {
            dob=it.next();
            if (dob.type==DOBTYPE_INFOLINE) {
                dob.flags|=DOBF_REMOVE;
                dob.target_color=dob.current_color&0xFFFFFF;
            }
        }
        for(Iterator<Dob> it=doblist.iterator();it.hasNext();) {
            dob=it.next();
            if (dob.type==DOBTYPE_EXTROUND) {
                dob.flags|=DOBF_REMOVE;
                dob.target_color=dob.current_color&0xFFFFFF;
            }
        }
    }
	
    void SetDobString(int tag,String string) {
        Dob dob;
        for(Iterator<Dob> it=doblist.iterator();it.hasNext();) {
            dob=it.next();
            if (dob.tag==tag) {
                dob.contentstring=string;
            }
        }
    }
	
    /**
     * Sets both colors, so the change is instant; SetDobTargetColor below lets TickDobs fade
     * toward the color instead.
     */
    void SetDobColor(int tag,int color) {
        Dob dob;
        for(Iterator<Dob> it=doblist.iterator();it.hasNext();) {
            dob=it.next();
            if (dob.tag==tag) {
                dob.target_color=color;
                dob.current_color=color;
            }
        }
    }

    void SetDobTargetColor(int tag,int color) {
        Dob dob;
        for(Iterator<Dob> it=doblist.iterator();it.hasNext();) {
            dob=it.next();
            if (dob.tag==tag) {
                dob.target_color=color;
            }
        }
    }
	
    /**
     * Deals out stick types with exact per-layout counts (3+3+2+2+1=11, 8+8+2+2+1=21,
     * 11+11+4+4+1=31, 15+15+5+5+1=41), so each valid layout has exactly one Mikado. Each stick
     * draws s uniformly over the remaining slots and walks the counters: with {3,3,2,2,1} and s=7,
     * 7-3=4, 4-3=1, and 1<=2 gives type 3. For any other count all counters are zero and every
     * stick falls through to Mikado.
     */
    void _setsticktypes(Stick slist[],int scount) {
        int typecounter[];
		
        switch(scount) {
        case 11: typecounter=new int[] {3,3,2,2,1}; break;
        case 21: typecounter=new int[] {8,8,2,2,1}; break;
        case 31: typecounter=new int[] {11,11,4,4,1}; break;
        case 41: typecounter=new int[] {15,15,5,5,1}; break;
        default:
            typecounter=new int[5]; // all zero;
            trace("!!! ill stickcount for types !!!");
        }
		
        int s;
        int t;
        for(int i=1;i<=scount;i++) {
            // randomly pick a possible one
            s=rrand(scount-i+1)+1; // [1-(scount-i+1)]
            for(t=0;t<5;t++) {
                if (s<=typecounter[t]) {
                    slist[i].type=t+1;
                    typecounter[t]--; // found type for stick
                    break;
                } else {
                    s-=typecounter[t];
                }
            }
            if (t==5) {
                slist[i].type=STICKTYPE_MIKADO;
                trace("!!! outch in setstickstypes !!!");
            }
        }
    }
	
    /**
     * Records for each stick i which sticks ii rest on it. Both axes are treated as 2D lines in xy
     * and crossed, and the crossing is clamped to the stick bodies. ii is recorded when i is not
     * higher there and the clamped points lie within sticktip in xy. Callers must reset upcount
     * first, since entries are appended.
     */
    static void _builduplist(Stick slist[],int scount) {
		float epsilon=0.0000001f;
        float extent=1.76f; // stick extent without the tip
        float ta,tb,tc; // direction of stick i
        float td,te,tf; // direction of stick ii
        float tdist;
        float diffx,diffy;
        float dxey,dyex;
		
        // scan for sticks that are leaning on a given stick

        for(int i=1;i<=scount;i++) {
            ta=slist[i].transform[4];
            tb=slist[i].transform[5];
            tc=slist[i].transform[6];
			
            for(int ii=1;ii<=scount;ii++) {
                if (i==ii) continue;
				
                td=slist[ii].transform[4];
                te=slist[ii].transform[5];
                tf=slist[ii].transform[6];
				
                // perp dot product of both directions in the xy plane to detect parallel sticks

                dxey=ta*te-tb*td; // skip z
                // Lines parallel in xy never cross; such pairs are skipped and never recorded.
                if (Math.abs(dxey)<epsilon) { trace("!!! outch. look at 'rethrow123: parallel' !!!"); continue; }
				
                // offset between the positions in the xy plane

                diffx=slist[ii].transform[12]-slist[i].transform[12];
                diffy=slist[ii].transform[13]-slist[i].transform[13];
				
                // Solving Pi + t1*a = Pii + t2*d by taking 2D cross products with d gives t1 =
                // (diff x d)/(a x d); crossing with a instead gives t2 = (diff x a)/(a x d). dxey
                // is a x d.
                dyex=te*diffx-td*diffy; // skip z

                // line parameters of the crossing point on both sticks

                float t1,t2;

                t1=dyex/dxey;

                dyex=tb*diffx-ta*diffy; // skip z

                t2=dyex/dxey;
				
                // A crossing beyond an end is clamped to that end (t1=3 becomes 1.76), so the
                // distance test below rejects lines that only cross off the sticks.
                if (t1<-extent) t1=-extent; else { if (t1>extent) t1=extent; }
                if (t2<-extent) t2=-extent; else { if (t2>extent) t2=extent; }
				
                // now point for line one and the second
                float p1[]=new float[] {
                    slist[i].transform[12]+ta*t1,
                    slist[i].transform[13]+tb*t1,
                    slist[i].transform[14]+tc*t1};
                float p2[]=new float[] {
                    slist[ii].transform[12]+td*t2,
                    slist[ii].transform[13]+te*t2,
                    slist[ii].transform[14]+tf*t2};

                // skip if stick i lies above stick ii at the crossing

                if (p1[2]>p2[2]) continue;
				
                // check the xy distance between p1 and p2
				
                tdist=(float)Math.sqrt((p1[0]-p2[0])*(p1[0]-p2[0])+(p1[1]-p2[1])*(p1[1]-p2[1]));
				
                if (tdist>sticktip) continue;
				
                // ii lies on i, so ii has to move up when i does
				
                slist[i].uplist[slist[i].upcount++]=(byte)ii;

            }
        }
    }
	
    /**
     * Fills sticklist[1..numsticks] from layout storeindex in the asset. Every layout holds 41
     * records of 24 bytes whatever numsticks is, so layout 3 with 21 sticks skips 3*41*24=2952
     * bytes and reads 504. If reading fails, the current sticks and stickcount stay unchanged.
     */
    void LoadSticksFromStore(int storeindex,int numsticks) {
		
        final int sticksperstore=41;
        final int storesticksize=24; // 3 floats position + 3 floats direction
        byte sticknums[]=new byte[numsticks*storesticksize];

        try {
            InputStream is;
            is=getContext().getAssets().open("stickstore.dat");
            is.skip(storeindex*sticksperstore*storesticksize);
            new DataInputStream(is).readFully(sticknums);
            is.close();
        } catch (Exception ex) {
            trace("failed to open/read from stickstore.dat");
            return;
        }

        ByteBuffer bb=ByteBuffer.wrap(sticknums);
        // The store's floats are little-endian, while ByteBuffer defaults to big-endian.
        bb.order(ByteOrder.LITTLE_ENDIAN); // swapfloats

        float pos[]=new float[3];
        float dir[]=new float[3];
        float two[]=new float[3];
        float one[]=new float[3];
		
        for(int i=1;i<=numsticks;i++) {
            pos[0]=bb.getFloat();
            pos[1]=bb.getFloat();
            pos[2]=bb.getFloat();
			
            dir[0]=bb.getFloat();
            dir[1]=bb.getFloat();
            dir[2]=bb.getFloat();
			
            // For a unit axis dir, this is world up minus its component along dir, (-dx*dz,
            // -dy*dz, 1-dz*dz). After normalizing it is the stick's local z, and one=dir x two
            // completes the right-handed frame.
            two[0]= -dir[0]*dir[2];
            two[1]= -dir[1]*dir[2];
            two[2]=  dir[1]*dir[1]+dir[0]*dir[0];
			
            normalizevec3(two);
			
            one[0]=  dir[1]*two[2]-two[1]*dir[2];
            one[1]=  dir[2]*two[0]-two[2]*dir[0];
            one[2]=  dir[0]*two[1]-two[0]*dir[1];
			
            sticklist[i].transform[0]=one[0];
            sticklist[i].transform[1]=one[1];
            sticklist[i].transform[2]=one[2];
            sticklist[i].transform[3]=0;
			
            sticklist[i].transform[4]=dir[0];
            sticklist[i].transform[5]=dir[1];
            sticklist[i].transform[6]=dir[2];
            sticklist[i].transform[7]=0;

            sticklist[i].transform[8]=two[0];
            sticklist[i].transform[9]=two[1];
            sticklist[i].transform[10]=two[2];
            sticklist[i].transform[11]=0;
			
            sticklist[i].transform[12]=pos[0];
            sticklist[i].transform[13]=pos[1];
            sticklist[i].transform[14]=pos[2];
            sticklist[i].transform[15]=1;
            // Resets all per-stick play state for the new board; the later type and uplist passes
            // depend on upcount being 0.
            sticklist[i].needsupdate=true;
            sticklist[i].isout=false;
            sticklist[i].moveup=false;
            sticklist[i].glow=false;
            sticklist[i].upcount=0;
            sticklist[i].moveupvelocity=0;
            sticklist[i].shadowscale=1;
            sticklist[i].glowvalue=0;
        }
		
        _setsticktypes(sticklist,numsticks); // randomly set types
        _builduplist(sticklist,numsticks);

        stickcount=numsticks;

	}
	
	/**
	 * Builds the stencil shadow volume as a 14-vertex triangle strip. It walks 7 outline points
	 * (tip, body corners on one side, the other tip, body corners on the other side, back to the
	 * first tip), emitting each at stick height and again at ground height z=0. shadowscale
	 * shrinks the outline of lifted sticks.
	 */
	void _updatestickshadowvolume(Stick stick) {
        float scale=stick.shadowscale;
        float radius=stickradius*scale;
        float extent=stickextent*scale;
        // Body length without the tip: 1.92-0.16=1.76.
        float base=1.76f*scale;
        float extentmin[]=new float[3];
        float extentmax[]=new float[3];
        float basemin[]=new float[3];
        float basemax[]=new float[3];
        float horz[]=new float[2];
        float rn;
        float transform[]=stick.transform;
		
        extentmin[0]=-extent*transform[4]+transform[12];
        extentmin[1]=-extent*transform[5]+transform[13];
        extentmin[2]=-extent*transform[6]+transform[14];

        extentmax[0]= extent*transform[4]+transform[12];
        extentmax[1]= extent*transform[5]+transform[13];
        extentmax[2]= extent*transform[6]+transform[14];
		
        basemin[0]=-base*transform[4]+transform[12];
        basemin[1]=-base*transform[5]+transform[13];
        basemin[2]=-base*transform[6]+transform[14];
		
        basemax[0]= base*transform[4]+transform[12];
        basemax[1]= base*transform[5]+transform[13];
        basemax[2]= base*transform[6]+transform[14];

        // horz is the horizontal perpendicular to the axis, scaled to the (scaled) radius, which
        // gives the side corners of the outline.
        rn=radius/(float)Math.sqrt(transform[4]*transform[4]+transform[5]*transform[5]);
		
        horz[0]=transform[5]*rn;
        horz[1]=-transform[4]*rn;
		
        final int numverts=7*2; // make TRIANGLE_STRIP of 14 verts

        ByteBuffer vb=ByteBuffer.allocateDirect(numverts*vertextypesize[VERTEXTYPE_VEC3]).order(ByteOrder.nativeOrder());

        vb.putFloat(extentmin[0]).putFloat(extentmin[1]).putFloat(extentmin[2]);
        vb.putFloat(extentmin[0]).putFloat(extentmin[1]).putFloat(0);
		
        vb.putFloat(basemin[0]+horz[0]).putFloat(basemin[1]+horz[1]).putFloat(basemin[2]);
        vb.putFloat(basemin[0]+horz[0]).putFloat(basemin[1]+horz[1]).putFloat(0);
		
        vb.putFloat(basemax[0]+horz[0]).putFloat(basemax[1]+horz[1]).putFloat(basemax[2]);
        vb.putFloat(basemax[0]+horz[0]).putFloat(basemax[1]+horz[1]).putFloat(0);
		
        vb.putFloat(extentmax[0]).putFloat(extentmax[1]).putFloat(extentmax[2]);
        vb.putFloat(extentmax[0]).putFloat(extentmax[1]).putFloat(0);
			
        vb.putFloat(basemax[0]-horz[0]).putFloat(basemax[1]-horz[1]).putFloat(basemax[2]);
        vb.putFloat(basemax[0]-horz[0]).putFloat(basemax[1]-horz[1]).putFloat(0);
			
        vb.putFloat(basemin[0]-horz[0]).putFloat(basemin[1]-horz[1]).putFloat(basemin[2]);
        vb.putFloat(basemin[0]-horz[0]).putFloat(basemin[1]-horz[1]).putFloat(0);
			
        vb.putFloat(extentmin[0]).putFloat(extentmin[1]).putFloat(extentmin[2]);
        vb.putFloat(extentmin[0]).putFloat(extentmin[1]).putFloat(0);

        if (stick.shadowvaoa==0) {
            stick.shadowvaoa=GenVao(GLES20.GL_TRIANGLE_STRIP,VERTEXTYPE_VEC3,vb,null);
        } else {
            UpdateVao(stick.shadowvaoa,vb,null);
        }
    }

    /**
     * Clipping is conservative: a stick counts as clipped only when both tips are over 24 px past
     * the same edge, so one crossing the screen with tips off different edges is still drawn.
     */
    void _updatestickcameravalues(Stick stick) {
        float safe=24f; // safety margin on the screen

        // update extent and project

        stick.extentmin[0]=stickextent*-1f*stick.transform[4]+stick.transform[12];
        stick.extentmin[1]=stickextent*-1f*stick.transform[5]+stick.transform[13];
        stick.extentmin[2]=stickextent*-1f*stick.transform[6]+stick.transform[14];
		
        stick.extentmax[0]=stickextent*1f*stick.transform[4]+stick.transform[12];
        stick.extentmax[1]=stickextent*1f*stick.transform[5]+stick.transform[13];
        stick.extentmax[2]=stickextent*1f*stick.transform[6]+stick.transform[14];

        EnginePerspectiveProjectFast(stick.screenmin,stick.extentmin);
        EnginePerspectiveProjectFast(stick.screenmax,stick.extentmax);

        if (stick.screenmin[0]<-safe&&stick.screenmax[0]<-safe) { stick.isclipped=true; }
        else if (stick.screenmin[1]<-safe&&stick.screenmax[1]<-safe) { stick.isclipped=true; }
        else if (stick.screenmin[0]>=engine_viewport[2]+safe&&stick.screenmax[0]>=engine_viewport[2]+safe) { stick.isclipped=true; }
        else if (stick.screenmin[1]>=engine_viewport[3]+safe&&stick.screenmax[1]>=engine_viewport[3]+safe) { stick.isclipped=true; }
        else { stick.isclipped=false; }
    }
	
    /**
     * Only flagged sticks get a new shadow volume. Screen bounds are recomputed for flagged
     * sticks, or for every in-play stick when the camera changed; the first loop skips projecting
     * in that case so no stick is projected twice.
     */
    void UpdateSticks(boolean cameradidchange) {
		
        // update the stick transforms to have valid values in vbos

        for(int i=1;i<=stickcount;i++) {
            if (!sticklist[i].isout&&sticklist[i].needsupdate) {
                // Shadows are full up to z=3.84 (two extents) and fade linearly to none at 7.68; a
                // stick at z=5.76 casts a half-size shadow.
                if (sticklist[i].transform[14]<=3.84f) {
                    sticklist[i].shadowscale=1;
                } else {
                    sticklist[i].shadowscale=Math.max(0,1f-(sticklist[i].transform[14]-3.84f)/3.84f);
                }
                _updatestickshadowvolume(sticklist[i]);
                if (!cameradidchange) _updatestickcameravalues(sticklist[i]);
                sticklist[i].needsupdate=false;
            }
        }
        if (cameradidchange) {
			for(int i=1;i<=stickcount;i++) {
				if (!sticklist[i].isout) {
					_updatestickcameravalues(sticklist[i]);
				}
			}
        }
    }
	
    /* return true if a visual render update is necessary */
    boolean TickSticks(float dt) {
        Stick stick;
        boolean didchange=false;
		
        // The stick under the current touch glows, and every other stick's glow is switched off
        // below.
        if (touch_pickstick!=0) {
            sticklist[touch_pickstick].glow=true;
        }
		
        int i;
        for(i=1;i<=stickcount;i++) {
            if (sticklist[i].isout) continue;
            stick=sticklist[i];
            if (stick.moveup) {
                // Constant upward acceleration of 76.8 units/s per second; once z passes 15.36
                // (eight extents) the stick goes out and loses its pending update.
                final float acceleration=stickextent*40f;
                stick.moveupvelocity+=dt*acceleration;
                stick.transform[14]+=stick.moveupvelocity*dt;
                stick.needsupdate=true;
                didchange=true;
            }
            if (sticklist[i].glow) {
                if (touch_pickstick!=i) {
                    sticklist[i].glow=false;
                }
            }
            if (sticklist[i].glow) {
                if (sticklist[i].glowvalue<1) {
                    // glowvalue ramps at 16 per second toward 1 or 0 and is clamped at both ends.
                    sticklist[i].glowvalue+=dt*gamescale;
                    if (sticklist[i].glowvalue>1) sticklist[i].glowvalue=1;
                }
            } else {
                if (sticklist[i].glowvalue>0) {
                    sticklist[i].glowvalue-=dt*gamescale;
                    if (sticklist[i].glowvalue<0) sticklist[i].glowvalue=0;
                }
            }
            if (stick.transform[14]>15.36f) {
                stick.isout=true;
                stick.needsupdate=false;
                didchange=true;
            }
        }
		
        return didchange;
    }
	
    /**
     * Returns the number of the stick under a screen point, or 0. It only does so when a current
     * player exists and is the one allowed to pick. Lifted and out sticks are ignored.
     */
    int HitStick(float screenx,float screeny) {
        float dist; // distance from stick to the touch ray
        float maxdist=1000000;
        int besti=0;
        // ray from screen to 3d
        float n[]=new float[3];
        float f[]=new float[3];

        float p12[]=new float[3];
        float pnf[]=new float[3];
		
        float bestnear;

        if (game_currplayer==0||game_pickplayer!=game_currplayer) return besti;

        // Unprojecting at depth 0 and 1 gives the two ends of the touch ray.
        EnginePerspectiveUnproject(n,screenx,screeny,0);
        EnginePerspectiveUnproject(f,screenx,screeny,1);

        float checkscreendist=24; // max screen distance in pixels for a stick to count as hit
        float _sda[]=new float[3];
        float _sdb[]=new float[3];

        bestnear=-10000000;
        for(int i=1;i<=stickcount;i++) {
            if (sticklist[i].isout) continue;
            if (sticklist[i].moveup) continue; // skip those sticks that moved out of the selection field

            // p12 is used as the point on the stick. A stick counts as hit within stickradius in
            // world space, or when the closest points project within 24 px of each other.
            dist=SegmentSegmentDistance(sticklist[i].extentmin,sticklist[i].extentmax,n,f,p12,pnf);
            if (dist>stickradius) {
                EnginePerspectiveProjectFast(_sda,pnf);
                EnginePerspectiveProjectFast(_sdb,p12);
                float screendist=(float)Math.sqrt((_sda[0]-_sdb[0])*(_sda[0]-_sdb[0])+(_sda[1]-_sdb[1])*(_sda[1]-_sdb[1]));
                if (screendist>checkscreendist) {
                    continue;
                }
            }

            // every stick within reach counts the same, the highest one wins
			
            float checkdist=0;
			
            if (checkdist>maxdist) { continue; }
            // Among hit sticks the one highest at its closest point wins, i.e. the stick lying on
            // top at the touch.
            if (p12[2]<bestnear) { continue; }

            maxdist=checkdist;bestnear=p12[2];
            besti=i;
        }

        return besti;
    }

    /**
     * Score by type: Kuli 2, Samurai 3, Bonzen 5, Mandarin 10, Mikado 20, anything else 0. A
     * cleared 11-stick board is worth 3*2+3*3+2*5+2*10+20=65.
     */
    int getstickscorevalue(int type) {
        type=(type==STICKTYPE_KULI)?2:
            (type==STICKTYPE_SAMURAI)?3:
            (type==STICKTYPE_BONZEN)?5:
            (type==STICKTYPE_MANDARIN)?10:
            (type==STICKTYPE_MIKADO)?20:0;
        return type;
    }

    void addplayerscoreandtime(int player,int sticktype) {
        game_score[player]+=getstickscorevalue(sticktype);
        SetDobString(TAG_ICON_SCORE0+player,Integer.valueOf(game_score[player]).toString());
        // The time bonus applies from the second pick on, because GameTell increments
        // game_pickcount before scoring; the clock is capped at 60 s.
        if (game_timebonus>0&&game_pickcount>1) {
            game_timeleft+=game_timebonus;
            if (game_timeleft>60f) game_timeleft=60f;
            SetDobString(TAG_ICON_TIME,String.format("%.2f",game_timeleft));
        }
    }

    /**
     * A stick can be lifted alone only when every stick on it is already out or flying up. With
     * uplist {4,7}, where 4 is out but 7 still lies there, the answer is false.
     */
    boolean _canmoveup(int index) {
        for(int i=0;i<sticklist[index].upcount;i++) {
            if (sticklist[sticklist[index].uplist[i]].isout) continue;
            if (sticklist[sticklist[index].uplist[i]].moveup) continue;
            return false;
        }
		
        return true;
    }
	
    void _moveoneup(int index) {
        sticklist[index].moveup=true;
        // Scores go to game_currplayer.
        addplayerscoreandtime(game_currplayer,sticklist[index].type);
    }

    /**
     * Lifts the stick and everything on it, directly or indirectly, without scoring. Sweeps repeat
     * until no new stick is added, and the boolean set keeps cycles from looping: 5 carrying 8 and
     * 8 carrying 2 lifts 5, 8 and 2.
     */
    void _moveallup(int index) {
        boolean moveup[]=new boolean[MAXSTICKS];

        moveup[index]=true;
		
        int i,ii;
        boolean added=true;
        while(added) {
            added=false;
            for(i=1;i<=stickcount;i++) {
                if (moveup[i]) {
                    for(ii=0;ii<sticklist[i].upcount;ii++) {
                        if (!moveup[sticklist[i].uplist[ii]]) {
                            added=true;
                            moveup[sticklist[i].uplist[ii]]=true;
                        }
                    }		
                }
            }
        }
        for(i=1;i<=stickcount;i++) {
            if (moveup[i]) {
                sticklist[i].moveup=true;
            }
        }
    }

    /**
     * True while some stick is neither out nor flying up.
     */
    boolean _stickslefttopick() {
        for(int i=1;i<=stickcount;i++) {
            if (sticklist[i].isout) continue;
            if (sticklist[i].moveup) continue;
            return true;
        }
        return false;
    }
	
    /**
     * True while the Mikado is still lying on the board.
     */
    boolean _mikadolefttopick() {
        for(int i=1;i<=stickcount;i++) {
            if (sticklist[i].isout) continue;
            if (sticklist[i].moveup) continue;
            if (sticklist[i].type!=STICKTYPE_MIKADO) continue;
            return true;
        }
        return false;
    }

    /**
     * Places the camera 19.2 units from the target (0.96,-0.96,0), looking down at 45 degrees from
     * azimuth -45 degrees with z up. The unit direction (0.5,-0.5,0.707) gives a position near
     * (10.56,-10.56,13.58). Target and current pose are made equal so there is no easing.
     */
    void InitCamera() {
        float alpha=-M_PI/4;
        float beta=M_PI/4;
        float radius=stickextent*10f; // distance from target to camera
        float pos[]=new float[3];
        float tgt[]=new float[3];

        // target in the middle of the field

        tgt[0]=stickextent*0.5f;
        tgt[1]=-tgt[0];

        pos[0]=(float)Math.cos(beta)*(float)Math.cos(alpha);
        pos[1]=(float)Math.cos(beta)*(float)Math.sin(alpha);
        pos[2]=(float)Math.sin(beta);
        normalizevec3(pos);
        multiplyvec3(pos,radius);
        addvec3(pos,tgt);
        Matrix.setLookAtM(camera_inverse_transform,0,pos[0],pos[1],pos[2],tgt[0],tgt[1],tgt[2],0,0,1);
        Matrix.invertM(camera_transform,0,camera_inverse_transform,0);
        copyM(camera_targettransform,0,camera_transform,0);

        camera_needsupdate=true;
    }
	
    /**
     * Blends rather than truly slerps. The x and y axes and the position are interpolated
     * linearly, the axes renormalized, and z rebuilt as x cross y; y is not re-orthogonalized
     * against x. With tt 0.25 each call closes a quarter of the remaining gap.
     */
    void SlerpCamera(float cam[],float tgt[],float tt) {
        // blend axes and position linearly, then rebuild an orthonormal frame

        float ax[]=new float[] {cam[0],cam[1],cam[2]};
        float ay[]=new float[] {cam[4],cam[5],cam[6]};
        float ap[]=new float[] {cam[12],cam[13],cam[14]};
        float bx[]=new float[] {tgt[0],tgt[1],tgt[2]};
        float by[]=new float[] {tgt[4],tgt[5],tgt[6]};
        float bp[]=new float[] {tgt[12],tgt[13],tgt[14]};
		
        float ft=1f-tt;
		
        multiplyvec3(ax,ft);
        multiplyvec3(ay,ft);
        multiplyvec3(ap,ft);

        multiplyvec3(bx,tt);
        multiplyvec3(by,tt);
        multiplyvec3(bp,tt);
		
        addvec3(ax,bx);
        addvec3(ay,by);
        addvec3(ap,bp);
		
        normalizevec3(ax);
        normalizevec3(ay);
        float az[]=new float[] {
            ax[1]*ay[2]-ay[1]*ax[2],
            ax[2]*ay[0]-ay[2]*ax[0],
            ax[0]*ay[1]-ay[0]*ax[1]};
		
        normalizevec3(az);
		
        cam[0]=ax[0];cam[1]=ax[1];cam[2]=ax[2];cam[3]=0;
        cam[4]=ay[0];cam[5]=ay[1];cam[6]=ay[2];cam[7]=0;
        cam[8]=az[0];cam[9]=az[1];cam[10]=az[2];cam[11]=0;
        cam[12]=ap[0];cam[13]=ap[1];cam[14]=ap[2];cam[15]=1;
    }
	
    /**
     * Clamps the target pose, eases the camera toward it, and refreshes the view, fog and ground
     * strip. It returns true whenever it did work, so UpdateSticks reprojects the sticks. The
     * limits come from the ground point under the screen centre: it must stay within 9.6 of the
     * origin, and the camera within 3.84..53.76 of that point.
     */
    boolean TickCamera(float dt) {
        if (!camera_needsupdate) { return false; }
        // first apply camera limits to target camera matrix
        float viewmatrix[]=new float[16];
        Matrix.invertM(viewmatrix,0,camera_targettransform,0);
        boolean changed=false;
		
        float units=stickextent;
		
        float maxpan=units*5f;
        float minzip=units*2f;
        float maxzip=units*28f;
		
        float cpos[]=new float[] {camera_targettransform[12],camera_targettransform[13],camera_targettransform[14]}; // camerapos
        float ctgt[]=new float[3]; // cameratarget
        // This lookup uses the target's view matrix, so the limits apply to where the camera is
        // heading, not where it is now.
        screentoplanexy(ctgt,engine_viewport[2]/2f,engine_viewport[3]/2f,viewmatrix);
		
        // make sure cameratarget is in range of 0,0
		
        float vdir[]=new float[] {ctgt[0]-cpos[0],ctgt[1]-cpos[1],ctgt[2]-cpos[2]};
		
        float pan; // how far the target is from 0,0
        float zip; // how far the positon is from the target
		
        pan=lengthvec3(ctgt);
        zip=lengthvec3(vdir);
        normalizevec3(vdir);
		
        // correct the camerapos
		
        if (pan>maxpan) {
            // Scales the centre point back onto the pan limit and shifts the camera with it: pan
            // 12 gives a factor of 0.8-1=-0.2, moving the point to distance 9.6.
            float move[]=new float[] {ctgt[0]*(maxpan/pan-1f),ctgt[1]*(maxpan/pan-1f),ctgt[2]*(maxpan/pan-1f)};
			
            addvec3(cpos,move);
            addvec3(ctgt,move);
			
            changed=true;
        }
		
        if (zip>maxzip) {
            zip=maxzip;
            cpos[0]=ctgt[0]-vdir[0]*zip;
            cpos[1]=ctgt[1]-vdir[1]*zip;
            cpos[2]=ctgt[2]-vdir[2]*zip;

            changed=true;
        } else if (zip<minzip) {
            zip=minzip;
            cpos[0]=ctgt[0]-vdir[0]*zip;
            cpos[1]=ctgt[1]-vdir[1]*zip;
            cpos[2]=ctgt[2]-vdir[2]*zip;
            changed=true;
        }

        if (changed) {
            camera_targettransform[12]=cpos[0];
            camera_targettransform[13]=cpos[1];
            camera_targettransform[14]=cpos[2];
        }
		
        // always trying to reach targettransform, changes to it
		
        SlerpCamera(camera_transform,camera_targettransform,0.25f);

        // update inverse camera, and pass to screenspace projections

        Matrix.invertM(camera_inverse_transform,0,camera_transform,0);
        // Set before the fog and ground lookups below, which omit the view matrix argument.
        SetPerspectiveViewMatrix(camera_inverse_transform);
		
        float cp[]=new float[]   {camera_transform[12],camera_transform[13],camera_transform[14]};
        float fs[]=new float[3]; // fogstart
        float fe[]=new float[3]; // fogend
		
        // Fog starts at the ground point seen 1/8 of the way down the screen and ends at the
        // bottom edge, measured as distances from the camera.
        screentoplanexy(fs,engine_viewport[2]*0.5f,engine_viewport[3]*2f/16f);
        screentoplanexy(fe,engine_viewport[2]*0.5f,engine_viewport[3]*16f/16f);
        subvec3(fs,cp);
        subvec3(fe,cp);
		
        SetFog(lengthvec3(fs),lengthvec3(fe));

        // update ground texcoords

        float tv[]=new float[3]; // temp vector

        ((Buffer)ground_strip_3LT).position(0);
		
        // The ground texture repeats every 8 world units, since texcoords are world x,y times
        // 0.125.
        float ground_scale=0.125f;

        screentoplanexy(tv,0,0);
        // Corners go in the order top-left, top-right, bottom-left, bottom-right, which a triangle
        // strip draws as two triangles; each carries the +z normal.
        ground_strip_3LT.putFloat(tv[0]).putFloat(tv[1]).putFloat(tv[2]).putFloat(0).putFloat(0).putFloat(1).putFloat(ground_scale*tv[0]).putFloat(ground_scale*tv[1]);
        screentoplanexy(tv,engine_viewport[2],0);
        ground_strip_3LT.putFloat(tv[0]).putFloat(tv[1]).putFloat(tv[2]).putFloat(0).putFloat(0).putFloat(1).putFloat(ground_scale*tv[0]).putFloat(ground_scale*tv[1]);
        screentoplanexy(tv,0,engine_viewport[3]);
        ground_strip_3LT.putFloat(tv[0]).putFloat(tv[1]).putFloat(tv[2]).putFloat(0).putFloat(0).putFloat(1).putFloat(ground_scale*tv[0]).putFloat(ground_scale*tv[1]);
        screentoplanexy(tv,engine_viewport[2],engine_viewport[3]);
        ground_strip_3LT.putFloat(tv[0]).putFloat(tv[1]).putFloat(tv[2]).putFloat(0).putFloat(0).putFloat(1).putFloat(ground_scale*tv[0]).putFloat(ground_scale*tv[1]);
		
        // The camera keeps easing on the next ticks until it has reached its target.
        float gap=0;
        // Easing continues until every matrix element is within 0.0001 of the target.
        for(int k=0;k<16;k++) gap=Math.max(gap,Math.abs(camera_transform[k]-camera_targettransform[k]));
        camera_needsupdate=gap>0.0001f;

        return true;
    }
	
    /**
     * Shifts the target camera by the negated world-space motion of the finger on the ground
     * plane, so the touched ground point follows the finger; only x and y change.
     */
    void cameraNavSingle(TOUCH master) {
        final float lastx=master.lastx,lasty=master.lasty,currx=master.currx,curry=master.curry;
        float lastworld[]=new float[3];
        float currworld[]=new float[3];
        float diffworld[]=new float[3];

        // one finger screenpan
		
        screentoplanexy(lastworld,lastx,lasty);
        screentoplanexy(currworld,currx,curry);
        subvec3(diffworld,currworld,lastworld);
		
        camera_targettransform[12]+=-diffworld[0];
        camera_targettransform[13]+=-diffworld[1];
		
        orthonormalizeM(camera_targettransform);
        camera_needsupdate=true;
    }
	
    /**
     * Combines pan by the finger midpoint, pinch zoom and twist rotation, all anchored at the
     * midpoint's current ground point. Fingers moving from 200 to 250 px apart give f=0.8,
     * bringing the camera 20% closer. Distances under 1 px skip the zoom.
     */
    void cameraNavDouble(TOUCH master,TOUCH helper) {
        float lastx=(master.lastx+helper.lastx)*0.5f,lasty=(master.lasty+helper.lasty)*0.5f;
        float currx=(master.currx+helper.currx)*0.5f,curry=(master.curry+helper.curry)*0.5f;
        float lastworld[]=new float[3];
        float currworld[]=new float[3];
        float diffworld[]=new float[3];
		
        // both fingers screenpan
		
        screentoplanexy(lastworld,lastx,lasty);
        screentoplanexy(currworld,currx,curry);
        subvec3(diffworld,currworld,lastworld);
		
        camera_targettransform[12]+=-diffworld[0];
        camera_targettransform[13]+=-diffworld[1];
		
        // two finger pinch camera[12-14] to targetvalue by turning the distance between fingers into a scale factor
		
        float currlen=(float)Math.sqrt((master.currx-helper.currx)*(master.currx-helper.currx)+(master.curry-helper.curry)*(master.curry-helper.curry));
        float lastlen=(float)Math.sqrt((master.lastx-helper.lastx)*(master.lastx-helper.lastx)+(master.lasty-helper.lasty)*(master.lasty-helper.lasty));
		
        float f=1;
		
        if (currlen<1||lastlen<1) { f=1f; } else { f=lastlen/currlen; }
		
        camera_targettransform[12]=currworld[0]+(camera_targettransform[12]-currworld[0])*f;
        camera_targettransform[13]=currworld[1]+(camera_targettransform[13]-currworld[1])*f;
        camera_targettransform[14]=currworld[2]+(camera_targettransform[14]-currworld[2])*f;
		
        // two finger rot
		
        float lastalpha=(float)Math.atan2(master.lasty-helper.lasty,master.lastx-helper.lastx);
        float curralpha=(float)Math.atan2(master.curry-helper.curry,master.currx-helper.currx);

		float tmatrix[]=new float[16];
		float rmatrix[]=new float[16];
        Matrix.setIdentityM(tmatrix,0);
		Matrix.translateM(tmatrix,0,currworld[0],currworld[1],currworld[2]);
		// Matrix.rotateM takes degrees; the angle change between the finger pair turns the view
		// around the vertical axis through the midpoint.
		Matrix.rotateM(tmatrix,0,RADIANS2DEGREE(-curralpha+lastalpha),0,0,1);
		Matrix.translateM(tmatrix,0,-currworld[0],-currworld[1],-currworld[2]);
		// Multiplying on the left applies the rotation in world space, around the ground point
		// rather than the camera.
		Matrix.multiplyMM(rmatrix,0,tmatrix,0,camera_targettransform,0);
		copyM(camera_targettransform,0,rmatrix,0);
		
        orthonormalizeM(camera_targettransform);
        camera_needsupdate=true;
    }

    /**
     * After a viewport change every dob is laid out again and the camera is flagged so projections
     * are refreshed.
     */
    void GameSize() {
        trace("---------------------------------");
        trace("game: size");
        trace("---------------------------------");

        camera_needsupdate=true;
		
        // update all dobs
		
        Dob dob;
        for(Iterator<Dob> it=doblist.iterator();it.hasNext();) {
            dob=it.next();
            _update_dob_measures(dob);
        }
	}
	
	/**
	 * Returns the new texture id for the caller to store; any previous stick texture is deleted
	 * first. Styles other than 1 and 2 use the default texture.
	 */
	int GenStickTextureFromOptions() {
        if (sticktexture!=0) sticktexture=DeleteTexture(sticktexture);
        switch(Settings.getStickStyle()) {
        case 1:
            return GenTextureFromAsset("MikadoSticks_WoodUS.png",TEXF_TRILINEAR|TEXF_CLAMP|TEXF_RGBA,1f);
        case 2:
            return GenTextureFromAsset("MikadoSticks_SolidLatin.png",TEXF_TRILINEAR|TEXF_CLAMP|TEXF_RGBA,1f);
        default:
            return GenTextureFromAsset("MikadoSticks_WoodEU.png",TEXF_TRILINEAR|TEXF_CLAMP|TEXF_RGBA,1f);
        }
	}

    /**
     * Order matters: textures and meshes, then the stick objects and the camera, and only then
     * TELL_RESTORESTATE, since loading a saved game fills sticklist and the camera.
     */
    void GameInit() {
        trace("---------------------------------");
        trace("game: init");
        trace("---------------------------------");

        iconsize=80;
		menufontsize=96;
		iconfontsize=52;
		flyscorefontsize=52;
		
		boardtexture=GenTextureFromAsset("webtreats_light_wood4.png",TEXF_TRILINEAR|TEXF_REPEAT|TEXF_RGBA,1f);

		sticktexture=GenStickTextureFromOptions();
		
		// The last argument scales the icon atlas so icons draw at iconsize (80/128).
		iconstexture=GenTextureFromAsset("MikadoIcons512.png",TEXF_NEAREST|TEXF_CLAMP|TEXF_RGBA,iconsize/128f);
		
        sglowtexture=GenTriangleGradientTexture(64,128,TEXF_NEAREST|TEXF_CLAMP|TEXF_RGBA);
		
		// stick meshes per level of detail and stick type, lod 0 has the most segments
		stickvaoe=new int[MAXSTICKLOD][];
		for(int lod=0;lod<MAXSTICKLOD;lod++) {
            stickvaoe[lod]=new int[MAXSTICKTYPE];
			int rsegs=(MAXSTICKLOD-lod)*4;
            for(int sticktype=1;sticktype<MAXSTICKTYPE;sticktype++) {
                stickvaoe[lod][sticktype]=GenStickVaoe(sticktype,stickextent,stickradius,sticktip,rsegs);
            }
		}

		sticklist=new Stick[MAXSTICKS];
		// Starts at 1, leaving sticklist[0] null because stick numbers are 1-based.
		for(int i=1;i<MAXSTICKS;i++) {
			sticklist[i]=new Stick();
		}
		
        InitCamera();
        trace("---------------------------------");
        trace("game: running");
        trace("---------------------------------");
		
		GameTell(TELL_RESTORESTATE,0,0,null);
    }
	
    /**
     * Writes the score table first, then the game state for resuming.
     */
    void GameExit() {
        trace("game: exit");
				
        // write scoretable
		
        SaveScoreTable();
		
        // write all dobs,camera for resume
		
        SaveGameState();
    }

    /**
     * Drawn first with depth testing off, so the ground never hides anything drawn after it.
     */
    void DrawGround() {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		SetColor(FULLWHITE);
        SetTexture(boardtexture);
		
		DrawArrays(GLES20.GL_TRIANGLE_STRIP,VERTEXTYPE_3LT,ground_strip_3LT);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
	
    void DrawSticks() {
		SetColor(FULLWHITE);
		SetTexture(sticktexture);
		
		for(int i=1;i<=stickcount;i++) {
			if (sticklist[i].isout||sticklist[i].isclipped) continue;
            // Sticks at full glow are skipped here because DrawGlows redraws them.
            if (sticklist[i].glowvalue>=1) continue; // fully glowing sticks are drawn by DrawGlows
            SetModelMatrix(sticklist[i].transform);
            DrawVao(stickvaoe[camera_sticklod][sticklist[i].type]);
		}
        SetColor(FULLWHITE);
        SetModelMatrix(identitymatrix);
    }

    /**
     * Stencil shadow volumes, depth-pass style. Front faces of each volume increment the stencil
     * and back faces decrement it, with color and depth writes off. Pixels left nonzero lie inside
     * a shadow and get a half-black full-screen fill. The sticks must already be in the depth
     * buffer so volume faces behind them do not count.
     */
    void DrawShadows() {
        SetTexture(whitetexture);

        SetModelMatrix(identitymatrix);
		
        GLES20.glDepthMask(false);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glEnable(GLES20.GL_STENCIL_TEST);
        GLES20.glColorMask(false,false,false,false);
        GLES20.glStencilFunc(GLES20.GL_ALWAYS,1,0xffffffff);
		
        GLES20.glFrontFace(GLES20.GL_CCW);
        GLES20.glStencilOp(GLES20.GL_KEEP,GLES20.GL_KEEP,GLES20.GL_INCR);
        int i;
        for(i=1;i<=stickcount;i++) {
            if (sticklist[i].isout||sticklist[i].isclipped) continue;
            DrawVao(sticklist[i].shadowvaoa);
        }
        GLES20.glFrontFace(GLES20.GL_CW);
        GLES20.glStencilOp(GLES20.GL_KEEP,GLES20.GL_KEEP,GLES20.GL_DECR);
        for(i=1;i<=stickcount;i++) {
            if (sticklist[i].isout||sticklist[i].isclipped) continue;
            DrawVao(sticklist[i].shadowvaoa);
        }
        GLES20.glFrontFace(GLES20.GL_CCW);
        GLES20.glColorMask(true,true,true,true);
        // From here only pixels whose stencil count is nonzero are drawn.
        GLES20.glStencilFunc(GLES20.GL_NOTEQUAL,0,0xffffffff);
        GLES20.glStencilOp(GLES20.GL_KEEP,GLES20.GL_KEEP,GLES20.GL_KEEP);
        GLES20.glDepthMask(true);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		
        // stencil have the areas we need to draw with half transparency

        UseScreenProjection();
        GLES20.glEnable(GLES20.GL_BLEND);
        FillRect(0,0,engine_viewport[2],engine_viewport[3],HALFBLACK);
        SetColor(FULLWHITE);
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        UsePerspectiveProjection();
    }
	
    /**
     * Redraws each glowing stick with extra alpha, then draws a glow strip of 8 vertices around
     * it. The strip runs from beyond one tip to beyond the other and faces the camera. Depth
     * writes are off for the strip so it never hides geometry.
     */
    void DrawGlows() {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        for(int i=1;i<=stickcount;i++) {
            if (sticklist[i].isout||sticklist[i].isclipped) continue;
            if (sticklist[i].glowvalue==0) continue;
            float transform[]=sticklist[i].transform;
            // Strength is the square root of glowvalue with a ±5% pulse: glowvalue 0.25 gives
            // about 0.5, so the strip reaches 0.08*0.5*2=0.08 past the tips.
            float strength=(float)Math.sqrt(sticklist[i].glowvalue);
            strength*=0.95f+Math.sin(NOW*4f)*0.05f;
            float add=stickradius*strength*2f;
            // Stick axis crossed with the camera's z axis gives a side vector across the stick on
            // screen.
            float two[]=new float[] {
                transform[5]*camera_transform[10]-camera_transform[9]*transform[6],
                transform[6]*camera_transform[8]-camera_transform[10]*transform[4],
                transform[4]*camera_transform[9]-camera_transform[8]*transform[5]
            };
            normalizevec3(two);
            float extentmin[]=sticklist[i].extentmin;
            float extentmax[]=sticklist[i].extentmax;
            float dirxadd[]=new float[] {transform[4]*add,transform[5]*add,transform[6]*add};
            float dirxtip[]=new float[] {transform[4]*sticktip,transform[5]*sticktip,transform[6]*sticktip};
            float twoxradiusxadd[]=new float[] {two[0]*(stickradius+add),two[1]*(stickradius+add),two[2]*(stickradius+add)};
			ByteBuffer vb=ByteBuffer.allocateDirect(8*vertextypesize[VERTEXTYPE_3T]).order(ByteOrder.nativeOrder());
			vb.putFloat(extentmin[0]-dirxadd[0]-twoxradiusxadd[0]);
			vb.putFloat(extentmin[1]-dirxadd[1]-twoxradiusxadd[1]);
			vb.putFloat(extentmin[2]-dirxadd[2]-twoxradiusxadd[2]);
			vb.putFloat(0).putFloat(0);
			vb.putFloat(extentmin[0]-dirxadd[0]+twoxradiusxadd[0]);
			vb.putFloat(extentmin[1]-dirxadd[1]+twoxradiusxadd[1]);
			vb.putFloat(extentmin[2]-dirxadd[2]+twoxradiusxadd[2]);
			vb.putFloat(0).putFloat(1);
			vb.putFloat(extentmin[0]+dirxtip[0]-twoxradiusxadd[0]);
			vb.putFloat(extentmin[1]+dirxtip[1]-twoxradiusxadd[1]);
			vb.putFloat(extentmin[2]+dirxtip[2]-twoxradiusxadd[2]);
			vb.putFloat(1).putFloat(0);
			vb.putFloat(extentmin[0]+dirxtip[0]+twoxradiusxadd[0]);
			vb.putFloat(extentmin[1]+dirxtip[1]+twoxradiusxadd[1]);
			vb.putFloat(extentmin[2]+dirxtip[2]+twoxradiusxadd[2]);
			vb.putFloat(1).putFloat(1);
			
			vb.putFloat(extentmax[0]-dirxtip[0]-twoxradiusxadd[0]);
			vb.putFloat(extentmax[1]-dirxtip[1]-twoxradiusxadd[1]);
			vb.putFloat(extentmax[2]-dirxtip[2]-twoxradiusxadd[2]);
			vb.putFloat(1).putFloat(0);
			vb.putFloat(extentmax[0]-dirxtip[0]+twoxradiusxadd[0]);
			vb.putFloat(extentmax[1]-dirxtip[1]+twoxradiusxadd[1]);
			vb.putFloat(extentmax[2]-dirxtip[2]+twoxradiusxadd[2]);
			vb.putFloat(1).putFloat(1);
			
			vb.putFloat(extentmax[0]+dirxadd[0]-twoxradiusxadd[0]);
			vb.putFloat(extentmax[1]+dirxadd[1]-twoxradiusxadd[1]);
			vb.putFloat(extentmax[2]+dirxadd[2]-twoxradiusxadd[2]);
			vb.putFloat(0).putFloat(0);
			vb.putFloat(extentmax[0]+dirxadd[0]+twoxradiusxadd[0]);
			vb.putFloat(extentmax[1]+dirxadd[1]+twoxradiusxadd[1]);
			vb.putFloat(extentmax[2]+dirxadd[2]+twoxradiusxadd[2]);
			vb.putFloat(0).putFloat(1);
			
			SetColor(1,1,1,1+strength);
			SetTexture(sticktexture);
			SetModelMatrix(sticklist[i].transform);
			DrawVao(stickvaoe[camera_sticklod][sticklist[i].type]);
			SetModelMatrix(identitymatrix);
			SetTexture(sglowtexture);
			GLES20.glDepthMask(false);
			DrawArrays(GLES20.GL_TRIANGLE_STRIP,VERTEXTYPE_3T,vb);
			GLES20.glDepthMask(true);
        }
        GLES20.glDepthFunc(GLES20.GL_LESS);
        GLES20.glDisable(GLES20.GL_BLEND);
        SetColor(FULLWHITE);
    }
	
    /**
     * Renders the perspective pass first (ground, sticks, shadows, glows), then the screen-space
     * dobs. In lite builds a changed banner height lays all dobs out again before the banner area
     * is filled.
     */
    void GameRender() {
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT|GLES20.GL_STENCIL_BUFFER_BIT);
        UsePerspectiveProjection();
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        DrawGround();
        DrawSticks();
        DrawShadows();
        DrawGlows();
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        UseScreenProjection();
        GLES20.glEnable(GLES20.GL_BLEND);
        DrawDobs();
        GLES20.glDisable(GLES20.GL_BLEND);

        if (Version.LITE) {
            // The context must be a MainActivity here and in the other casts in this class.
            int testbannerheight=((MainActivity)getContext())._getbannerheight();
            if (testbannerheight!=bannerheight) {
                trace("!!!bannerheightchange!!!");
                bannerheight=testbannerheight;
                Dob dob;
                for(Iterator<Dob> it=doblist.iterator();it.hasNext();) {
                    dob=it.next();
                    _update_dob_measures(dob);
                }
            }
            FillRect(0,0,engine_viewport[2],bannerheight,0xFF666666);
        }

    }

    /**
     * Clamps to 0, updates the time icon text, and fades it to red at 0 and to white otherwise.
     * The color is left alone while the icon itself is fading out.
     */
    void ChangeTimeLeft(float newtimeleft) {
        game_timeleft=(newtimeleft<0)?0:newtimeleft;
        SetDobString(TAG_ICON_TIME,String.format("%.2f",game_timeleft));
        Dob dob;

        // dont destroy the "OUT OF GAME" animation..

        for(Iterator<Dob> it=doblist.iterator();it.hasNext();) {
            dob=it.next();
            if (dob.tag==TAG_ICON_TIME&&(dob.flags&DOBF_REMOVE)!=0) return;
        }
        SetDobTargetColor(TAG_ICON_TIME,(game_timeleft>0)?FULLWHITE:0xFFFF0000);
    }

    /**
     * The clock runs only while the current player may pick and after their first pick. Since
     * ChangeTimeLeft clamps to 0, the equality test fires exactly once per run-out. Single and
     * loser games keep time at 0, so no clock runs.
     */
    void TickTime(float dt) {
        // stop the time while another view is shown
        if (((MainActivity)getContext()).showingresultview||
            ((MainActivity)getContext()).showingwebview||
            ((MainActivity)getContext()).showingsettings) return;

        if (game_timeleft>0&&game_pickplayer==game_currplayer&&game_pickcount>0) {
            ChangeTimeLeft(game_timeleft-dt);
            if (game_timeleft==0) {
                GameTell(TELL_TIMEOUT,0,0,null);
            }
        }
    }

	/**
	 * Per-frame update with frame time FTM: camera, then sticks, then one shared UpdateSticks when
	 * either changed, then dobs, time, and last the queued state changes.
	 */
	void GameTick() {
		boolean cameradidchange=TickCamera(FTM);
		boolean sticksdidchange=TickSticks(FTM);
        if (sticksdidchange||cameradidchange) UpdateSticks(cameradidchange);
		TickDobs(FTM);
        TickTime(FTM);
        TickGamestateChanges(FTM);
	}
	
	/**
	 * TOUCHSTATE_MOVE drives camera moves, and TOUCHSTATE_UNUSED on helpertouch means there is no
	 * second finger. A touch stays a tap candidate (DECIDE) until a second finger arrives or it
	 * moves more than TAPDISTLIMIT px on an axis; after that it drives the camera.
	 * A dob hit is preferred over a stick, so a tap reports at most one of them.
	 */
	void GameTouch() {
        // On touch-down the dob hit test runs first, and sticks are tested only when no dob is
        // hit. Every branch starts in DECIDE; the branches only differ in which pick they record.
        if (mastertouch.state==TOUCHSTATE_BEGIN) { // touch down
            touch_pickdob=null;
            touch_pickstick=0;
            if ((touch_pickdob=HitDob(mastertouch.currx,mastertouch.curry))!=null) {
                mastertouch.mode=TOUCHMODE_DECIDE;
            } else
            if ((touch_pickstick=HitStick(mastertouch.currx,mastertouch.curry))!=0) {
                mastertouch.mode=TOUCHMODE_DECIDE;
            } else {
                // nothing hit, still decide between tap and pan
                mastertouch.mode=TOUCHMODE_DECIDE;
            }
        }

		// default touch controls
		// single touch: pan
		// two touch: scale,rotate,pan
        if (mastertouch.mode==TOUCHMODE_DECIDE&&helpertouch.state!=0) {
            mastertouch.mode=TOUCHMODE_CAMERA;
        }

        // reset mode to camera when the press moves far enough
        if (mastertouch.mode==TOUCHMODE_DECIDE&&
            (Math.abs(mastertouch.currx-mastertouch.startx)>TAPDISTLIMIT||
             Math.abs(mastertouch.curry-mastertouch.starty)>TAPDISTLIMIT)) {
            mastertouch.mode=TOUCHMODE_CAMERA;
        }
        // A release that is still a tap reports the recorded pick; at most one of the two is set.
        if (mastertouch.state==TOUCHSTATE_END) { // touch up
            if (mastertouch.mode==TOUCHMODE_DECIDE) {
                if (touch_pickdob!=null) GameTell(TELL_TAPPEDDOB,0,0,touch_pickdob);
                if (mastertouch.mode==TOUCHMODE_DECIDE&&touch_pickstick!=0) GameTell(TELL_TAPPEDSTICK,touch_pickstick,0,null);
            }
            mastertouch.mode=TOUCHMODE_DONE;
        }
        if (mastertouch.state==TOUCHSTATE_CANCEL) { // touch aborted
            mastertouch.mode=TOUCHMODE_DONE;
        }


        // Clearing the picks once the touch pans or ends removes the stick glow (TickSticks) and
        // the menu highlight (DrawDobs).
        if (mastertouch.mode!=TOUCHMODE_DECIDE) {
            touch_pickdob=null;
            touch_pickstick=0;
        }
        // camera navigation by moving fingers
        if (mastertouch.mode==TOUCHMODE_CAMERA) {
            if (mastertouch.state==TOUCHSTATE_MOVE&&helpertouch.state==TOUCHSTATE_UNUSED) {
                cameraNavSingle(mastertouch);
            } else
            if (mastertouch.state==TOUCHSTATE_MOVE||helpertouch.state==TOUCHSTATE_MOVE) {
                cameraNavDouble(mastertouch,helpertouch);
            }
        } else {
            // After the main finger lifts, a still-moving second finger pans on its own.
            if (mastertouch.state==TOUCHSTATE_UNUSED&&helpertouch.state==TOUCHSTATE_MOVE) {
                // only the helper finger is left and moving
                cameraNavSingle(helpertouch);
            }
        }

	}

    /**
     * Runs the change at once only when nothing is pending and no wait is asked; otherwise it is
     * appended, so it fires after every change already queued. ReallyDoGamestateChange can call
     * this again, so immediate changes can nest.
     */
    void QueueGamestateChange(int newstate,float wait) {
        if (gamestatechangelist.size()==0&&wait<=0) {
            ReallyDoGamestateChange(newstate);
        } else {
            GAMESTATECHANGE gsc=new GAMESTATECHANGE();
            gsc.newstate=newstate;
            gsc.wait=wait;
            gamestatechangelist.add(gsc);
        }
    }
    void QueueGamestateChange(int newstate) { QueueGamestateChange(newstate,0); }
    /**
     * Only the head entry counts down, and several due entries can fire in one tick. A missed pick
     * queues NEXTPLAYER (1.5 s) then NEXTBOARD (0). NEXTPLAYER fires first and appends PICK behind
     * NEXTBOARD, so the order is NEXTPLAYER, NEXTBOARD, PICK.
     */
    void TickGamestateChanges(float dt) {
        GAMESTATECHANGE gsc;
        while(gamestatechangelist.size()!=0) {
            gsc=gamestatechangelist.get(0);
            gsc.wait-=dt;
            if (gsc.wait>0) break;
            // Removed before running, so changes queued by the handler see the list without it.
            gamestatechangelist.remove(gsc);
            ReallyDoGamestateChange(gsc.newstate);
        }
    }
    /**
     * Stores the new state, then performs its entry actions, which often queue the next state.
     */
    void ReallyDoGamestateChange(int newstate) {
        game_state=newstate;
		
        trace("GAMESTATE NOW "+game_state);
		
        switch(game_state) {
        case GAMESTATE_FINISHGAME:
            if (game_type==GAMETYPE_SINGLE) {
                // Single and arcade games offer name entry after 1 s when the score enters the
                // table, and go to the ad otherwise.
                if (InsertScore(game_score[1])) {
                    QueueGamestateChange(GAMESTATE_ENTERNAME,1);
                } else {
                    QueueGamestateChange(GAMESTATE_SHOWFULLSCREENAD,1);
                }
            }
            if (game_type==GAMETYPE_ARCADE) {
                if (InsertScore(game_score[1])) {
                    QueueGamestateChange(GAMESTATE_ENTERNAME,1);
                } else {
                    QueueGamestateChange(GAMESTATE_SHOWFULLSCREENAD,1);
                }
            }
            if (game_type==GAMETYPE_COMPETE) {
                QueueGamestateChange(GAMESTATE_SHOWRESULT,0.5f);
            }
            if (game_type==GAMETYPE_LOOSER) {
                QueueGamestateChange(GAMESTATE_SHOWFULLSCREENAD,1);
            }
            break;

        case GAMESTATE_SHOWFULLSCREENAD:
            trace("GAMESTATE_SHOWFULLSCREENAD");
            // The play-again menu is queued before the ad is posted to the UI thread.
            QueueGamestateChange(GAMESTATE_MENU_PLAYAGAIN);
			((Activity)getContext()).runOnUiThread(new Runnable() {
				public void run() {
					((MainActivity)getContext()).ShowFullscreenAd();
				}
			});
            break;

        case GAMESTATE_ENTERNAME:
			
			((Activity)getContext()).runOnUiThread(new Runnable() {
				public void run() {
					ShowEnterScoreDialog();
				}
			});
            break;

        case GAMESTATE_SHOWRESULT:
            trace("GAMESTATE_SHOWRESULT");
            ((MainActivity)getContext()).PushResultview();
            // Clears the in-game score and time icons; GameTell handles TELL_RESULTVIEWCLOSED.
            RemoveIconDobsBL();
            break;

        case GAMESTATE_MENU_GAMETYPE:
            RemoveIconDobsBL();
            RemoveInfoDobs();
            RemoveMenuDobs();

            // Items land at posy 1.5, 0.5, -0.5 and -1.5, centred around mid-height.
            float sy=2.5f;
			
            sy=sy-1;
            CreateDob(TAG_MENUITEM_SINGLE,DOBTYPE_MENUITEM,0,sy,FULLWHITE,"OptionGametype_Single",0,DOBF_VISIBLE|DOBF_BUTTON|DOBF_TRANSLATE);
            sy=sy-1;
            CreateDob(TAG_MENUITEM_ARCADE,DOBTYPE_MENUITEM,0,sy,FULLWHITE,"OptionGametype_Arcade",0,DOBF_VISIBLE|DOBF_BUTTON|DOBF_TRANSLATE);
            sy=sy-1;
            CreateDob(TAG_MENUITEM_COMPETE,DOBTYPE_MENUITEM,0,sy,FULLWHITE,"OptionGametype_Custom",0,DOBF_VISIBLE|DOBF_BUTTON|DOBF_TRANSLATE);
            sy=sy-1;
            CreateDob(TAG_MENUITEM_LOOSER,DOBTYPE_MENUITEM,0,sy,FULLWHITE,"OptionGametype_Loser",0,DOBF_VISIBLE|DOBF_BUTTON|DOBF_TRANSLATE);
			
            break;

        case GAMESTATE_MENU_PLAYAGAIN:
            RemoveMenuDobs();

            sy=2f;
            sy=sy-1;
            CreateDob(TAG_MENUITEM_PLAYAGAIN,DOBTYPE_MENUITEM,0,sy,FULLWHITE,"DialogtextPlayAgain",0,DOBF_VISIBLE|DOBF_BUTTON|DOBF_TRANSLATE);
            sy=sy-1;
            CreateDob(TAG_MENUITEM_SELECTGAME,DOBTYPE_MENUITEM,0,sy,FULLWHITE,"DialogtextSelectGame",0,DOBF_VISIBLE|DOBF_BUTTON|DOBF_TRANSLATE);
            break;

        case GAMESTATE_MENU_COMPETE_PLAYERCOUNT:
            RemoveMenuDobs();
			
            sy=2f;
			
            sy=sy-1;
            CreateDob(TAG_MENUITEM_2PLAYER,DOBTYPE_MENUITEM,0,sy,FULLWHITE,"OptionPlayercount_2",0,DOBF_VISIBLE|DOBF_BUTTON|DOBF_TRANSLATE);
            sy=sy-1;
            CreateDob(TAG_MENUITEM_3PLAYER,DOBTYPE_MENUITEM,0,sy,FULLWHITE,"OptionPlayercount_3",0,DOBF_VISIBLE|DOBF_BUTTON|DOBF_TRANSLATE);
            sy=sy-1;
            CreateDob(TAG_MENUITEM_4PLAYER,DOBTYPE_MENUITEM,0,sy,FULLWHITE,"OptionPlayercount_4",0,DOBF_VISIBLE|DOBF_BUTTON|DOBF_TRANSLATE);
            break;

        case GAMESTATE_STARTGAME:
            QueueGamestateChange(GAMESTATE_PICK);
            break;

        case GAMESTATE_PICK:
            if (game_type==GAMETYPE_LOOSER) {
                RemoveInfoDobs();
                CreateDob(TAG_NONE,DOBTYPE_INFOLINE,0,0,FULLWHITE,"NoticeDontPickMikado",0,DOBF_VISIBLE|DOBF_TRANSLATE);
            }
            // Picking opens for the current player; in compete mode after the last round this is
            // 0, so nobody can pick.
            game_pickplayer=game_currplayer;
            break;
		
        case GAMESTATE_NEXTBOARD:
            // Moves 1..128 layouts ahead and wraps, so the next board always differs from the
            // current one.
            game_stickstoreindex+=rrand(MAXSTOREINDEX/4)+1;
            game_stickstoreindex%=MAXSTOREINDEX;
			
            LoadSticksFromStore(game_stickstoreindex,game_numsticks);
			
            UpdateSticks(true);
			
            PlaySound(sfx_ready);
			
            QueueGamestateChange(GAMESTATE_PICK);
            break;
		
        case GAMESTATE_NEXTPLAYER:
			
            if (game_type==GAMETYPE_SINGLE) {
                QueueGamestateChange(GAMESTATE_FINISHGAME);
            }
            if (game_type==GAMETYPE_ARCADE) {
                QueueGamestateChange(GAMESTATE_FINISHGAME);
            }
            if (game_type==GAMETYPE_COMPETE) {
                
                // Players run 1..game_numplayer, and the round advances after the last player.
                // With 2 players and 3 rounds, moving on from player 2 in round 3 gives player 1,
                // round 4, which ends the game.
                game_currplayer++; // jump to next player


                if (game_currplayer>game_numplayer) { game_currplayer=1;game_currround++; }
                game_pickcount=0; // reset for new pick
                if (game_currround>game_numrounds) {
                    game_currplayer=0;
                    QueueGamestateChange(GAMESTATE_FINISHGAME);
                    break;
                }

                int i;
                for(i=1;i<=game_numplayer;i++) {
                    // The active player's score icon fades to full white, the others to half
                    // white.
                    SetDobTargetColor(TAG_ICON_SCORE0+i,i==game_currplayer?FULLWHITE:HALFWHITE);
                }
				
                ChangeTimeLeft(Settings.getCompeteTimelimit());

                int roundint=(game_numrounds<<16)|(game_currround<<8)|(game_currplayer<<0);
                CreateDob(TAG_NONE,DOBTYPE_EXTROUND,0,0,FULLWHITE,null,roundint,DOBF_VISIBLE|DOBF_TRANSLATE);

                QueueGamestateChange(GAMESTATE_PICK);
				
            }
            if (game_type==GAMETYPE_LOOSER) {
                CreateDob(TAG_NONE,DOBTYPE_INFOLINE,0,0,FULLWHITE,"TappertextNextPlayer",0,DOBF_VISIBLE|DOBF_TRANSLATE);
                // In loser mode the turn passes after a 1 s notice.
                QueueGamestateChange(GAMESTATE_PICK,1);
            }
			
            break;
					
        }
    }

    /**
     * Sets up a new game of the given type. It resets scores and counters, attaches the matching
     * score table and deals a new layout. Old menu, notice and score dobs are replaced with the
     * HUD for the type, and the STARTGAME state is queued, which moves on to PICK. Picking stays
     * closed (game_pickplayer 0) until PICK runs.
     */
    void StartGame(int type,int numplayer) {
        game_type=type;
		
        game_pickcount=0;

        // collect all Settings and put it to the gamestate

        game_numplayer=numplayer; // only compete game mode
        game_numsticks=Settings.getStickcount();
			
        // gamestate written
		
        game_currplayer=1; // the first player
        game_pickplayer=0; // noone is allowed to move the sticks at start
        game_timeleft=0;
        game_timebonus=0;
        for(int i=1;i<=MAXPLAYER;i++) { game_score[i]=0; }
		
        game_numrounds=Settings.getRoundcount();
        game_currround=1;
		
        LoadScoreTable(game_type,game_numsticks);
		
        // set initial sticks
        game_stickstoreindex+=rrand(MAXSTOREINDEX/4)+1;
        game_stickstoreindex%=MAXSTOREINDEX;
        LoadSticksFromStore(game_stickstoreindex,game_numsticks);
		
        UpdateSticks(true);

        // fade out the menuitems and information
		
        RemoveMenuDobs();
        RemoveInfoDobs();
        RemoveIconDobsBL();

        int posy=1;

        if (game_type==GAMETYPE_SINGLE) {
			CreateDob(TAG_ICON_SCORE1,DOBTYPE_EDGEICON,1,posy++,FULLWHITE,String.format("%d",game_score[1]),9,DOBF_VISIBLE|DOBF_BUTTON);
			CreateDob(TAG_NONE,DOBTYPE_INFOLINE,0,0,FULLWHITE,"NoticePickStickToStart",0,DOBF_VISIBLE|DOBF_TRANSLATE);
		}
		if (game_type==GAMETYPE_ARCADE) {
            // An arcade game with 31 sticks starts with 31 s; each later pick adds 0.5 s, capped
            // at 60.
            game_timeleft=game_numsticks*1f; // one second per stick
            game_timebonus=0.5f;
            CreateDob(TAG_ICON_TIME,DOBTYPE_EDGEICON,1,posy++,FULLWHITE,null,8,DOBF_VISIBLE);
			CreateDob(TAG_ICON_SCORE1,DOBTYPE_EDGEICON,1,posy++,FULLWHITE,String.format("%d",game_score[1]),9,DOBF_VISIBLE|DOBF_BUTTON);
			CreateDob(TAG_NONE,DOBTYPE_INFOLINE,0,0,FULLWHITE,"NoticePickStickToStart",0,DOBF_VISIBLE|DOBF_TRANSLATE);
		}
		if (game_type==GAMETYPE_COMPETE) {
            
            game_timeleft=Settings.getCompeteTimelimit();
            game_timebonus=Settings.getCompeteTimebonus();

            CreateDob(TAG_ICON_TIME,DOBTYPE_EDGEICON,1,posy++,FULLWHITE,null,8,DOBF_VISIBLE);

            for(int i=1;i<=game_numplayer;i++) {
                // Player icons stack upward from slot numplayer+1, so with 4 players player 1 is
                // in slot 5 and player 4 in slot 2, under the time icon in slot 1. Icon index
                // 4+i-1 picks each player's icon.
                CreateDob(TAG_ICON_SCORE0+i,DOBTYPE_EDGEICON,1,game_numplayer+2-i,i==1?FULLWHITE:HALFWHITE,String.format("%d",game_score[i]),4+i-1,DOBF_VISIBLE);
            }
			
            int roundint=(game_numrounds<<16)|(game_currround<<8)|(game_currplayer<<0);
            CreateDob(TAG_NONE,DOBTYPE_EXTROUND,0,0,FULLWHITE,null,roundint,DOBF_VISIBLE|DOBF_TRANSLATE);
        }
		if (game_type==GAMETYPE_LOOSER) {
			CreateDob(TAG_NONE,DOBTYPE_INFOLINE,0,0,FULLWHITE,"NoticeDontPickMikado",0,DOBF_VISIBLE|DOBF_TRANSLATE);
			}
        
		// Refreshes the time icon's text and color; for types without a time icon it only sets
		// game_timeleft.
		ChangeTimeLeft(game_timeleft);
		
        QueueGamestateChange(GAMESTATE_STARTGAME);
    }

	/**
	 * Posts a synthetic menu-key press and release to the activity on the UI thread, so the
	 * on-screen menu icon behaves like the hardware key.
	 */
	void FakeMenuKey() {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				KeyEvent kdown=new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MENU);
				((Activity)getContext()).dispatchKeyEvent(kdown);
				KeyEvent kup=new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_MENU);
				((Activity)getContext()).dispatchKeyEvent(kup);
			}
		});
	}
			
	boolean isfullscreen=false;
	
	void ToggleFullscreen() {
		// Flipped on the game thread; the posted runnable reads the field when it runs, not at
		// posting time.
		isfullscreen=!isfullscreen;
		((Activity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				trace("set fullscreen to "+isfullscreen);
				((MainActivity)getContext()).SetFullscreenMode(isfullscreen);
			}
		});
	}
	
	/**
	 * Central handler for game events. SYSTELL_BACKBUTTONPRESSED is escape: it closes the activity
	 * from the game type menu and returns to that menu from anywhere else. SYSTELL_SETTINGSCHANGED
	 * reports a changed setting, named by o.
	 */
	void GameTell(int what,int index,int extra,Object o) {
        switch(what) {
        // Back on the game type menu finishes the activity; anywhere else it returns to that menu.
        case SYSTELL_BACKBUTTONPRESSED: // escape
			if (game_state==GAMESTATE_MENU_GAMETYPE) {
				((Activity)getContext()).runOnUiThread(new Runnable() {
					public void run() {
						((Activity)getContext()).finish();
					}
				});
			} else {
				QueueGamestateChange(GAMESTATE_MENU_GAMETYPE);
			}
			break;
		case SYSTELL_SETTINGSCHANGED: // settings changed
			trace("SYSTELL_SETTINGSCHANGEDx: "+o);
			if ("OptionLang".equals(o)) {
				((Activity)getContext()).runOnUiThread(new Runnable() {
					public void run() {
						Translation.SetLanguage(getContext(),Settings.getLanguage());
					}
				});
			} else {
				if ("OptionStickStyle".equals(o)) {
					sticktexture=GenStickTextureFromOptions();
				} else {
					// Any other setting, such as stick count, returns to the game type menu and
					// resets the camera.
					QueueGamestateChange(GAMESTATE_MENU_GAMETYPE);
					InitCamera();
				}
			}
			break;
		case TELL_RESTORESTATE:
			LoadGameState();
			break;
        case TELL_TAPPEDDOB:
            PlaySystemSound(SoundEffectConstants.CLICK);
            // Dispatches on the tag of the tapped dob; tags without a case are ignored after the
            // click sound.
            switch(((Dob)o).tag) {
            case TAG_MENUITEM_SINGLE:
                StartGame(GAMETYPE_SINGLE,0);
                break;
            case TAG_MENUITEM_ARCADE:
                StartGame(GAMETYPE_ARCADE,0);
                break;
            case TAG_MENUITEM_COMPETE:
                QueueGamestateChange(GAMESTATE_MENU_COMPETE_PLAYERCOUNT);
                break;
            case TAG_MENUITEM_LOOSER:
                StartGame(GAMETYPE_LOOSER,0);
                break;
            case TAG_MENUITEM_2PLAYER:
                StartGame(GAMETYPE_COMPETE,2);
                break;
            case TAG_MENUITEM_3PLAYER:
                StartGame(GAMETYPE_COMPETE,3);
                break;
            case TAG_MENUITEM_4PLAYER:
                StartGame(GAMETYPE_COMPETE,4);
                break;
            case TAG_MENUITEM_PLAYAGAIN:
                // Replays with the last game type and player count.
                StartGame(game_type,game_numplayer);
                break;
            case TAG_MENUITEM_SELECTGAME:
                QueueGamestateChange(GAMESTATE_MENU_GAMETYPE);
                break;
            case TAG_ICON_MENU:
				FakeMenuKey();
                break;
            case TAG_ICON_SCORE1:
                ((MainActivity)getContext()).PushResultview();
                break;
            }
            break;
        case TELL_TAPPEDSTICK:
            trace("TAPPEDSTICK");

            // The first pick of a turn removes the start notice.
            if (game_pickcount==0) {
                RemoveInfoDobs();
            }
			
            game_pickcount++;

            // In loser mode a tap lifts the stick with everything on it and scores nothing. The
            // turn succeeds while the Mikado is still lying, and the game is lost once it has been
            // lifted.
            if (game_type==GAMETYPE_LOOSER) {
                _moveallup(index);
                if (_mikadolefttopick()) {
                    game_pickplayer=0; // nobody is allowed to pick anymore
                    PlaySound(sfx_success);
                    RemoveInfoDobs(); // also non-success pending info
                    QueueGamestateChange(GAMESTATE_NEXTPLAYER);
                } else {
                    game_pickplayer=0; // nobody is allowed to pick anymore
                    PlaySound(sfx_failure);
                    RemoveInfoDobs();
                    CreateDob(TAG_NONE,DOBTYPE_HEADLINE,0,0,0xFFFF0000,"YOU LOOSE",0,DOBF_VISIBLE);
                    QueueGamestateChange(GAMESTATE_FINISHGAME,1.5f);
                }
            } else
			
				if (_canmoveup(index)) {
					_moveoneup(index);
					
					CreateDob(TAG_NONE,DOBTYPE_FLYSCORE,mastertouch.startx,mastertouch.starty,FULLWHITE,String.format("+%d",getstickscorevalue(sticklist[index].type)),0,DOBF_VISIBLE);
								
					PlaySound(sfx_success);
					if (!_stickslefttopick()) QueueGamestateChange(GAMESTATE_NEXTBOARD,0.5f);
				} else {
					_moveallup(index);
					game_pickplayer=0; // player missed picking, nobody is allowed to pick anymore
					touch_pickstick=0;
					PlaySound(sfx_failure);
					CreateDob(TAG_NONE,DOBTYPE_HEADLINE,0,0,0xFFFF0000,"TappertextOuch",0,DOBF_VISIBLE|DOBF_TRANSLATE);
					QueueGamestateChange(GAMESTATE_NEXTPLAYER,game_type==GAMETYPE_COMPETE?1.5f:1f);
					// If the failed pick emptied the board, NEXTBOARD is queued behind NEXTPLAYER.
					if (!_stickslefttopick()) QueueGamestateChange(GAMESTATE_NEXTBOARD);
				}
			break;
			
        case TELL_TIMEOUT:
            // Ends the turn like a failed pick, but lifts no sticks.
            game_pickplayer=0; // time is up, nobody is allowed to pick anymore
            touch_pickstick=0;
            PlaySound(sfx_failure);
            CreateDob(TAG_NONE,DOBTYPE_HEADLINE,0,0,0xFFFF0000,"TappertextTimeout",0,DOBF_VISIBLE|DOBF_TRANSLATE);
            QueueGamestateChange(GAMESTATE_NEXTPLAYER,game_type==GAMETYPE_COMPETE?1.5f:1f);
            break;

        case TELL_RESULTVIEWCLOSED:
            trace("TELL_RESULTVIEWCLOSED");
            // Clearing the index keeps later renames from touching the saved row. An ad follows
            // after a saved score or a compete game; otherwise closing the result view changes
            // nothing.
            if (game_savescore_index!=-1) {
                game_savescore_index=-1;
                QueueGamestateChange(GAMESTATE_SHOWFULLSCREENAD);
            } else {
                if (game_type==GAMETYPE_COMPETE) { QueueGamestateChange(GAMESTATE_SHOWFULLSCREENAD); }
            }
            break;

        case TELL_DIDENTERNAME:
            trace("TELL_DIDENTERNAME");
            // The entered name replaces the empty name of the inserted row; the result view
            // follows.
            RenameScore((String)o);
            QueueGamestateChange(GAMESTATE_SHOWRESULT);
            break;
        }
	}
}
