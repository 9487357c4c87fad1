/*
 * Holds a text, its lines, a space/non-space code per line and one bitmap per character; release
 * recycles those bitmaps.
 */
package com.cyvevik.app.util;

import android.graphics.Bitmap;

public class CharBitmap {
	
	public String original;
	public String[] lines;
	public String[] linesDetail;

	public Bitmap[] bmps;
	
	public void release(){
		if(bmps != null && bmps.length > 0){
			for(Bitmap bmp: bmps){
				if(bmp != null && !bmp.isRecycled()){
					bmp.recycle();
				}
			}
		}
	}
}
