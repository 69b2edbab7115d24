/*
 * Provides an OpenGL ES 2.0 game view base class: it drives the render loop and owns one shader
 * program, texture and vertex-buffer bookkeeping, cached text textures, touch tracking and sound,
 * while a subclass supplies the game through the abstract Game* hooks. Input and messages arrive
 * on the UI thread and are wrapped in Runnables. queueEvent hands them to the GL thread, where
 * they collect in lists that onDrawFrame drains each frame in the order touches, tells, GameTick,
 * GameRender. The draw helpers share state through the engine_current_* fields, which cache the
 * bound texture, buffer and color so redundant GL calls are skipped. Any code that binds GL
 * objects directly must keep those fields in step. onSurfaceCreated must run before any drawing
 * helper, because it builds the program, the uniform locations, the white texture and the text and
 * sound resources those helpers use.
 */
package com.taltator.mikado;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The class renders itself: it is both the GLSurfaceView and its Renderer. Every Game* hook except
 * GameExit is called from the render callbacks, so game code runs on the GL thread and may issue
 * GL calls directly.
 */
abstract class Engine extends GLSurfaceView implements GLSurfaceView.Renderer {

	/**
	 * Indices into three-float vector arrays.
	 */
	static final int VX = 0;
	static final int VY = 1;
	static final int VZ = 2;
	/**
	 * Named indices into 16-float matrices. transformvec3 reads M30..M32 (indices 12..14) as the
	 * translation, which matches the column-major layout used by android.opengl.Matrix.
	 */
	static final int M00 = 0;
	static final int M01 = 1;
	static final int M02 = 2;
	static final int M03 = 3;
	static final int M10 = 4;
	static final int M11 = 5;
	static final int M12 = 6;
	static final int M13 = 7;
	static final int M20 = 8;
	static final int M21 = 9;
	static final int M22 = 10;
	static final int M23 = 11;
	static final int M30 = 12;
	static final int M31 = 13;
	static final int M32 = 14;
	static final int M33 = 15;
	/**
	 * Packed ARGB colors as taken by SetColor and blendcolor. The HALF variants have alpha 0x80.
	 */
	static final int FULLBLACK = 0xff000000;
	static final int FULLWHITE = 0xffffffff;
	static final int HALFBLACK = 0x80000000;
	static final int HALFWHITE = 0x80ffffff;
	/**
	 * Already premultiplied white, uploaded by SetColor's FULLWHITE shortcut without conversion.
	 */
	static final float[] FULLWHITE4F = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
	static final float TAPTIMELIMIT = 0.250f; // seconds
	static final float TAPDISTLIMIT = 16.0f; // screen pixels
	static final float M_PI = (float) Math.PI;
	/**
	 * Attribute slots are bound to the shader's input names before linking, and
	 * SetVertexAttributesAndPointers enables them by these numbers.
	 */
	static final int ATTRIB_POSITION = 0;
	static final int ATTRIB_NORMAL = 1;
	static final int ATTRIB_TEXCOORD = 2;
	static final int NUM_UNIFORMS = 5;
	
	/**
	 * Positions in the uniforms array, which onSurfaceCreated fills with the locations looked up
	 * by name.
	 */
	static final int UNIFORM_MODELVIEWPROJECTION_MATRIX = 0;
	static final int UNIFORM_MODEL_MATRIX = 1;
	static final int UNIFORM_DIFFUSE_COLOR = 2;
	static final int UNIFORM_FOGSET = 3;
	static final int UNIFORM_TEXTURE = 4;

	/**
	 * SetTextureParametersFromFlags tests the filter bits in this order and applies only the first
	 * one set. BILINEAR and TRILINEAR select mipmapped minification filters, and only
	 * GenTextureFromAsset uploads a mip chain for them.
	 */
	static final int TEXF_NEAREST = 0x00000001;
	static final int TEXF_LINEAR = 0x00000002;
	static final int TEXF_BILINEAR = 0x00000004;
	static final int TEXF_TRILINEAR = 0x00000008;
	static final int TEXF_CLAMP = 0x00000010;
	static final int TEXF_REPEAT = 0x00000020;
	static final int TEXF_GA = 0x00000100;
	static final int TEXF_RGB = 0x00000080;
	static final int TEXF_RGBA = 0x00000040;
	static final int TEXF_A = 0x00000200;
	
	/**
	 * GenTextureFromAsset acts on the flip request and clears the bit before the flags are stored
	 * for the texture.
	 */
	static final int TEXF_GENERATE_FLIP = 0x40000000;
	static final int TEXF_GENERATE_UNPREMULTIPLY = 0x80000000;

	/**
	 * LEFT and BOTTOM are zero, so they are the defaults when no alignment bit is given.
	 * DrawString and CalcString test CENTER before RIGHT and MIDDLE before TOP, so if both bits of
	 * a pair are set, the first one wins.
	 */
	static final int FF_NONE = 0x00000000;
	static final int FF_LEFT = 0x00000000;
	static final int FF_CENTER = 0x00000001;
	static final int FF_RIGHT = 0x00000002;
	static final int FF_BOTTOM = 0x00000000;
	static final int FF_MIDDLE = 0x00000008;
	static final int FF_TOP = 0x00000004;
	
	/**
	 * Index into engine_typefaces and engine_textpaint. MAXFONT is the size of both arrays.
	 */
	static final int FONT_DEFAULT = 0;
	static final int FONT_BANGERS = 1;
	static final int MAXFONT = 2;
	/**
	 * Number of string textures kept by DrawString. Slots are reused least-recently-drawn first.
	 */
	static final int MAXTEXTCACHE = 8;

	static final int SYSTELL_BACKBUTTONPRESSED = -1;
	static final int SYSTELL_SETTINGSCHANGED = -2;

	/**
	 * Values of TOUCH.state. BEGIN, MOVE and END mark the slot changed by the current input.
	 * UNCHANGED marks other active slots, and UNUSED marks a free slot.
	 */
	static final int TOUCHSTATE_UNUSED = 0;
	static final int TOUCHSTATE_UNCHANGED = 1;
	static final int TOUCHSTATE_BEGIN = 2;
	static final int TOUCHSTATE_MOVE = 3;
	static final int TOUCHSTATE_END = 4;
	static final int TOUCHSTATE_CANCEL = 5;
	static final int TOUCHSTATE_SWAP = 6;

	/**
	 * These values equal the GL primitive modes GL_POINTS through GL_TRIANGLE_FAN, so they are
	 * passed straight to glDrawArrays and glDrawElements.
	 */
	static final int PRIMITIVETYPE_POINTS			= 0;
	static final int PRIMITIVETYPE_LINES			= 1;
	static final int PRIMITIVETYPE_LINE_LOOP		= 2;
	static final int PRIMITIVETYPE_LINE_STRIP		= 3;
	static final int PRIMITIVETYPE_TRIANGLES		= 4;
	static final int PRIMITIVETYPE_TRIANGLE_STRIP	= 5;
	static final int PRIMITIVETYPE_TRIANGLE_FAN		= 6;

	/**
	 * Byte sizes of a float (4) and a short (2), used for vertex strides and index counts.
	 */
	static final int sizeoffloat = Float.SIZE / 8;
	static final int sizeofshort = Short.SIZE / 8;

	static final int VERTEXTYPE_NONE = 0;
	static final int VERTEXTYPE_VEC2 = 1;
	static final int VERTEXTYPE_VEC3 = 2;
	static final int VERTEXTYPE_2T   = 3;
	static final int VERTEXTYPE_3T   = 4;
	static final int VERTEXTYPE_3LT  = 5;
	static final int NUM_VERTEXTYPE  = 6;
	/**
	 * Bytes per vertex, indexed by VERTEXTYPE. For example, VERTEXTYPE_3LT packs position, normal
	 * and texcoord as 3+3+2 floats, which is 32 bytes. Draw calls divide buffer capacity by this
	 * value to get the vertex count.
	 */
	static final int[] vertextypesize = new int[] { 0, 2*sizeoffloat, 3*sizeoffloat, 4*sizeoffloat, 5*sizeoffloat, 8*sizeoffloat };

	/**
	 * Column-major identity. SetModelMatrix copies it, so it is never written to.
	 */
	static final float[] identitymatrix = new float[] { 1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0, 0, 0, 1 };

	/**
	 * Text drawing state, created by InitEngineTextDrawing. The vertex buffer is shared by every
	 * DrawString call.
	 */
	TextCache[] engine_textcache;
	ByteBuffer engine_textcache_vb;
	Typeface[] engine_typefaces;
	Paint[] engine_textpaint;

	/**
	 * Timestamp of the previous frame in nanoseconds. onSurfaceChanged resets it so that the first
	 * frame's FTM is not measured from zero.
	 */
	long _lastnow = 0;

	int[] uniforms = new int[NUM_UNIFORMS];
	/**
	 * Cache of the current GL binding state, so that SetTexture, SetColor and DrawVao can skip
	 * repeated calls. A value of 0 means nothing known is bound.
	 */
	int engine_current_vao;
	int engine_current_vertextype;
	int engine_current_texture;
	boolean engine_current_color_is_fullwhite;

	/**
	 * The single linked shader program, and the 1x1 white texture created for untextured drawing.
	 */
	int program;
	int whitetexture;
	
	/**
	 * Frame counter incremented after each render. DrawString uses it to age cache slots.
	 */
	int FRM;
	
	/**
	 * Viewport as x, y, width, height in pixels. Element 3, the height, is also used to flip touch
	 * y so that it grows upward.
	 */
	float[] engine_viewport = new float[4];
	/**
	 * The screen and perspective pairs are the source matrices. The projection and view matrices
	 * hold the pair currently in use, and the modelview and modelviewprojection matrices are
	 * derived from them by SetModelMatrix.
	 */
	float[] engine_screen_projectionmatrix = new float[16];
	float[] engine_screen_viewmatrix = new float[16];
	float[] engine_perspective_projectionmatrix = new float[16];
	float[] engine_perspective_viewmatrix = new float[16];
	float[] engine_projectionmatrix = new float[16];
	float[] engine_viewmatrix = new float[16];
	float[] engine_modelmatrix = new float[16];
	float[] engine_modelviewmatrix = new float[16];
	float[] engine_modelviewprojectionmatrix = new float[16];
	/**
	 * FTM is the last frame's duration in seconds. NOW is the sum of all frame durations so far.
	 */
	float FTM;
	float NOW;
	
	/**
	 * Indexed by GL texture name and by VAO handle respectively. Both grow in steps of 16, and
	 * slot 0 stands for "none".
	 */
	TEXTURE[] engine_texturelist = new TEXTURE[0];
	VAO[] engine_vaolist = new VAO[0];
	
	/**
	 * The two tracked touch slots. A third simultaneous pointer is ignored.
	 */
	TOUCH mastertouch = new TOUCH();
	TOUCH helpertouch = new TOUCH();
	/**
	 * Filled only on the GL thread by the queued Runnables, and emptied at the start of each
	 * frame.
	 */
	LinkedList<TOUCHINPUT> engine_touchlist = new LinkedList<TOUCHINPUT>();
	ArrayList<TELLINFO> engine_telllist = new ArrayList<TELLINFO>();

	/**
	 * SoundPool sample ids returned by load and passed back to PlaySound.
	 */
	SoundPool soundpool;
	int sfx_success;
	int sfx_failure;
	int sfx_ready;

    /**
     * All constructors finish with init, which configures GL before the surface exists.
     */
    public Engine(Context context) {
        super(context);
        init();
    }

    public Engine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Engine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init();
	}

    /**
     * Writes to the log under the tag TRACE.
     */
    static void trace(String string) {
		Log.i("TRACE", string);
	}

	static String translate(String key) {
		return Translation.getString(key);
	}

	float DEGREE2RADIANS(float deg) {
		return M_PI * deg / 180.0f;
	}
	float RADIANS2DEGREE(float rad) {
		return 180.0f * rad / M_PI;
	}
	/**
	 * Returns an int from 0 to range-1. For example, rrand(6) gives 0..5, because the cast
	 * truncates a value below 6.
	 */
	int rrand(int range) {
		return (int)(Math.random() * range);
	}

	/**
	 * Gram-Schmidt orthonormalization of the upper-left 3x3 block, taking the vectors at indices
	 * (0,4,8), (1,5,9) and (2,6,10) in turn. Each vector first has its projections onto the
	 * earlier ones removed and is then scaled to unit length. Translation and the fourth row and
	 * column are left untouched.
	 */
	void orthonormalizeM(float[] mat)
	{
		float fInvLength;
		// normalize first row:
		fInvLength = (float)Math.sqrt(mat[0]*mat[0] + mat[4]*mat[4] + mat[8]*mat[8]);
		// A zero-length vector leaves the factor at 0, so that vector is set to all zeros instead
		// of dividing by zero.
		if (fInvLength != 0.0f)
			fInvLength = 1.0f / fInvLength;
		mat[0] *= fInvLength;
		mat[4] *= fInvLength;
		mat[8] *= fInvLength;

		// project second row onto first and normalize the result:
		float fDot0 = mat[0]*mat[1] + mat[4]*mat[5] + mat[8]*mat[9];
		// Subtracting dot times the unit first vector removes the second vector's component along
		// it, making the two orthogonal.
		mat[1] -= fDot0*mat[0];
		mat[5] -= fDot0*mat[4];
		mat[9] -= fDot0*mat[8];
		fInvLength = (float)Math.sqrt(mat[1]*mat[1] + mat[5]*mat[5] + mat[9]*mat[9]);
		if (fInvLength != 0.0f)
			fInvLength = 1.0f / fInvLength;
		mat[1] *= fInvLength;
		mat[5] *= fInvLength;
		mat[9] *= fInvLength;

		// project third row onto first and second, then normalize result:
		float fDot1 = mat[1]*mat[2] + mat[5]*mat[6] + mat[9]*mat[10];
		// The third vector must be made orthogonal to both earlier unit vectors before it is
		// normalized.
		fDot0 = mat[0]*mat[2] + mat[4]*mat[6] + mat[8]*mat[10];
		mat[2] -= fDot0*mat[0] + fDot1*mat[1];
		mat[6] -= fDot0*mat[4] + fDot1*mat[5];
		mat[10] -= fDot0*mat[8] + fDot1*mat[9];
		fInvLength = (float)Math.sqrt(mat[2]*mat[2] + mat[6]*mat[6] + mat[10]*mat[10]);
		if (fInvLength != 0.0f)
			fInvLength = 1.0f / fInvLength;
		mat[2] *= fInvLength;
		mat[6] *= fInvLength;
		mat[10] *= fInvLength;
	}
	
	/**
	 * Copies 16 floats, which means a whole matrix, from src at srcindex into tgt at tgtindex.
	 */
	void copyM(float[] tgt, int tgtindex, float[] src, int srcindex) {
		System.arraycopy(src, srcindex, tgt, tgtindex, 16);
	}

	float lengthvec3(float[] vec) {
		return (float)Math.sqrt(vec[0]*vec[0] + vec[1]*vec[1] + vec[2]*vec[2]);
	}
	
	/**
	 * A zero vector is left as it is rather than being divided by zero.
	 */
	void normalizevec3(float[] vec) {
		float length = (float)Math.sqrt(vec[0]*vec[0] + vec[1]*vec[1] + vec[2]*vec[2]);
		if (length != 0) {
			float mul = 1 / length;
			vec[0] *= mul;
			vec[1] *= mul;
			vec[2] *= mul;
		}
	}

	void multiplyvec3(float[] vec, float scalar) {
		vec[0] *= scalar;
		vec[1] *= scalar;
		vec[2] *= scalar;
	}

	void addvec3(float[] vec, float[] add) {
		vec[0] += add[0];
		vec[1] += add[1];
		vec[2] += add[2];
	}

	void subvec3(float[] vec, float[] sub) {
		vec[0] -= sub[0];
		vec[1] -= sub[1];
		vec[2] -= sub[2];
	}

	void subvec3(float[] out, float[] vec, float[] sub) {
		out[0] = vec[0] - sub[0];
		out[1] = vec[1] - sub[1];
		out[2] = vec[2] - sub[2];
	}

	/**
	 * Treats vec as a point with w = 1 and applies the column-major matrix in place, ignoring the
	 * projective row. For example, a pure translation with mat[12..14] = (1,2,3) moves (0,0,0) to
	 * (1,2,3). Temporaries keep every input component intact until all three results are known.
	 */
	void transformvec3(float[] vec, float[] mat) {
		float x = mat[M00]*vec[VX] + mat[M10]*vec[VY] + mat[M20]*vec[VZ] + mat[M30];
		float y = mat[M01]*vec[VX] + mat[M11]*vec[VY] + mat[M21]*vec[VZ] + mat[M31];
		float z = mat[M02]*vec[VX] + mat[M12]*vec[VY] + mat[M22]*vec[VZ] + mat[M32];
		vec[VX] = x;
		vec[VY] = y;
		vec[VZ] = z;
	}
	
	/**
	 * out must not be the same array as vec, because out[VX] is written before vec[VX] is read
	 * again for the y and z results.
	 */
	void transformvec3(float[] out, float[] vec, float[] mat) {
		out[VX] = mat[M00]*vec[VX] + mat[M10]*vec[VY] + mat[M20]*vec[VZ] + mat[M30];
		out[VY] = mat[M01]*vec[VX] + mat[M11]*vec[VY] + mat[M21]*vec[VZ] + mat[M31];
		out[VZ] = mat[M02]*vec[VX] + mat[M12]*vec[VY] + mat[M22]*vec[VZ] + mat[M32];
	}
	
	/**
	 * Finds the closest points between two 3D segments. The segments are S1(s) = S1P0 + s*u and
	 * S2(t) = S2P0 + t*v, with s and t clamped to [0,1]. Parameters are kept as numerator and
	 * denominator pairs so the division happens only once at the end. The method returns the
	 * squared gap and writes both closest points into the output arrays.
	 */
	float SegmentSegmentDistanceSquare(float[] S1P0, float[] S1P1, float[] S2P0, float[] S2P1,
			float[] outvec3_pon1, float[] outvec3_pon2)
	{
		// Worked example: S1 from (0,0,0) to (2,0,0) and S2 from (1,-1,1) to (1,1,1). This gives
		// a=4, b=0, c=4, d=-2, e=2 and D=16. Then sN=8 and tN=8, so sc=tc=0.5, the closest points
		// are (1,0,0) and (1,0,1), and the result is 1.
		float[] u = new float[]{ S1P1[0] - S1P0[0], S1P1[1] - S1P0[1], S1P1[2] - S1P0[2] };
		float[] v = new float[]{ S2P1[0] - S2P0[0], S2P1[1] - S2P0[1], S2P1[2] - S2P0[2] };
		float[] w = new float[]{ S1P0[0] - S2P0[0], S1P0[1] - S2P0[1], S1P0[2] - S2P0[2] };
		float    a = u[0] * u[0] + u[1] * u[1] + u[2] * u[2]; // always >= 0
		float    b = u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
		float    c = v[0] * v[0] + v[1] * v[1] + v[2] * v[2]; // always >= 0
		float    d = u[0] * w[0] + u[1] * w[1] + u[2] * w[2];
		float    e = v[0] * w[0] + v[1] * w[1] + v[2] * w[2];
		float    D = a * c - b * b;        // always >= 0
		float    sc, sN, sD = D;       // sc = sN / sD, default sD = D >= 0
		float    tc, tN, tD = D;       // tc = tN / tD, default tD = D >= 0
		// compute the line parameters of the two closest points
		if (D < 1e-17f) { // the lines are almost parallel
			// With parallel lines every s gives the same distance, so s is fixed at 0 and t is
			// chosen as the best value for S1P0.
			sN = 0.0f;        // force using point P0 on segment S1
			sD = 1.0f;        // to prevent possible division by 0.0 later
			tN = e;
			tD = c;
		}
		else {                // get the closest points on the infinite lines
			// These are the unclamped solutions on the infinite lines. If s falls outside [0,1],
			// it is pinned to that end and t is recomputed for the pinned point.
			sN = (b*e - c*d);
			tN = (a*e - b*d);
			if (sN < 0.0) {       // sc < 0 => the s=0 edge is visible
				sN = 0.0f;
				tN = e;
				tD = c;
			}
			else if (sN > sD) { // sc > 1 => the s=1 edge is visible
				sN = sD;
				tN = e + b;
				tD = c;
			}
		}

		// If t was pushed past an end, t is pinned there and s is recomputed for that end of S2,
		// then clamped to [0,1] by comparing -d (or -d+b) with a.
		if (tN < 0.0) {           // tc < 0 => the t=0 edge is visible
			tN = 0.0f;
			// recompute sc for this edge
			if (-d < 0.0)
				sN = 0.0f;
			else if (-d > a)
				sN = sD;
			else {
				sN = -d;
				sD = a;
			}
		}
		else if (tN > tD) {       // tc > 1 => the t=1 edge is visible
			tN = tD;
			// recompute sc for this edge
			if ((-d + b) < 0.0)
				sN = 0;
			else if ((-d + b) > a)
				sN = sD;
			else {
				sN = (-d + b);
				sD = a;
			}
		}
		// finally do the division to get _pon1 and _pon2
		sc = (Math.abs(sN) < 1e-17f ? 0.0f : sN / sD);
		tc = (Math.abs(tN) < 1e-17f ? 0.0f : tN / tD);
		// get the difference of the two closest points
		float    dP[] = new float[]{ w[0] + (sc * u[0]) - (tc * v[0]),  w[1] + (sc * u[1]) - (tc * v[1]),  w[2] + (sc * u[2]) - (tc * v[2])  };  // = S1(sc) - S2(tc)
		//
		outvec3_pon1[0] = S1P0[0] + u[0]*sc;
		outvec3_pon1[1] = S1P0[1] + u[1]*sc;
		outvec3_pon1[2] = S1P0[2] + u[2]*sc;
		outvec3_pon2[0] = S2P0[0] + v[0]*tc;
		outvec3_pon2[1] = S2P0[1] + v[1]*tc;
		outvec3_pon2[2] = S2P0[2] + v[2]*tc;
		//
		return dP[0] * dP[0] + dP[1] * dP[1] + dP[2] * dP[2]; // return the closest distance squared
	}
	float SegmentSegmentDistance(float[] S1P0, float[] S1P1, float[] S2P0, float[] S2P1,
			float[] outvec3_pon1, float[] outvec3_pon2)
	{
		// Same as the squared version, plus one square root. Prefer the squared form when only
		// comparing distances.
		return (float)Math.sqrt(SegmentSegmentDistanceSquare(S1P0, S1P1, S2P0, S2P1, outvec3_pon1, outvec3_pon2));
	}

	/**
	 * Blends two ARGB colors per channel in 1/256 steps, with blend clamped to 0..1 by the early
	 * returns. Example: black 0xff000000 to white with blend 0.5 gives tm = sm = 128, each color
	 * channel (255*128)/256 = 127, and alpha stays 255, so the result is 0xff7f7f7f.
	 */
	int blendcolor(int src, int tgt, float blend) {
    	if (src == tgt || blend <= 0) {
    		return src;
    	}
    	else if (blend >= 1) {
    		return tgt;
    	}
    	else {
        	final int srca = (src >>> 24) & 255;
        	final int srcr = (src >>> 16) & 255;
        	final int srcg = (src >>>  8) & 255;
        	final int srcb = (src >>>  0) & 255;
        	final int tgta = (tgt >>> 24) & 255;
        	final int tgtr = (tgt >>> 16) & 255;
        	final int tgtg = (tgt >>>  8) & 255;
        	final int tgtb = (tgt >>>  0) & 255;
        	final int power = 256;
        	// Any positive blend moves the result at least 1/256 toward tgt, even when blend*256
        	// truncates to 0.
        	int tm = (int)(blend*power); if (tm < 1) tm = 1;
        	int sm = power - tm;
    		final int dsta = (srca * sm + tgta * tm) / power;
    		final int dstr = (srcr * sm + tgtr * tm) / power;
    		final int dstg = (srcg * sm + tgtg * tm) / power;
    		final int dstb = (srcb * sm + tgtb * tm) / power;
    		return ((dsta << 24) | (dstr << 16) | (dstg << 8) | (dstb << 0));
    	}
	}

	/**
	 * Requests an ES 2.0 context with 8-bit RGBA, a 24-bit depth buffer and an 8-bit stencil
	 * buffer, then renders every frame without waiting for requestRender.
	 */
	protected void init() {
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 24, 8);
        
        setRenderer(this);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }
    /**
     * GameExit runs on the thread that calls onPause, after the render thread has been paused, not
     * inside the render loop.
     */
    @Override
    public void onPause() {
        super.onPause();
        trace("engine: onpause");
        GameExit();
    }
    @Override
    public void onResume() {
    	super.onResume();
    	trace("engine: onresume");
    }
    /**
     * Converts pointer events into TOUCHINPUT records and always consumes the event. Nothing here
     * touches game state: each record is queued to the GL thread and applied by ProcessTouches at
     * the next frame.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
    	switch(action) {
    	case MotionEvent.ACTION_DOWN:
    	case MotionEvent.ACTION_POINTER_DOWN:
    		{
	    		final int pointerindex = event.getActionIndex();
	    		final TOUCHINPUT ti = new TOUCHINPUT();
	    		ti.pointerid = event.getPointerId(pointerindex);
	    		ti.state = TOUCHSTATE_BEGIN;
	    		ti.currx = event.getX(pointerindex);
	    		// Screen y is flipped against the viewport height so that touches share the
	    		// bottom-up pixel space of the orthographic screen projection.
	    		ti.curry = engine_viewport[3] - event.getY(pointerindex);
    			queueEvent(ti);
    		}
    		break;
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_POINTER_UP:
    		{
	    		final int pointerindex = event.getActionIndex();
	    		final TOUCHINPUT ti = new TOUCHINPUT();
	    		ti.pointerid = event.getPointerId(pointerindex);
	    		ti.state = TOUCHSTATE_END;
	    		ti.currx = event.getX(pointerindex);
	    		ti.curry = engine_viewport[3] - event.getY(pointerindex);
    			queueEvent(ti);
    		}
    		break;
    	// A cancel is queued for the pointer at the action index. ProcessTouches handles it like a
    	// lift.
    	case MotionEvent.ACTION_CANCEL:
    		{
	    		final int pointerindex = event.getActionIndex();
	    		final TOUCHINPUT ti = new TOUCHINPUT();
	    		ti.pointerid = event.getPointerId(pointerindex);
	    		ti.state = TOUCHSTATE_CANCEL;
	    		ti.currx = event.getX(pointerindex);
	    		ti.curry = engine_viewport[3] - event.getY(pointerindex);
    			queueEvent(ti);
    		}
    		break;
    	// Move events batch every pointer, so one MOVE record is queued per active pointer.
    	// Untracked pointers are dropped later.
    	case MotionEvent.ACTION_MOVE:
        	for(int pointerindex = 0; pointerindex < event.getPointerCount(); pointerindex++) {
	    		final TOUCHINPUT ti = new TOUCHINPUT();
	    		ti.pointerid = event.getPointerId(pointerindex);
	    		ti.state = TOUCHSTATE_MOVE;
	    		ti.currx = event.getX(pointerindex);
	    		ti.curry = engine_viewport[3] - event.getY(pointerindex);
	    		queueEvent(ti);
        	}
    		break;
    	}
        return true;
    }
    
    /**
     * One raw pointer sample. run executes on the GL thread through queueEvent and only appends
     * the sample to engine_touchlist.
     */
    class TOUCHINPUT implements Runnable {
    	int pointerid; // pointer id
    	int state; // up/down etc.
    	float currx, curry; // current coordinates
		@Override
		public void run() {
			engine_touchlist.add(this);
		}
    }
    /**
     * Replays the queued samples in arrival order into the two TOUCH slots and calls GameTouch
     * once per sample that changed a slot. During that call, only the changed slot carries BEGIN,
     * MOVE or END. Frames without samples return at once, so GameTouch is not called on them.
     */
    void ProcessTouches() {
    	if (engine_touchlist.size() == 0) return;
		boolean calledgametouch = false;
		TOUCH touch;
		for(TOUCHINPUT ti : engine_touchlist) {
			// Before each sample, active slots are downgraded to UNCHANGED, so a BEGIN or MOVE
			// from an earlier sample is not reported again.
			if (mastertouch.state != TOUCHSTATE_UNUSED) mastertouch.state = TOUCHSTATE_UNCHANGED;
			if (helpertouch.state != TOUCHSTATE_UNUSED) helpertouch.state = TOUCHSTATE_UNCHANGED;
			
			switch(ti.state) {
			case TOUCHSTATE_MOVE:
				// A move is applied only to the slot already holding that pointer id. The previous
				// position and time shift into lastx, lasty and lasttime, so GameTouch can compute
				// per-sample deltas.
				if (mastertouch.state != TOUCHSTATE_UNUSED && mastertouch.pointerid == ti.pointerid) {
					touch = mastertouch;
				} else if (helpertouch.state != TOUCHSTATE_UNUSED && helpertouch.pointerid == ti.pointerid) {
					touch = helpertouch;
				} else {
					break;
				}
				touch.state = TOUCHSTATE_MOVE;
				touch.lasttime = touch.currtime;
				touch.currtime = NOW;
				touch.lastx = touch.currx;
				touch.currx = ti.currx;
				touch.lasty = touch.curry;
				touch.curry = ti.curry;
				
				GameTouch();
				calledgametouch = true;
				
				break;
			
			case TOUCHSTATE_BEGIN:
				// A new pointer takes the master slot if it is free, otherwise the helper slot.
				// When both are busy, the pointer is never tracked and its later moves and ends
				// are ignored.
				if (mastertouch.state == TOUCHSTATE_UNUSED) {
					touch = mastertouch;
				} else if (helpertouch.state == TOUCHSTATE_UNUSED) {
					touch = helpertouch;
				} else {
					break;
				}
				touch.state = TOUCHSTATE_BEGIN;
				
				touch.pointerid = ti.pointerid;
				touch.currtime = NOW;
				touch.lasttime = NOW;
				touch.starttime = NOW;
				touch.currx = ti.currx;
				touch.lastx = ti.currx;
				touch.startx = ti.currx;
				touch.curry = ti.curry;
				touch.lasty = ti.curry;
				touch.starty = ti.curry;

				GameTouch();
				calledgametouch = true;
				
				break;
			
			// A cancel is reported to the game as END, exactly like a normal lift.
			case TOUCHSTATE_CANCEL:
			case TOUCHSTATE_END:
				if (mastertouch.state != TOUCHSTATE_UNUSED && mastertouch.pointerid == ti.pointerid) {
					touch = mastertouch;
				} else if (helpertouch.state != TOUCHSTATE_UNUSED && helpertouch.pointerid == ti.pointerid) {
					touch = helpertouch;
				} else {
					break;
				}
				touch.state = TOUCHSTATE_END;
				touch.lasttime = touch.currtime;
				touch.currtime = NOW;
				touch.lastx = touch.currx;
				touch.currx = ti.currx;
				touch.lasty = touch.curry;
				touch.curry = ti.curry;
				
				GameTouch();
				calledgametouch = true;
				
				// The slot is freed only after GameTouch has seen the END state, so the game can
				// still read the final position.
				touch.state = TOUCHSTATE_UNUSED;
				
				break;
			}
		}

		// If samples arrived but none matched a slot, such as moves of a third finger, GameTouch
		// still runs once while any slot is active, with every active slot marked UNCHANGED.
		if (!calledgametouch) {
			if (mastertouch.state != TOUCHSTATE_UNUSED || helpertouch.state != TOUCHSTATE_UNUSED) {
				GameTouch();
			}
		}
		
		engine_touchlist.clear();
    }
    
    /**
     * Returns null on any failure. The whole asset is read into a buffer sized by available() and
     * decoded with the default charset.
     */
    protected String readshader(String filename) {
    	String s = null;
		try {
			InputStream stream = getContext().getAssets().open(filename);
            int size = stream.available();
            byte[] buffer = new byte[size];
            new DataInputStream(stream).readFully(buffer);
            stream.close();
            s = new String(buffer);
		} catch (Exception e) {
		}
    	return s;
    }

    /**
     * Each frame: measure FTM, apply queued touches and tells, advance the game, then render.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
    	long now = System.nanoTime();
		FTM = (float)(now - _lastnow) / 1000000000.0f;
    	_lastnow = now;
    	
		ProcessTouches();
		ProcessTells();
		GameTick();
		// NOW advances after GameTick. Touches and tells in this frame are therefore stamped with
		// the time before FTM is added, and GameTick also still sees the old NOW.
		NOW += FTM;
		
    	GameRender();
    	FRM++;
    }
    /**
     * Stores the viewport and rebuilds both projections for the new size. The perspective uses a
     * 42-degree field of view with near and far planes at 0.0625 and 128.
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
    	trace("engine: surface changed - width=" + width + " height=" + height);
        GLES20.glViewport(0, 0, width, height);
        engine_viewport[0] = 0;
        engine_viewport[1] = 0;
        engine_viewport[2] = width;
        engine_viewport[3] = height;
		final float ZNEAR = 0.0625f;
		final float ZFAR = 128.0f;
        float aspect = engine_viewport[2] / engine_viewport[3];
		final float FOV = 42.0f;
        Matrix.perspectiveM(engine_perspective_projectionmatrix, 0, FOV, aspect, ZNEAR, ZFAR);
        // The screen projection maps one unit to one pixel with the origin at the bottom-left, and
        // allows z from -128 to 128.
        Matrix.orthoM(engine_screen_projectionmatrix, 0, 0, engine_viewport[2], 0, engine_viewport[3], -128, 128);
    	GameSize();
    	// Restarting the clock here stops any time spent during a resize or recreation from
    	// arriving as one huge FTM.
    	_lastnow = System.nanoTime();
    }
	/**
	 * Runs whenever a new GL context is created. Every GL object (program, textures, buffers)
	 * belongs to that context and is rebuilt here, and the cached binding state is reset so that
	 * stale values do not suppress the first uploads.
	 */
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
    	trace("engine: surface created");

        String shadervsh = readshader("Shader.vsh");
        String shaderfsh = readshader("Shader.fsh");

        int vsh = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vsh, shadervsh);
        GLES20.glCompileShader(vsh);

        int fsh = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fsh, shaderfsh);
        GLES20.glCompileShader(fsh);

        program = GLES20.glCreateProgram();
        
        GLES20.glAttachShader(program, vsh);
        GLES20.glAttachShader(program, fsh);
        
        // Attribute locations must be bound before glLinkProgram, because binding only takes
        // effect at link time.
        GLES20.glBindAttribLocation(program, ATTRIB_POSITION, "position");
        GLES20.glBindAttribLocation(program, ATTRIB_NORMAL, "normal");
        GLES20.glBindAttribLocation(program, ATTRIB_TEXCOORD, "texcoord");
        
        GLES20.glLinkProgram(program);
        
        uniforms[ UNIFORM_MODELVIEWPROJECTION_MATRIX ] = GLES20.glGetUniformLocation(program, "modelviewprojectionmatrix");
        uniforms[ UNIFORM_MODEL_MATRIX ] = GLES20.glGetUniformLocation(program, "modelmatrix");
        uniforms[ UNIFORM_DIFFUSE_COLOR ] = GLES20.glGetUniformLocation(program, "diffusecolor");
        uniforms[ UNIFORM_FOGSET ] = GLES20.glGetUniformLocation(program, "fogset");
        uniforms[ UNIFORM_TEXTURE ] = GLES20.glGetUniformLocation(program, "texture");

        // A linked program keeps working after its shaders are detached and deleted, so the shader
        // objects are released straight away.
        GLES20.glDetachShader(program, vsh);
        GLES20.glDeleteShader(vsh);
        GLES20.glDetachShader(program, fsh);
        GLES20.glDeleteShader(fsh);

        GLES20.glUseProgram(program);
		
        Matrix.setIdentityM(engine_screen_viewmatrix, 0);
        Matrix.setIdentityM(engine_perspective_viewmatrix, 0);

        // The shader's texture sampler reads unit 0, and only unit 0 is ever activated, so
        // glBindTexture calls always target it.
        GLES20.glUniform1i(uniforms[UNIFORM_TEXTURE], 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        int[] white = new int[1];
        white[0] = FULLWHITE;
        // Every byte of FULLWHITE is 0xff, so the channel order of the int upload cannot change
        // the result.
        whitetexture = GenTexture(1, 1, TEXF_RGBA | TEXF_CLAMP | TEXF_NEAREST, white);
        
        GLES20.glColorMask(true, true, true, true);

        // Depth testing starts off, but the mask and comparison are set in advance so that a game
        // that enables GL_DEPTH_TEST gets the usual less-than test.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(true);
        GLES20.glDepthFunc(GLES20.GL_LESS);

        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glFrontFace(GLES20.GL_CCW);
        GLES20.glCullFace(GLES20.GL_BACK);

        GLES20.glDisable(GLES20.GL_BLEND);
        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the blend for premultiplied color, which matches
        // SetColor multiplying the RGB channels by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);
		
		// Clearing the flag forces SetColor(FULLWHITE) to upload, because the new program has no
		// color set yet.
		engine_current_color_is_fullwhite = false;
		SetColor(FULLWHITE);
		SetTexture(whitetexture);
		InitEngineTextDrawing();
		InitSoundUsage();
		
		GameInit();
	}

	abstract void GameRender();
	abstract void GameTick();
	abstract void GameInit();
	abstract void GameExit();
	abstract void GameSize();
	abstract void GameTouch();
	abstract void GameTell(int what, int a, int b, Object o);
    
	/**
	 * Projects a world point to window pixels using the current perspective matrices. Output x and
	 * y are measured from the viewport's bottom-left corner, and z is depth in 0..1. The
	 * projection's w is taken to be -z in eye space, which holds for a matrix from
	 * Matrix.perspectiveM.
	 */
	void EnginePerspectiveProjectFast(float[] outvec3, float[] world)
	{
		float[] modelview = engine_perspective_viewmatrix;
		float[] projection = engine_perspective_projectionmatrix;
		float[] temp = new float[8];
		
		temp[0] = modelview[0]*world[0] + modelview[4]*world[1] + modelview[8]*world[2] + modelview[12];
		temp[1] = modelview[1]*world[0] + modelview[5]*world[1] + modelview[9]*world[2] + modelview[13];
		temp[2] = modelview[2]*world[0] + modelview[6]*world[1] + modelview[10]*world[2] + modelview[14];
		temp[3] = modelview[3]*world[0] + modelview[7]*world[1] + modelview[11]*world[2] + modelview[15];

		temp[4] = projection[0]*temp[0] + projection[4]*temp[1] + projection[8]*temp[2] + projection[12]*temp[3];
		temp[5] = projection[1]*temp[0] + projection[5]*temp[1] + projection[9]*temp[2] + projection[13]*temp[3];
		temp[6] = projection[2]*temp[0] + projection[6]*temp[1] + projection[10]*temp[2] + projection[14]*temp[3];
		// A point with eye z of 0 keeps the factor at 0, so x, y and z collapse to zero and the
		// result is the viewport centre at depth 0.5.
		temp[7] = -temp[2];

		if (temp[7] != 0)
			temp[7] = 1 / temp[7];
		temp[4] *= temp[7];
		temp[5] *= temp[7];
		temp[6] *= temp[7];

		// Normalized device coordinates -1..1 map to pixels. For example, an x of 0 on an 800-wide
		// viewport gives pixel 400.
		outvec3[0] = (temp[4]*0.5f + 0.5f) * engine_viewport[2] + engine_viewport[0];
		outvec3[1] = (temp[5]*0.5f + 0.5f) * engine_viewport[3] + engine_viewport[1];
		outvec3[2] = (1.0f + temp[6]) * 0.5f;
	}
	
	/**
	 * Inverts the perspective mapping for a window point, where screenz 0 is the near plane and 1
	 * is the far plane. It returns false if GLU cannot invert the matrices, and in that case
	 * outvec3 is left unchanged.
	 */
	boolean EnginePerspectiveUnproject(float[] outvec3, float screenx, float screeny, float screenz)
	{
		final int[] intviewport = new int[] { (int)engine_viewport[0], (int)engine_viewport[1], (int)engine_viewport[2], (int)engine_viewport[3] };
		final float[] unp = new float[4];

		int success =
			GLU.gluUnProject(screenx, screeny, screenz, engine_perspective_viewmatrix, 0,
				engine_perspective_projectionmatrix, 0, intviewport, 0,
				unp, 0);

		if (success == 0) {
			return false;
		} else {
			// gluUnProject returns homogeneous coordinates, so they are divided by w to get the
			// world point.
			float mul = 1.0f / unp[3];
			outvec3[0] = unp[0] * mul;
			outvec3[1] = unp[1] * mul;
			outvec3[2] = unp[2] * mul;
			return true;
		}
	}
	
	/**
	 * Same as the method above, but uses the caller's view matrix instead of
	 * engine_perspective_viewmatrix. The projection and viewport are still the engine's.
	 */
	boolean EnginePerspectiveUnproject(float[] outvec3, float screenx, float screeny, float screenz, float[] viewmatrix)
	{
		final int[] intviewport = new int[] { (int)engine_viewport[0], (int)engine_viewport[1], (int)engine_viewport[2], (int)engine_viewport[3] };
		final float[] unp = new float[4];

		int success =
			GLU.gluUnProject(screenx, screeny, screenz, viewmatrix, 0,
				engine_perspective_projectionmatrix, 0, intviewport, 0,
				unp, 0);

		if (success == 0) {
			return false;
		} else {
			float mul = 1.0f / unp[3];
			outvec3[0] = unp[0] * mul;
			outvec3[1] = unp[1] * mul;
			outvec3[2] = unp[2] * mul;
			return true;
		}
	}
	
	/**
	 * Casts a ray from the near-plane point to the far-plane point under the screen position and
	 * returns where it crosses the plane z = 0.
	 */
	void screentoplanexy(float[] outvec3, float screenx, float screeny)
	{
		float[] n = new float[4];
		float[] f = new float[4];
		EnginePerspectiveUnproject(n,screenx,screeny,0);
		EnginePerspectiveUnproject(f,screenx,screeny,1);
	
		// t scales the reversed direction n-f. For example, n.z = 2 and f.z = -6 give t = -0.25,
		// so the result is n + 0.25*(f-n), whose z is exactly 0. Rays parallel to the plane (n.z
		// equal to f.z) divide by zero.
		float t = -n[2] / (n[2] - f[2]);
		
		outvec3[0] = n[0] + (n[0] - f[0]) * t;		
		outvec3[1] = n[1] + (n[1] - f[1]) * t;
		outvec3[2] = 0;
	}
	
	/**
	 * Same as the method above, using the caller's view matrix for both unprojections.
	 */
	void screentoplanexy(float[] outvec3, float screenx, float screeny, float[] viewmatrix)
	{
		float[] n = new float[4];
		float[] f = new float[4];
		EnginePerspectiveUnproject(n,screenx,screeny,0,viewmatrix);
		EnginePerspectiveUnproject(f,screenx,screeny,1,viewmatrix);
	
		float t = -n[2] / (n[2] - f[2]);
		
		outvec3[0] = n[0] + (n[0] - f[0]) * t;		
		outvec3[1] = n[1] + (n[1] - f[1]) * t;
		outvec3[2] = 0;
	}
	
	/**
	 * Switches drawing to pixel coordinates. Resetting the model matrix is what uploads the new
	 * modelviewprojection matrix, so this must be called before drawing in that space.
	 */
	void UseScreenProjection() {
        copyM(engine_projectionmatrix, 0, engine_screen_projectionmatrix, 0);
        copyM(engine_viewmatrix, 0, engine_screen_viewmatrix, 0);
        SetModelMatrix(identitymatrix);
	}
	
	/**
	 * Switches drawing to the 3D camera, using the stored perspective projection and view, with an
	 * identity model matrix.
	 */
	void UsePerspectiveProjection() {
        copyM(engine_projectionmatrix, 0, engine_perspective_projectionmatrix, 0);
        copyM(engine_viewmatrix, 0, engine_perspective_viewmatrix, 0);
        SetModelMatrix(identitymatrix);
	}
	
	/**
	 * Only stores the matrix. Drawing picks it up at the next UsePerspectiveProjection, but the
	 * project and unproject helpers use it immediately.
	 */
	void SetPerspectiveViewMatrix(float[] mat) {
		copyM(engine_perspective_viewmatrix, 0, mat, 0);
	}
	
	/**
	 * Computes modelviewprojection = projection * view * model from the current pair, and uploads
	 * both it and the model matrix to the shader.
	 */
	void SetModelMatrix(float[] mat) {
        copyM(engine_modelmatrix, 0, mat, 0);
    	Matrix.multiplyMM(engine_modelviewmatrix, 0, engine_viewmatrix, 0, engine_modelmatrix, 0);
    	Matrix.multiplyMM(engine_modelviewprojectionmatrix, 0, engine_projectionmatrix, 0, engine_modelviewmatrix, 0);
        GLES20.glUniformMatrix4fv( uniforms[ UNIFORM_MODELVIEWPROJECTION_MATRIX ], 1, false, engine_modelviewprojectionmatrix, 0);
        GLES20.glUniformMatrix4fv( uniforms[ UNIFORM_MODEL_MATRIX ], 1, false, engine_modelmatrix, 0);
	}
	
	/**
	 * Skips the bind when the texture is already current. This depends on every direct
	 * glBindTexture elsewhere also updating engine_current_texture.
	 */
	void SetTexture(int texture) {
		if (engine_current_texture != texture) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			engine_current_texture = texture;
		}
	}

	/**
	 * Converts an ARGB int to a premultiplied RGBA uniform. White is uploaded only when the
	 * previous color was not already white.
	 */
	void SetColor(int color) {
		if (color == FULLWHITE) {
			if (!engine_current_color_is_fullwhite) {
				GLES20.glUniform4fv(uniforms[UNIFORM_DIFFUSE_COLOR], 1, FULLWHITE4F, 0);
				engine_current_color_is_fullwhite = true;
			}
		} else {
			// Example: 0x80ff0000 gives a = 128/255 ≈ 0.502, so the uploaded color is about
			// (0.502, 0, 0, 0.502). The unsigned shift leaves alpha in 0..255 without a mask.
			float c[] = new float[] {
					((color >>> 16) & 0xff) / 255.0f,
					((color >>>  8) & 0xff) / 255.0f,
					((color >>>  0) & 0xff) / 255.0f,
					((color >>> 24)) / 255.0f
			};
			c[0] *= c[3];
			c[1] *= c[3];
			c[2] *= c[3];
			GLES20.glUniform4fv(uniforms[UNIFORM_DIFFUSE_COLOR], 1, c, 0);
			engine_current_color_is_fullwhite = false;
		}
	}
	/**
	 * Float channels 0..1, premultiplied by a. These always upload and clear the white flag.
	 */
	void SetColor(float r, float g, float b, float a) {
		GLES20.glUniform4f(uniforms[UNIFORM_DIFFUSE_COLOR], r * a, g * a, b * a, a);
		engine_current_color_is_fullwhite = false;
	}
	void SetColor(float[] color) {
		GLES20.glUniform4f(uniforms[UNIFORM_DIFFUSE_COLOR], color[0]*color[3], color[1]*color[3], color[2]*color[3], color[3]);
		engine_current_color_is_fullwhite = false;
	}
	/**
	 * Only fogstart and fogend are used, in the first two components of the uniform. The shader
	 * decides how they are applied.
	 */
	void SetFog(float fogstart, float fogend) {
		GLES20.glUniform4f(uniforms[UNIFORM_FOGSET], fogstart, fogend, 0, 0);
	}
	
	/**
	 * Applies filter and wrap modes to the texture currently bound on GL_TEXTURE_2D, so the caller
	 * must bind first. If no filter bit or no wrap bit is set, the GL defaults stay in place for
	 * that part.
	 */
	void SetTextureParametersFromFlags(int flags) {
        if ((flags & TEXF_NEAREST) != 0) {
        	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        }
        else if ((flags & TEXF_LINEAR) != 0) {
        	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        }
        else if ((flags & TEXF_BILINEAR) != 0) {
        	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
        	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        }
        else if ((flags & TEXF_TRILINEAR) != 0) {
        	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        }
        if ((flags & TEXF_CLAMP) != 0) {
        	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        }
        else if ((flags & TEXF_REPEAT) != 0) {
        	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        }
	}
	
	/**
	 * Size and flags of one GL texture, stored at the texture's name in engine_texturelist.
	 */
	class TEXTURE {
		float width, height;
		int flags;
	}
	/**
	 * Records size and flags for a texture name, growing the list as needed. Name 0 is ignored.
	 * The texture is marked as current because every caller has just bound it.
	 */
	void UpdateTextureInfo(int texture, int width, int height, int flags) {
		if (texture != 0) {
            if (texture >= engine_texturelist.length) {
            	int stepsize = 16;
            	// The list grows to the next multiple of 16 above the name. For example, name 5
            	// with an empty list gives length 16, and name 16 with length 16 gives 32.
            	int newlength = (texture + stepsize) / stepsize * stepsize;
            	TEXTURE[] newlist = new TEXTURE[newlength];
            	System.arraycopy(engine_texturelist, 0, newlist, 0, engine_texturelist.length);
            	for (int i=engine_texturelist.length; i < newlength; i++) newlist[i] = new TEXTURE();
            	engine_texturelist = newlist;
            }
            engine_texturelist[texture].flags = flags;
            engine_texturelist[texture].width = width;
            engine_texturelist[texture].height = height;
			engine_current_texture = texture;
		}
	}
	/**
	 * Deletes the GL texture and zeroes its entry. It always returns 0, so a caller can clear its
	 * handle in one assignment.
	 */
	int DeleteTexture(int texture) {
        if (texture != 0) {
        	int[] gltexture = new int[]{ texture };
        	GLES20.glDeleteTextures(1, gltexture, 0);
        	UpdateTextureInfo(texture, 0, 0, 0);
        }
        return 0;
	}
	/**
	 * Uploads width*height ints as one RGBA level and returns the new texture name, or 0 if GL
	 * gave none.
	 */
	int GenTexture(int width, int height, int flags, int[] imagedata) {
        int[] gltexture = new int[1];
        GLES20.glGenTextures(1, gltexture, 0);
        if (gltexture[0] != 0) {
        	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, gltexture[0]);
        	SetTextureParametersFromFlags(flags);
    		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(imagedata));
    		
    		int level = 0;
    		UpdateTextureInfo(gltexture[0], width, height, flags);
    		trace("texturelist["+gltexture[0]+"] now "+(int)engine_texturelist[gltexture[0]].width+"x"+(int)engine_texturelist[gltexture[0]].height+" from data (mip:"+level+")");
    		return gltexture[0];
        }
        else {
        	return 0;
        }
	}
	/**
	 * Loads an image asset, optionally scales and flips it vertically, and uploads it with a full
	 * mip chain when a mipmapped filter is requested. It returns the texture name, or 0 if the
	 * asset cannot be opened or GL gave no name.
	 */
	int GenTextureFromAsset(String filename, int flags, float scale) {
		Bitmap bitmap;
		try {
			InputStream stream = getContext().getAssets().open(filename);
			bitmap = BitmapFactory.decodeStream(stream);
	        stream.close();
        } catch (Exception e) {
        	trace("failed to open "+filename);
            return 0;
        }
        // Scaled sizes are truncated, so 100 pixels at scale 0.5 gives 50 and at 0.333 gives 33.
        if (scale != 1.0f) {
        	Bitmap temp = bitmap;
        	bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), true);
        	temp.recycle();
        }
        // The flip bit is removed before the flags reach SetTextureParametersFromFlags and
        // UpdateTextureInfo.
        if ((flags & TEXF_GENERATE_FLIP) != 0) {
        	flags &= ~TEXF_GENERATE_FLIP;
        	android.graphics.Matrix flip = new android.graphics.Matrix();
        	flip.postScale(1, -1);
        	Bitmap temp = bitmap;
        	bitmap = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), flip, true);
        	temp.recycle();
        }
        int[] gltexture = new int[1];
        GLES20.glGenTextures(1, gltexture, 0);
        if (gltexture[0] != 0) {
        	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, gltexture[0]);
        	SetTextureParametersFromFlags(flags);
    		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    		int width = bitmap.getWidth();
    		int height = bitmap.getHeight();
    		int level = 0;
    		// Each level halves both sides, never going below 1, until it reaches 1x1. For
    		// example, 256x64 yields levels 1 to 8: 128x32, 64x16, 32x8, 16x4, 8x2, 4x1, 2x1, 1x1.
    		if ((flags & (TEXF_BILINEAR | TEXF_TRILINEAR)) != 0) {
    	    	while(true) {
    	    		if (bitmap.getWidth() <= 1 && bitmap.getHeight() <= 1) {
    	    			break;
    	    		}
    	    		level++;
    	    		bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(bitmap.getWidth() >> 1, 1), Math.max(bitmap.getHeight() >> 1, 1), true);
    	    		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, level, bitmap, 0);
    	    	}
    		}
    		bitmap.recycle();
    		// The stored size is that of level 0 after scaling. DrawTexture and DrawIcon size
    		// their quads from it.
    		UpdateTextureInfo(gltexture[0], width, height, flags);
    		trace("texturelist["+gltexture[0]+"] now "+(int)engine_texturelist[gltexture[0]].width+"x"+(int)engine_texturelist[gltexture[0]].height+" from "+filename+" (mip:"+level+")");
    		return gltexture[0];
        }
        else {
        	return 0;
        }
	}
	/**
	 * Builds a gray texture whose value grows with the square of x and peaks at the middle row.
	 * For example, in a 4x4 texture, pixel (2,2) has xval 0.5 and yval 1, so its value is 63,
	 * while row 0 is all 0.
	 */
	int GenTriangleGradientTexture(int width, int height, int flags) {
		int[] rgba = new int[width * height];
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				float xval = (float)x / width; // 0 .. 1
				// yval is 1 at row height/2 and falls linearly to 0 at rows 0 and height.
				float yval = 1 - Math.abs(y - height / 2) / (float)(height / 2); // 0 .. 1
				int val = (int)(255 * xval * xval * yval * yval);
			    // The same byte is written to all four channels, so the pixel is a premultiplied
			    // gray-alpha value whatever the channel order.
			    rgba[y * width + x] = (val << 24) | (val << 16) | (val << 8) | (val << 0); 
			}
		}
		return GenTexture(width, height, flags, rgba);
	}
	
	/**
	 * GL buffer names and draw parameters for one mesh, stored at its handle in engine_vaolist. A
	 * nonzero vao field marks the slot as used.
	 */
	class VAO {
		int vao;
		int vbo; // vertex buffer object
		int ibo; // index buffer object
		int primitivetype;
		int vertextype;
		int vcount;
		int icount;
	}
	/**
	 * Points the enabled attributes at offsets within the currently bound GL_ARRAY_BUFFER, using
	 * the stride for the vertex type. Unused attributes are disabled, so stale pointers are never
	 * read. Unknown types change nothing except the recorded type.
	 */
	void SetVertexAttributesAndPointers(int type) {
		engine_current_vertextype = type;
		switch(type) {
		default:
			break;
		case VERTEXTYPE_VEC2:
			GLES20.glEnableVertexAttribArray(ATTRIB_POSITION);
			GLES20.glDisableVertexAttribArray(ATTRIB_NORMAL);
			GLES20.glDisableVertexAttribArray(ATTRIB_TEXCOORD);
			GLES20.glVertexAttribPointer(ATTRIB_POSITION, 2, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_VEC2], 0);
			break;
		case VERTEXTYPE_VEC3:
			GLES20.glEnableVertexAttribArray(ATTRIB_POSITION);
			GLES20.glDisableVertexAttribArray(ATTRIB_NORMAL);
			GLES20.glDisableVertexAttribArray(ATTRIB_TEXCOORD);
			GLES20.glVertexAttribPointer(ATTRIB_POSITION, 3, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_VEC3], 0);
			break;
		case VERTEXTYPE_2T:
			GLES20.glEnableVertexAttribArray(ATTRIB_POSITION);
			GLES20.glDisableVertexAttribArray(ATTRIB_NORMAL);
			GLES20.glEnableVertexAttribArray(ATTRIB_TEXCOORD);
			GLES20.glVertexAttribPointer(ATTRIB_POSITION, 2, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_2T], 0);
			GLES20.glVertexAttribPointer(ATTRIB_TEXCOORD, 2, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_2T], 2*sizeoffloat);
			break;
		case VERTEXTYPE_3T:
			GLES20.glEnableVertexAttribArray(ATTRIB_POSITION);
			GLES20.glDisableVertexAttribArray(ATTRIB_NORMAL);
			GLES20.glEnableVertexAttribArray(ATTRIB_TEXCOORD);
			GLES20.glVertexAttribPointer(ATTRIB_POSITION, 3, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_3T], 0);
			GLES20.glVertexAttribPointer(ATTRIB_TEXCOORD, 2, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_3T], 3*sizeoffloat);
			break;
		// The 32-byte layout is position at byte 0, normal at byte 12 and texcoord at byte 24.
		case VERTEXTYPE_3LT:
			GLES20.glEnableVertexAttribArray(ATTRIB_POSITION);
			GLES20.glEnableVertexAttribArray(ATTRIB_NORMAL);
			GLES20.glEnableVertexAttribArray(ATTRIB_TEXCOORD);
			GLES20.glVertexAttribPointer(ATTRIB_POSITION, 3, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_3LT], 0*sizeoffloat);
			GLES20.glVertexAttribPointer(ATTRIB_NORMAL, 3, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_3LT], 3*sizeoffloat);
			GLES20.glVertexAttribPointer(ATTRIB_TEXCOORD, 2, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_3LT], 6*sizeoffloat);
			break;
		}
	}
	/**
	 * Same as the method above, but for vertices in client memory: each attribute points into vb
	 * at its byte offset.
	 */
	void SetVertexAttributesAndPointers(int type, ByteBuffer vb) {
		engine_current_vertextype = VERTEXTYPE_NONE;
		// Client pointers are only used when no array buffer is bound, so any VAO binding is
		// dropped first and the cache is cleared to force the next DrawVao to rebind.
		if (engine_current_vao != 0) {
			engine_current_vao = 0;
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
		switch(type) {
		default:
			break;
		case VERTEXTYPE_VEC2:
			GLES20.glEnableVertexAttribArray(ATTRIB_POSITION);
			GLES20.glDisableVertexAttribArray(ATTRIB_NORMAL);
			GLES20.glDisableVertexAttribArray(ATTRIB_TEXCOORD);
			vb.position(0);
			GLES20.glVertexAttribPointer(ATTRIB_POSITION, 2, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_VEC2], vb);
			break;
		case VERTEXTYPE_VEC3:
			GLES20.glEnableVertexAttribArray(ATTRIB_POSITION);
			GLES20.glDisableVertexAttribArray(ATTRIB_NORMAL);
			GLES20.glDisableVertexAttribArray(ATTRIB_TEXCOORD);
			vb.position(0);
			GLES20.glVertexAttribPointer(ATTRIB_POSITION, 3, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_VEC3], vb);
			break;
		case VERTEXTYPE_2T:
			GLES20.glEnableVertexAttribArray(ATTRIB_POSITION);
			GLES20.glDisableVertexAttribArray(ATTRIB_NORMAL);
			GLES20.glEnableVertexAttribArray(ATTRIB_TEXCOORD);
			vb.position(0);
			GLES20.glVertexAttribPointer(ATTRIB_POSITION, 2, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_2T], vb);
			vb.position(2*sizeoffloat);
			GLES20.glVertexAttribPointer(ATTRIB_TEXCOORD, 2, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_2T], vb);
			break;
		case VERTEXTYPE_3T:
			GLES20.glEnableVertexAttribArray(ATTRIB_POSITION);
			GLES20.glDisableVertexAttribArray(ATTRIB_NORMAL);
			GLES20.glEnableVertexAttribArray(ATTRIB_TEXCOORD);
			vb.position(0);
			GLES20.glVertexAttribPointer(ATTRIB_POSITION, 3, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_3T], vb);
			vb.position(3*sizeoffloat);
			GLES20.glVertexAttribPointer(ATTRIB_TEXCOORD, 2, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_3T], vb);
			break;
		case VERTEXTYPE_3LT:
			GLES20.glEnableVertexAttribArray(ATTRIB_POSITION);
			GLES20.glEnableVertexAttribArray(ATTRIB_NORMAL);
			GLES20.glEnableVertexAttribArray(ATTRIB_TEXCOORD);
			vb.position(0*sizeoffloat);
			GLES20.glVertexAttribPointer(ATTRIB_POSITION, 3, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_3LT], vb);
			vb.position(3*sizeoffloat);
			GLES20.glVertexAttribPointer(ATTRIB_NORMAL, 3, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_3LT], vb);
			vb.position(6*sizeoffloat);
			GLES20.glVertexAttribPointer(ATTRIB_TEXCOORD, 2, GLES20.GL_FLOAT, false, vertextypesize[VERTEXTYPE_3LT], vb);
			break;
		}
	}
	/**
	 * The vertex count is the buffer capacity divided by the stride. For example, a 64-byte 2T
	 * buffer draws 4 vertices, so the buffer must hold whole vertices only.
	 */
	void DrawArrays(int primitivetype, int vertextype, ByteBuffer vb) {
		SetVertexAttributesAndPointers(vertextype, vb);
	    GLES20.glDrawArrays(primitivetype, 0, vb.capacity() / vertextypesize[vertextype]);
	}
	/**
	 * Indices are 16-bit, and their count is the index buffer capacity divided by 2.
	 */
	void DrawElements(int primitivetype, int vertextype, ByteBuffer vb, ByteBuffer ib) {
		SetVertexAttributesAndPointers(vertextype, vb);
		ib.position(0);
	    GLES20.glDrawElements(primitivetype, ib.capacity() / sizeofshort, GLES20.GL_UNSIGNED_SHORT, ib);
	}
	/**
	 * Draws a mesh created by GenVao. Buffers and attribute pointers are set only when the handle
	 * differs from the cached one. Handle 0 draws nothing.
	 */
	void DrawVao(int vao) {
		if (vao != 0) {
			if (engine_current_vao != vao) {
				engine_current_vao = vao;
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, engine_vaolist[vao].vbo);
				GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, engine_vaolist[vao].ibo);
				SetVertexAttributesAndPointers(engine_vaolist[vao].vertextype);
			}
			// Meshes without an index buffer draw vcount vertices in order. Otherwise icount
			// 16-bit indices are read from the bound element buffer at offset 0.
			if (engine_vaolist[vao].ibo == 0) {
		        GLES20.glDrawArrays(engine_vaolist[vao].primitivetype, 0, engine_vaolist[vao].vcount);
			} else {
		        GLES20.glDrawElements(engine_vaolist[vao].primitivetype, engine_vaolist[vao].icount, GLES20.GL_UNSIGNED_SHORT, 0);
			}
		}
	}
	/**
	 * Uploads vb and an optional ib into new static GL buffers and returns a handle that indexes
	 * engine_vaolist. The handle is not a GL vertex array object.
	 */
	int GenVao(int primitivetype, int vertextype, ByteBuffer vb, ByteBuffer ib) {
		// The search starts at 1 so that handle 0 can mean "none". It takes the first slot whose
		// vao field is 0.
		int vao = 1;
		while(vao < engine_vaolist.length && engine_vaolist[vao].vao != 0) vao++;
        if (vao >= engine_vaolist.length) {
        	int stepsize = 16;
        	// Example: with an empty list, the handle is 1 and the list grows to (1+16)/16*16 = 16
        	// slots.
        	int newlength = (vao + stepsize) / stepsize * stepsize;
        	VAO[] newlist = new VAO[newlength];
        	System.arraycopy(engine_vaolist, 0, newlist, 0, engine_vaolist.length);
        	for (int i=engine_vaolist.length; i < newlength; i++) newlist[i] = new VAO();
        	engine_vaolist = newlist;
        }
		int[] glid = new int[2];
		int vcount = vb.capacity() / vertextypesize[vertextype];
		int icount = (ib == null) ? 0 : ib.capacity() / sizeofshort;
		vb.position(0);
		GLES20.glGenBuffers(1, glid, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glid[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertextypesize[vertextype] * vcount, vb, GLES20.GL_STATIC_DRAW);
		if (ib != null) {
			ib.position(0);
			GLES20.glGenBuffers(1, glid, 1);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, glid[1]);
			GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, icount * sizeofshort, ib, GLES20.GL_STATIC_DRAW);
		} else {
			glid[1] = 0;
		}
		// Storing the slot's own index is what marks it used for the free-slot search.
		engine_vaolist[vao].vao = vao;
		engine_vaolist[vao].vbo = glid[0];
		engine_vaolist[vao].ibo = glid[1];
		engine_vaolist[vao].primitivetype = primitivetype;
		engine_vaolist[vao].vertextype = vertextype;
		engine_vaolist[vao].vcount = vcount;
		engine_vaolist[vao].icount = icount;
		// Creating buffers changed the bindings behind the cache's back, so the cache is cleared
		// and the buffers are unbound.
		engine_current_vao = 0;
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		return vao;
	}
	/**
	 * Replaces the contents of an existing mesh's buffers while keeping its vertex type and
	 * primitive. The counts are recomputed from the new buffer capacities, and the cache is reset
	 * so the next DrawVao rebinds.
	 */
	void UpdateVao(int vao, ByteBuffer vb, ByteBuffer ib) {
		if (vao != 0) {
			int vcount = vb.capacity() / vertextypesize[engine_vaolist[vao].vertextype];
			int icount = (ib == null) ? 0 : ib.capacity() / sizeofshort;
			vb.position(0);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, engine_vaolist[vao].vbo);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertextypesize[engine_vaolist[vao].vertextype] * vcount, vb, GLES20.GL_STATIC_DRAW);
			if (ib != null) {
				ib.position(0);
				GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, engine_vaolist[vao].ibo);
				GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, icount * sizeofshort, ib, GLES20.GL_STATIC_DRAW);
			}
			engine_vaolist[vao].vcount = vcount;
			engine_vaolist[vao].icount = icount;
			engine_current_vao = 0;
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
	}
	
	/**
	 * Builds a stick mesh lying along y from -extent to +extent: a cone of length tip at each end
	 * and a cylinder of the given radius between them, split into numrseg slices around the axis.
	 * type selects a horizontal band of the texture. The mesh is uploaded as an indexed VAO.
	 */
	int GenStickVaoe(int type, float extent, float radius, float tip, int numrseg)
	{
        // Six vertices per ring position, with numrseg+1 positions, and four triangles per slice.
        // For example, numrseg 8 gives 54 vertices and 96 indices. Indices are 16-bit.
        int vcount = (numrseg + 1) * 6;
        int icount = (numrseg*2 + numrseg + numrseg) * 3;
        ByteBuffer vb = ByteBuffer.allocateDirect(vertextypesize[VERTEXTYPE_3LT] * vcount).order(ByteOrder.nativeOrder());
        ByteBuffer ib = ByteBuffer.allocateDirect(icount * sizeofshort).order(ByteOrder.nativeOrder());
        
        // The texture v coordinate starts at typeadd and decreases by 0.15625 over a full turn.
        // For example, type 1 gives typeadd = 1 - (8+4*96)/512 = 0.234375, and each step up in
        // type raises it by 0.1875.
        float rmul = 0.15625f / numrseg;
        float typeadd = 8 / (float)512 + (4 - (type - 1)) * 96 / (float)512;
        float tipdiff = 0.0625f; // 16 hpx / 256 wpx
        typeadd = 1 - typeadd;
        rmul = -rmul;
        // The cone normal is perpendicular to the slant line from apex to rim. With radius 1 and
        // tip 1, omega is 45 degrees and both parts are about 0.707, which keeps the normal at
        // unit length.
        float omega = (float)Math.atan2(radius, tip);
        float nxz = (float)Math.cos(omega);
        float ny = (float)Math.sin(omega);

        
        // The ring runs to r == numrseg inclusive, repeating the position of r = 0 with a
        // different v so that the texture does not wrap across the seam. Each rim point appears
        // twice with a cone normal and a side normal, which gives a hard edge between the cone and
        // the shaft.
        for(int r=0; r <= numrseg; r++) {
            float a = r * 2 * M_PI / numrseg;
            float s = (float)Math.sin(a);
            float c = (float)Math.cos(a);
        
            //base
            vb.putFloat(0 * radius).putFloat( -extent ).putFloat( 0 * radius );
            vb.putFloat(s * nxz).putFloat(-ny).putFloat(c * nxz);
            vb.putFloat(0).putFloat(r * rmul + typeadd);
            
            //lower cone outer
            vb.putFloat(s * radius).putFloat( -extent + tip ).putFloat( c * radius );
            vb.putFloat(s * nxz).putFloat(-ny).putFloat(c * nxz);
            vb.putFloat(0 + tipdiff).putFloat(r * rmul + typeadd);
            
            //lower cone horizon
            vb.putFloat( s * radius ).putFloat( -extent + tip ).putFloat( c * radius );
            vb.putFloat(s).putFloat(0).putFloat(c);
            vb.putFloat(0 + tipdiff).putFloat(r * rmul + typeadd);
            
            //middle upper
            vb.putFloat( s * radius ).putFloat( extent - tip ).putFloat( c * radius );
            vb.putFloat(s).putFloat(0).putFloat(c);
            vb.putFloat(1 - tipdiff).putFloat(r * rmul + typeadd);
            
            //upper cone horizon
            vb.putFloat( s * radius ).putFloat( extent - tip ).putFloat( c * radius );
            vb.putFloat(s * nxz).putFloat(ny).putFloat(c * nxz);
            vb.putFloat(1 - tipdiff).putFloat(r * rmul + typeadd);
            
            //upper cone outer
            vb.putFloat( 0 * radius ).putFloat( extent ).putFloat( 0 * radius );
            vb.putFloat(s * nxz).putFloat(ny).putFloat(c * nxz);
            vb.putFloat(1).putFloat(r * rmul + typeadd);
        }
        // Per slice: one triangle for the lower cone (apex 0 to rim 1), two for the shaft
        // (vertices 2 and 3), and one for the upper cone (apex 5 to rim 4). The indices refer to
        // the vertex at that offset within ring r or r+1.
        for(int r=0; r<numrseg; r++) {
        	ib.putShort((short) ((r+0) * 6 + 0)).putShort((short) ((r+1) * 6 + 1)).putShort((short) ((r+0) * 6 + 1));
        	ib.putShort((short) ((r+0) * 6 + 2)).putShort((short) ((r+1) * 6 + 2)).putShort((short) ((r+0) * 6 + 3));
        	ib.putShort((short) ((r+1) * 6 + 2)).putShort((short) ((r+1) * 6 + 3)).putShort((short) ((r+0) * 6 + 3));
        	ib.putShort((short) ((r+0) * 6 + 5)).putShort((short) ((r+0) * 6 + 4)).putShort((short) ((r+1) * 6 + 4));
        }
        return GenVao(PRIMITIVETYPE_TRIANGLES, VERTEXTYPE_3LT, vb, ib);
	}
	/**
	 * Builds the same geometry as GenStickVaoe on every call and draws it from client memory
	 * without creating GL buffers. The two builders must be changed together.
	 */
	void DrawStick(int type, float extent, float radius, float tip, int numrseg, int texture) {
        int vcount = (numrseg + 1) * 6;
        int icount = (numrseg*2 + numrseg + numrseg) * 3;
        ByteBuffer vb = ByteBuffer.allocateDirect(vertextypesize[VERTEXTYPE_3LT] * vcount).order(ByteOrder.nativeOrder());
        ByteBuffer ib = ByteBuffer.allocateDirect(icount * sizeofshort).order(ByteOrder.nativeOrder());
        
        float rmul = 0.15625f / numrseg;
        float typeadd = 8 / (float)512 + (4 - (type - 1)) * 96 / (float)512;
        float tipdiff = 0.0625f;
        typeadd = 1 - typeadd;
        rmul = -rmul;
        float omega = (float)Math.atan2(radius, tip);
        float nxz = (float)Math.cos(omega);
        float ny = (float)Math.sin(omega);

        
        for(int r=0; r <= numrseg; r++) {
            float a = r * 2 * M_PI / numrseg;
            float s = (float)Math.sin(a);
            float c = (float)Math.cos(a);
        
            //base
            vb.putFloat(0 * radius).putFloat( -extent ).putFloat( 0 * radius );
            vb.putFloat(s * nxz).putFloat(-ny).putFloat(c * nxz);
            vb.putFloat(0).putFloat(r * rmul + typeadd);
            
            //lower cone outer
            vb.putFloat(s * radius).putFloat( -extent + tip ).putFloat( c * radius );
            vb.putFloat(s * nxz).putFloat(-ny).putFloat(c * nxz);
            vb.putFloat(0 + tipdiff).putFloat(r * rmul + typeadd);
            
            //lower cone horizon
            vb.putFloat( s * radius ).putFloat( -extent + tip ).putFloat( c * radius );
            vb.putFloat(s).putFloat(0).putFloat(c);
            vb.putFloat(0 + tipdiff).putFloat(r * rmul + typeadd);
            
            //middle upper
            vb.putFloat( s * radius ).putFloat( extent - tip ).putFloat( c * radius );
            vb.putFloat(s).putFloat(0).putFloat(c);
            vb.putFloat(1 - tipdiff).putFloat(r * rmul + typeadd);
            
            //upper cone horizon
            vb.putFloat( s * radius ).putFloat( extent - tip ).putFloat( c * radius );
            vb.putFloat(s * nxz).putFloat(ny).putFloat(c * nxz);
            vb.putFloat(1 - tipdiff).putFloat(r * rmul + typeadd);
            
            //upper cone outer
            vb.putFloat( 0 * radius ).putFloat( extent ).putFloat( 0 * radius );
            vb.putFloat(s * nxz).putFloat(ny).putFloat(c * nxz);
            vb.putFloat(1).putFloat(r * rmul + typeadd);
        }
        for(int r=0; r<numrseg; r++) {
        	ib.putShort((short) ((r+0) * 6 + 0)).putShort((short) ((r+1) * 6 + 1)).putShort((short) ((r+0) * 6 + 1));
        	ib.putShort((short) ((r+0) * 6 + 2)).putShort((short) ((r+1) * 6 + 2)).putShort((short) ((r+0) * 6 + 3));
        	ib.putShort((short) ((r+1) * 6 + 2)).putShort((short) ((r+1) * 6 + 3)).putShort((short) ((r+0) * 6 + 3));
        	ib.putShort((short) ((r+0) * 6 + 5)).putShort((short) ((r+0) * 6 + 4)).putShort((short) ((r+1) * 6 + 4));
        }

        // The color is forced to white so that the texture shows unchanged.
        SetColor(FULLWHITE);
        SetTexture(texture);
        DrawElements(PRIMITIVETYPE_TRIANGLES, VERTEXTYPE_3LT, vb, ib);
	}
	
	/**
	 * Draws the whole texture as a quad whose bottom-left corner is at (sx, sy), sized by the
	 * stored level-0 size times scale. For example, a 64x32 texture at scale 2 covers 128x64
	 * pixels.
	 */
	void DrawTexture(int texture, float sx, float sy, int color, float scale) {
		float dx = engine_texturelist[texture].width * scale;
		float dy = engine_texturelist[texture].height * scale;
		ByteBuffer vb = ByteBuffer.allocateDirect(vertextypesize[VERTEXTYPE_2T] * 4).order(ByteOrder.nativeOrder());
		vb.putFloat(sx       ).putFloat(sy       ).putFloat(0).putFloat(0);
		vb.putFloat(sx + dx  ).putFloat(sy       ).putFloat(1).putFloat(0);
		vb.putFloat(sx       ).putFloat(sy + dy  ).putFloat(0).putFloat(1);
		vb.putFloat(sx + dx  ).putFloat(sy + dy  ).putFloat(1).putFloat(1);
		SetColor(color);
		SetTexture(texture);
		DrawArrays(PRIMITIVETYPE_TRIANGLE_STRIP, VERTEXTYPE_2T, vb);
	}
	/**
	 * Treats the texture as a 4x4 grid of icons numbered row by row, and draws one cell centred on
	 * (cx, cy). For example, icon 6 is column 2, row 1 (tsx 0.5, tsy 0.25). In a 256-wide texture
	 * its quad is 64 pixels square, since dsize is 32.
	 */
	void DrawIcon(int texture, int icon, float cx, float cy, int color) {
		final float tsize = 0.25f; // 1/4
		final float dsize = (int)(engine_texturelist[texture].width * tsize * 0.5f);
		final float tsx = tsize * (icon % 4);
		final float tsy = tsize * (icon / 4);
		ByteBuffer vb = ByteBuffer.allocateDirect(vertextypesize[VERTEXTYPE_2T] * 4).order(ByteOrder.nativeOrder());
		// The lower screen edge takes tsy + tsize, because screen y grows upward while texture
		// rows start at t = 0.
		vb.putFloat(cx - dsize  ).putFloat(cy - dsize  ).putFloat(tsx).putFloat(tsy + tsize);
		vb.putFloat(cx + dsize  ).putFloat(cy - dsize  ).putFloat(tsx + tsize).putFloat(tsy + tsize);
		vb.putFloat(cx - dsize  ).putFloat(cy + dsize  ).putFloat(tsx).putFloat(tsy);
		vb.putFloat(cx + dsize  ).putFloat(cy + dsize  ).putFloat(tsx + tsize).putFloat(tsy);
		SetColor(color);
		SetTexture(texture);
		DrawArrays(PRIMITIVETYPE_TRIANGLE_STRIP, VERTEXTYPE_2T, vb);
	}
	
	/**
	 * Draws a solid quad in the current projection. Binding the 1x1 white texture replaces
	 * whatever texture was left bound.
	 */
	void FillRect(float sx, float sy, float width, float height, int color) {
		ByteBuffer vb = ByteBuffer.allocateDirect(vertextypesize[VERTEXTYPE_VEC2] * 4).order(ByteOrder.nativeOrder());
		vb.putFloat(sx    ).putFloat(sy     );
		vb.putFloat(sx + width).putFloat(sy     );
		vb.putFloat(sx    ).putFloat(sy + height);
		vb.putFloat(sx + width).putFloat(sy + height);
		SetColor(color);
		SetTexture(whitetexture);
		DrawArrays(PRIMITIVETYPE_TRIANGLE_STRIP, VERTEXTYPE_VEC2, vb);
	}

	/**
	 * One cached rendering of a string. It is matched on text, font, size and glow, and its
	 * texture is reused when the slot is overwritten.
	 */
	class TextCache {
		int texture;
		int font;
		int width, height;
		int lastframeused;
		float fontsize;
		float glowsize;
		int glowcolor;
		String string;
	}
	/**
	 * Sets up one white, anti-aliased, left-aligned Paint per font and the empty cache slots. The
	 * empty string lets the equals check in DrawString run on unused slots.
	 */
	void InitEngineTextDrawing() {
		engine_typefaces = new Typeface[MAXFONT];
		engine_typefaces[FONT_DEFAULT] = Typeface.SANS_SERIF;
		engine_typefaces[FONT_BANGERS] = Typeface.createFromAsset(getContext().getAssets(), "Bangers.ttf");
		engine_textpaint = new Paint[MAXFONT];
		for(int i=0; i<MAXFONT; i++) {
			engine_textpaint[i] = new Paint();
			engine_textpaint[i].setTypeface(engine_typefaces[i]);
			engine_textpaint[i].setAntiAlias(true);
			engine_textpaint[i].setARGB(255, 255, 255, 255);
			engine_textpaint[i].setTextAlign(Paint.Align.LEFT);
		}
		engine_textcache = new TextCache[MAXTEXTCACHE];
		for(int i=0; i<MAXTEXTCACHE; i++) {
			engine_textcache[i] = new TextCache();
			engine_textcache[i].string = "";
		}
		// One four-vertex buffer is rewritten by every DrawString call instead of being allocated
		// per call.
		engine_textcache_vb = ByteBuffer.allocateDirect(vertextypesize[VERTEXTYPE_2T] * 4).order(ByteOrder.nativeOrder());
	}
	/**
	 * Draws text by rendering it with Android's Canvas into a texture held in one of MAXTEXTCACHE
	 * slots, then drawing that texture as a quad whose texture is tinted by fontcolor. Repeated
	 * calls with the same text and style reuse the slot without rendering again.
	 */
	void DrawString(float x, float y, String string, int font, float fontsize, int fontcolor, float glowsize, int glowcolor, int flags) {
		float halfsafe = 4;
		
		// The search for the least recently used slot starts at an index that changes with the
		// frame. For example, FRM 3 starts at 21 % 8 = 5. A later slot replaces it only if its
		// lastframeused is strictly smaller, so ties among equally old slots rotate.
		int bestfree = (FRM * 7) % MAXTEXTCACHE;
		TextCache foundcache = null;
		for(int i=0; i<MAXTEXTCACHE; i++) {
			if (engine_textcache[i].lastframeused < engine_textcache[bestfree].lastframeused) {
				bestfree = i;
			}
			// Font size and glow are compared as exact floats, so a size that differs even
			// slightly renders into another slot. The glow color is part of the key, but fontcolor
			// is not, since it is applied as a tint.
			if ((engine_textcache[i].string == string || engine_textcache[i].string.equals(string)) && engine_textcache[i].font == font && engine_textcache[i].fontsize == fontsize && engine_textcache[i].glowsize == glowsize && engine_textcache[i].glowcolor == glowcolor) {
				foundcache = engine_textcache[i];
				// A hit binds directly, bypassing SetTexture. The cache is cleared after drawing
				// to make up for this.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, foundcache.texture);
				break;
			}
		}
	
		if (foundcache == null) {
			engine_textpaint[font].setTextSize(fontsize);
			engine_textpaint[font].setShadowLayer(glowsize, 0, 0, glowcolor);
	
			Rect bounds = new Rect();
			engine_textpaint[font].getTextBounds(string, 0, string.length(), bounds);
			// The bitmap width adds room for the glow and a safety margin of halfsafe on each
			// side. The texture height is the font size, with both sides rounded up to a multiple
			// of four; for example, width 61 becomes 64 and size 30 becomes 32.
			int width = bounds.right - bounds.left + (int)Math.ceil(2*glowsize + 2*halfsafe);
			int height = bounds.bottom - bounds.top + (int)Math.ceil(2*halfsafe + glowsize);
			height = (int)(fontsize);
			width = (width + 3) / 4 * 4;
			height = (height + 3) / 4 * 4;
	        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			bitmap.eraseColor(0);
			// The glyphs are shifted so that their left bound starts halfsafe + glowsize in. The
			// baseline sits one ascent down from the top, adjusted by the glow and the margin.
			canvas.drawText(string, -bounds.left + halfsafe + glowsize, -engine_textpaint[font].ascent() - halfsafe + glowsize, engine_textpaint[font]);
	        // Each slot creates its GL texture only once. Later misses re-upload the new bitmap
	        // into the same name.
	        if (engine_textcache[bestfree].texture == 0) {
	        	int[] texture = new int[1];
	        	GLES20.glGenTextures(1, texture, 0);
	        	engine_textcache[bestfree].texture = texture[0];
	        	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, engine_textcache[bestfree].texture);
	        	SetTextureParametersFromFlags(TEXF_NEAREST | TEXF_CLAMP);
			} else {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, engine_textcache[bestfree].texture);
			}
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	        bitmap.recycle();
	        engine_textcache[bestfree].string = string;
	        engine_textcache[bestfree].font = font;
	        engine_textcache[bestfree].fontsize = fontsize;
	        engine_textcache[bestfree].glowsize = glowsize;
	        engine_textcache[bestfree].glowcolor = glowcolor;
	        engine_textcache[bestfree].width = width;
	        engine_textcache[bestfree].height = height;
	        engine_textcache[bestfree].lastframeused = FRM;
	        foundcache = engine_textcache[bestfree];
		}
		// The quad's lower-left corner is moved back by the margin so that the text itself starts
		// near (x, y). The glow lifts the quad vertically by glowsize.
		float sx = x - halfsafe;
		float sy = y - halfsafe + glowsize;
		float dx = foundcache.width;
		float dy = foundcache.height;
		// Example: x 100 with a 64-pixel texture and FF_CENTER gives sx = 96 - (32 - 4) = 68, so
		// the quad spans 68..132 and is centred on 100.
		if ((flags & FF_CENTER) != 0) {
			sx -= 0.5f * dx - halfsafe;
		} else if ((flags & FF_RIGHT) != 0) {
			sx -= dx - 2 * halfsafe;
		}
		if ((flags & FF_MIDDLE) != 0) {
			sy -= 0.5f * dy - halfsafe;
		} else if ((flags & FF_TOP) != 0) {
			sy -= dy - 2 * halfsafe;
		}
		engine_textcache_vb.position(0);
		// t = 1 is placed at the bottom of the quad because the first bitmap row is uploaded at t
		// = 0 and screen y grows upward.
		engine_textcache_vb.putFloat(sx       ).putFloat(sy       ).putFloat(0).putFloat(1);
		engine_textcache_vb.putFloat(sx + dx  ).putFloat(sy       ).putFloat(1).putFloat(1);
		engine_textcache_vb.putFloat(sx       ).putFloat(sy + dy  ).putFloat(0).putFloat(0);
		engine_textcache_vb.putFloat(sx + dx  ).putFloat(sy + dy  ).putFloat(1).putFloat(0);
		SetColor(fontcolor);
		DrawArrays(PRIMITIVETYPE_TRIANGLE_STRIP, VERTEXTYPE_2T, engine_textcache_vb);
		// The text texture is unbound and the cached texture cleared so that the next SetTexture
		// binds for real.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		engine_current_texture = 0;
		foundcache.lastframeused = FRM;
	}
	/**
	 * Computes the screen rectangle DrawString would cover, using the same size and alignment
	 * steps without rendering anything. Any change to the layout in DrawString must be repeated
	 * here.
	 */
	void CalcString(Rect outrect, float x, float y, String string, int font, float fontsize, float glowsize, int flags) {
		float halfsafe = 4;

		engine_textpaint[font].setTextSize(fontsize);
		// Only the glow size affects measuring, so a fixed color is passed to the shared Paint.
		// DrawString sets its own values again on each cache miss.
		engine_textpaint[font].setShadowLayer(glowsize, 0, 0, FULLWHITE);

		Rect bounds = new Rect();
		engine_textpaint[font].getTextBounds(string, 0, string.length(), bounds);
		int width = bounds.right - bounds.left + (int)Math.ceil(2*glowsize + 2*halfsafe);
		int height = bounds.bottom - bounds.top + (int)Math.ceil(2*halfsafe + glowsize);
		height = (int)(fontsize);
		width = (width + 3) / 4 * 4;
		height = (height + 3) / 4 * 4;
        float sx = x - halfsafe;
		float sy = y - halfsafe + glowsize;
		float dx = width;
		float dy = height;
		if ((flags & FF_CENTER) != 0) {
			sx -= 0.5f * dx - halfsafe;
		} else if ((flags & FF_RIGHT) != 0) {
			sx -= dx - 2 * halfsafe;
		}
		if ((flags & FF_MIDDLE) != 0) {
			sy -= 0.5f * dy - halfsafe;
		} else if ((flags & FF_TOP) != 0) {
			sy -= dy - 2 * halfsafe;
		}
		// In this y-up space, top receives the smaller y value and bottom the larger one.
		outrect.left = (int)sx;
		outrect.top = (int)sy;
		outrect.right = (int)(sx + dx);
		outrect.bottom = (int)(sy + dy);
	}
	
	/**
	 * A message for GameTell. run executes on the GL thread through queueEvent and only appends
	 * the message to engine_telllist.
	 */
	class TELLINFO implements Runnable {
		int what, a, b;
		Object o;
		@Override
		public void run() {
			engine_telllist.add(this);
		}
	}
	
	/**
	 * Delivers queued messages to GameTell in the order they were queued, once per frame, before
	 * GameTick.
	 */
	void ProcessTells() {
    	if (engine_telllist.size() == 0) return;
    	for(TELLINFO ti : engine_telllist) {
    		GameTell(ti.what, ti.a, ti.b, ti.o);
    	}
    	engine_telllist.clear();
	}
	
	/**
	 * Callable from any thread. The message reaches GameTell on the GL thread during the next
	 * frame.
	 */
	void QueueTell(int what, int a, int b, Object o) {
		final TELLINFO ti = new TELLINFO();
		ti.what = what;
		ti.a = a;
		ti.b = b;
		ti.o = o;
		queueEvent(ti);
	}

	/**
	 * State of one tracked pointer, with current, previous and start positions in y-up pixels, and
	 * times taken from NOW. The engine never reads object, data or mode; they are for the game's
	 * own use.
	 */
	class TOUCH {
		int state;
		int pointerid;
		float currtime;
		float lasttime;
		float starttime;
		float currx; 
		float lastx;
		float startx;
		float curry; 
		float lasty;
		float starty;
		Object object;
		int data; // user defined
		int mode; // user defined
	}
    
	static final int sfx_sys_button = 1;
		
	/**
	 * Routes the volume keys to the music stream and loads the sound effects into a pool that
	 * allows up to 10 simultaneous streams. The view's context is cast to Activity, so the view
	 * must be created with an Activity context.
	 */
	void InitSoundUsage() {
		((Activity)getContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// This runs on every surface creation, so an earlier pool is released before it is
		// replaced.
		if (soundpool != null) soundpool.release();
		soundpool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		// A failed load stops the remaining loads, and their ids keep whatever values they held
		// before.
		try {
			sfx_success = soundpool.load(getContext().getAssets().openFd("SFX/Blop-Jane_Roe-79054334.mp3"), 1);
			sfx_failure = soundpool.load(getContext().getAssets().openFd("SFX/Air Plane Ding-SoundBible.com-496729130.mp3"), 1);
			sfx_ready = soundpool.load(getContext().getAssets().openFd("SFX/Elevator Ding-SoundBible.com-685385892.mp3"), 1);
		} catch (Exception e) {
			trace("failed to load some sounds");
		}
	}

	/**
	 * Plays a loaded sample at priority 1, with no loop and normal rate. The success sound is
	 * played at a quarter of full volume, and everything else at full volume on both channels.
	 */
	void PlaySound(int sfx) {
		float volume;
		if (sfx == sfx_success) {
			volume = 0.25f;
		} else if (sfx == sfx_failure) {
			volume = 1;
		} else if (sfx == sfx_ready) {
			volume = 1;
		} else {
			volume = 1;
		}
		soundpool.play(sfx, volume, volume, 1, 0, 1);
	}

	/**
	 * playSoundEffect is a View method, so the request is posted to the UI thread instead of
	 * running on the GL thread that calls this.
	 */
	void PlaySystemSound(final int soundEffect) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playSoundEffect(soundEffect);
            }
        });
	}
}
