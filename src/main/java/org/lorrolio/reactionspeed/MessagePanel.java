package org.lorrolio.reactionspeed;

import android.graphics.Bitmap;

/**
 * A panel that slides over the game screen: its picture, the step of its slide animation and its
 * position along the slide.
 */
public class MessagePanel
{
	public Bitmap bitmap;
	public int state;
	public int offset;
}
