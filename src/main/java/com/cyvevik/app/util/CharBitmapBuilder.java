/*
 * Renders a text into one bitmap per character for a CharBitmap. Callers set the font,
 * upper-casing and colour through chained setters. build then splits the trimmed text into lines
 * and derives a space/non-space code for each line. It picks one text size from the line count and
 * the longest line, and draws each character on its own transparent ARGB_8888 canvas.
 */
package com.cyvevik.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class CharBitmapBuilder {

	private final String orgText;
	private final Context mContext;
	private FontType fontType = FontType.NONE;
	private int fontColor;
	private boolean isUpperCase = false;
	
	public CharBitmapBuilder(Context context, String orgText){
		mContext = context;
		// Trimming here means leading and trailing whitespace and newlines never produce lines or
		// bitmaps; a null text throws NullPointerException here.
		this.orgText = orgText.trim();
		fontType = FontType.NONE;
		fontColor = Color.WHITE;
		isUpperCase = false;
	}
	
	/**
	 * Font and upper-casing are set together; FontType.NONE keeps the serif system typeface.
	 */
	public CharBitmapBuilder setFont(FontType type, boolean isUpper){
		fontType = type;
		isUpperCase = isUpper;
		return this;
	}
	
	public CharBitmapBuilder setTextColor(int color){
		fontColor = color;
		return this;
	}
	
	/**
	 * Each call renders new bitmaps, which the returned CharBitmap owns and frees through release.
	 * linesDetail is a clone, so rewriting it leaves lines intact. For example, "ab c" gives
	 * linesDetail "1131" and lineMax 4.
	 */
	public CharBitmap build(){
		CharBitmap cb = new CharBitmap();
		cb.original = orgText;
		cb.lines = orgText.split("\n");
		cb.linesDetail = cb.lines.clone();

		// Each non-space character becomes "1", each space "3"
		int lineMax = 0;
		for(int i = 0; i < cb.linesDetail.length; i++){
			String tmp = cb.linesDetail[i];
			// Non-spaces must be replaced first; replacing spaces first would turn the new 3s into
			// 1s.
			tmp = tmp.replaceAll("[^ ]","1");
			tmp = tmp.replaceAll(" ", "3");
			cb.linesDetail[i] = tmp;
			
			if(lineMax < tmp.length()){
				lineMax = tmp.length();
			}
		}
		
		prvCreateCharBitmap(cb, cb.linesDetail.length, lineMax);
				
		return cb;
	}
	
    /**
     * For example, "Hi\nyo" has 2 lines with a longest line of 2, so the size is 280. A single
     * line "Hello!" (6 characters) gets 140. Three or more lines always stay at 70.
     */
    private void prvCreateCharBitmap(CharBitmap cb, int lineCnt, int lineMax){
    	// Short texts are drawn with a larger text size
    	float defHeight = 70;
    	if(lineCnt < 3){
    		if(lineMax < 5) defHeight = 70 * 4;
    		else if(lineMax < 10) defHeight = 70 * 2;
    	}
    	
    	// split removed the newlines, so the array holds exactly one bitmap per remaining
    	// character, in line-then-column order; an empty line adds none.
    	int cnt = 0;
    	for(String s: cb.lines){
    		cnt += s.length();
    	}
    	cb.bmps = new Bitmap[cnt];
    	
    	int idx = 0;
    	for(String s: cb.lines){
    		for(int i = 0; i < s.length(); i++){
    			cb.bmps[idx++] = prvGetBitmap(s.substring(i, i + 1), defHeight);
    		}
    	}
    }
	
    /**
     * A new Paint is built for every character, and for a custom font the asset typeface is loaded
     * again each time.
     */
    private Bitmap prvGetBitmap(String orgStr, float defHeight){
    	
    	String srcStr;
    	if(isUpperCase) srcStr = orgStr.toUpperCase();
    	else srcStr = orgStr;
    	
    	Paint textPaint = new Paint();
    	textPaint.setColor(fontColor);
        textPaint.setTextSize(defHeight);
        textPaint.setAntiAlias(true);
       
        if(fontType == FontType.NONE){
            textPaint.setTypeface(Typeface.SERIF);
        }else{
	        Typeface tf = Typeface.createFromAsset(mContext.getAssets(), FontType.getFontPath(fontType));
	        if(tf != null)
	        	textPaint.setTypeface(tf);
	        else
	        	textPaint.setTypeface(Typeface.SERIF);
        }
        
        // Width is the character's advance and height spans the font's full top-to-bottom extent,
        // so all characters of one build share a height. The int casts truncate, and a width that
        // truncates to 0 makes createBitmap throw.
        float fCanvasWidth = textPaint.measureText(srcStr);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float fCanvasHeight = metrics.bottom - metrics.top;
        Bitmap bmp = Bitmap.createBitmap((int) fCanvasWidth, (int) fCanvasHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawARGB(0, 0, 0, 0);
        // metrics.top is negative, so drawing the baseline at -top puts the font's top edge at y
        // 0.
        canvas.drawText(srcStr, 0, -metrics.top, textPaint);
        return bmp;
    }

	public static enum FontType{
		NONE,
		HUSSAR,
		ALEO,
		BEBAS,
		CAVIAR,
		SNIGLET,
		JENNA;

		/**
		 * Returns the asset path of a custom font, or null for NONE; prvGetBitmap never looks up
		 * NONE.
		 */
		public static String getFontPath(FontType type){
			String result = null;
			switch(type){
			case HUSSAR:
				result = "fonts/HussarBold.otf";
				break;
			case ALEO:
				result = "fonts/Aleo-LightItalic.otf";
				break;
			case BEBAS:
				result = "fonts/BebasNeue Bold.otf";
				break;
			case CAVIAR:
				result = "fonts/CaviarDreams.ttf";
				break;
			case SNIGLET:
				result = "fonts/Sniglet-Regular.ttf";
				break;
			case JENNA:
				result = "fonts/JennaSue.ttf";
				break;
			default:
				break;
			};
			return result;
		}
		
	};
}
