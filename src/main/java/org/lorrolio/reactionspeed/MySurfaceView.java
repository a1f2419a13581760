/*
 * Runs a ten-target reaction test on a SurfaceView. The touch callback records where and when a
 * finger went down. run() ticks about every 10 ms: it draws a frame through drawFrame when
 * needsRedraw is set, then steps four state machines in turn. The message panel and the top-10
 * panel slide in and out in step, the now panel lists the current series, and the game state
 * places a target, waits a random delay, shows it and times the hit. After ten hits the filtered
 * average joins results and topResults, which drawGraph plots along the bottom.
 */
package org.lorrolio.reactionspeed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Vector;

/**
 * Acts as its own touch listener, surface callback and loop body; run() only returns when its
 * sleep is interrupted.
 */
public class MySurfaceView extends SurfaceView implements View.OnTouchListener, SurfaceHolder.Callback, Runnable 
{
	/**
	 * Game state: -2 waits for the first touch after start-up, -1 begins a series, 0 places a
	 * target, 1 waits the random delay, 2 shows the target until hit, and 3 holds a finished
	 * series until the next touch.
	 */
	private int state = -2;
	/**
	 * Best filtered averages, fastest first; 0 marks an empty slot, which the insertion loop in
	 * run() treats as free.
	 */
	public int[] topResults = new int[10];
	/**
	 * Number of filled slots in topResults, capped at 10; the top panel prints only that many
	 * lines.
	 */
	public int topCount = 0;
	/**
	 * One filtered average per recorded series, in order; drawGraph plots them.
	 */
	public Vector<Integer> results = new java.util.Vector<Integer>();
    /**
     * Ticks to count down in states -2 and 3 before a touch can start a series; set back to 10
     * after each recorded series.
     */
    private int idleFrames = 10;
    /**
     * Holds the running sum of reaction times during a series, then the plain mean, then the mean
     * of the times kept by the deviation filter.
     */
    private float average;   
    private float reactionTime;
    
    /**
     * Hits so far in the series; after a series it is briefly the count of kept times, then
     * drawFrame sets it to 10 so the now panel lists them all.
     */
    private int resultCount;
        
    private SurfaceHolder holder;
    /**
     * Grass background drawn once per surface size; drawFrame recreates it when the canvas size
     * changes.
     */
    private Bitmap backBuffer;
    /**
     * 0 means no pending touch in states -2 and 3, so a touch exactly at x = 0 is ignored there.
     */
    private int touchX = 0;
    private int touchY;
    /**
     * Wall-clock time of the last ACTION_DOWN; compared with stateStartTime so touches made before
     * the target appeared do not count.
     */
    private long touchTime;
    /**
     * Start of the delay in state 1, then reset to the moment the target appears.
     */
    private long stateStartTime;
    private long delayMillis;
    
    private int halfWidth;
    private int halfHeight;
    /**
     * Text size and line spacing, one tenth of the panel bitmap width.
     */
    private int textUnit;
    
    private int targetX;
    private int targetY;
    private int targetRadius;
    /**
     * Extra half-size added to targetRadius for the square hit test and for the distance check
     * when placing a target.
     */
    private int targetMargin;
    
    private int panelHeight;
    private int graphWidth;    
	private int centerX;    
    private int baseY;    
    private int barWidth;
    private int barHeight;
    /**
     * Growth speeds of the graph's animated bar, carried between ticks while phase is 1.
     */
    private int barVelocityX;
    private int barVelocityY;
    private Paint paint = new Paint();
    private Paint graphPaint = new Paint();
    
    /**
     * Set by touches, surface changes and the state machines; run() clears it and draws one frame.
     */
    private boolean needsRedraw = false;
    private Context context;
    private Bitmap grassTexture;
    private Bitmap tileTexture;    
    private Vibrator vibrator;
    private SoundPool soundPool;
    private AudioManager audioManager;
    /**
     * Pool sample ids, indexed by the SOUND_ constants.
     */
    private int soundIds[];
    
    /**
     * Reaction times of the current series in ms, one slot per hit.
     */
    private float reactionTimes[] = new float[10];
    /**
     * Per hit, whether it passed the deviation filter; those that failed are listed in red once
     * the series ends.
     */
    private boolean withinDeviation[] = new boolean[10];
    
    //sounds
    private static int SOUND_DRIP = 0;
    private static int SOUND_TOMB = 1;
    private static int SOUND_STONE1 = 2;
    private static int SOUND_STONE2 = 3;
    private static int SOUND_METAL = 4;
    /**
     * Size of soundIds; the other SOUND_ constants index into it.
     */
    private static int SOUND_COUNT = 5;                
    
    //panels
    private MessagePanel topPanel = new MessagePanel();
    /**
     * Slides vertically; states 1 to 3 show the intro text and 5 to 7 the last result.
     */
    private MessagePanel messagePanel = new MessagePanel();
    /**
     * Slides in from the right with the times of the current series.
     */
    private ResultPanel  nowPanel = new ResultPanel();
    
    /**
     * Population standard deviation of the last ten times.
     */
    private float deviation;
    
    //Graph
    private int phase = 0;

    
    /**
     * Toggles read by run() before playing sounds or vibrating.
     */
    public boolean targetSoundEnabled = true;
    public boolean clickSoundEnabled = true;
    public boolean vibrateEnabled = true;
    
    /**
     * Loads all sounds and textures up front; the top and now panels get blank bitmaps of the
     * tile's size, which run() paints once the back buffer exists.
     */
    public MySurfaceView(Context context, AttributeSet atts)  {

        super(context, atts);        
        this.graphPaint.setStyle(Paint.Style.STROKE);        
        holder = getHolder();
        holder.addCallback(this);
        this.context = context;
        setOnTouchListener(this);
        vibrator =  (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        // At most four samples play at once on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        soundIds = new int[SOUND_COUNT];
        
        soundIds[SOUND_DRIP] = soundPool.load(context, R.raw.drip, 1);
        soundIds[SOUND_TOMB] = soundPool.load(context, R.raw.tomb, 1);
        soundIds[SOUND_STONE1] = soundPool.load(context, R.raw.stone1, 1);
        soundIds[SOUND_STONE2] = soundPool.load(context, R.raw.stone2, 1);
        soundIds[SOUND_METAL] = soundPool.load(context, R.raw.metal, 1);
        
        //load graphics
        grassTexture = BitmapFactory.decodeResource(context.getResources(), R.drawable.trava);
        tileTexture = BitmapFactory.decodeResource(context.getResources(), R.drawable.plita);
        
        this.topPanel.bitmap = Bitmap.createBitmap(this.tileTexture.getWidth(), this.tileTexture.getHeight(), this.tileTexture.getConfig());
        this.nowPanel.bitmap = Bitmap.createBitmap(this.tileTexture.getWidth(), this.tileTexture.getHeight(), this.tileTexture.getConfig());        
        this.messagePanel.bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.valun1);
        // The message panel starts parked; run() slides it in once the first frame has been drawn
        // and the game is still in state -2.
        this.messagePanel.state = 0;
        
        paint.setARGB(255, 255, 255, 255);                        
     
    }
    
    /**
     * Takes (maxVl - minVl) / breakCount, rounded up, and returns the smallest value of the series
     * 1, 2, 5, 10, 20, 25, 50, 100, 200, 250, 500, 1000 and so on that is not below it. For
     * example min 200, max 380, breakCount 5 gives 36 and returns 50. A range of 0 or less returns
     * 1; breakCount must not be 0.
     */
    private int computeAxisStep(int minVl, int maxVl, int breakCount)
    {
    	int axisStep = (maxVl - minVl) / breakCount;
    	
    	// Round the raw step up so breakCount steps cover the whole range.
    	if ((maxVl - minVl) % breakCount != 0)
    		axisStep++;
    	
    	int stepClass = 0;
    	
    	int axisStepContinous = 1;
    	
    	while (axisStepContinous < axisStep)
    	{
    		// Cases 0 and 1 give 2 and 5; from then on cases 2 to 5 repeat, multiplying by 2, 2,
    		// 1.25 and 2, so each decade gives 10, 20, 25, 50.
    		switch (stepClass)
    		{
    			case 0:
    				axisStepContinous = axisStepContinous * 2;
    				break;
    			case 1:
    				axisStepContinous = axisStepContinous * 2 + axisStepContinous / 2;
    				break;
    			case 2:
    				axisStepContinous = axisStepContinous * 2;
    				break;
    			case 3:
    				axisStepContinous = axisStepContinous * 2;
    				break;    				
    			case 4:
    				axisStepContinous = axisStepContinous + axisStepContinous / 4;
    				break;
    			case 5:
    				axisStepContinous = axisStepContinous * 2;
    				break;    				
    		}
    		stepClass++;
    		if (stepClass > 5)
    			stepClass = 2;
    	}
    	return axisStepContinous;    	
    }
    
       
    /**
     * Derives layout sizes from the new back buffer and paints it with grass, so it must run after
     * backBuffer is replaced and before anything uses halfWidth, halfHeight or textUnit.
     */
    private void initBackBuffer() {        
        Canvas canvas = new Canvas(backBuffer);
        halfWidth = canvas.getWidth() / 2;
        halfHeight = canvas.getHeight() / 2;
        textUnit = nowPanel.bitmap.getWidth() / 10;                                        
        paint.setTextSize(textUnit);
        // Target radius and hit margin are each one sixteenth of the screen height.
        targetRadius = halfHeight / 8;
        targetMargin = halfHeight / 8;
        paint.setARGB(255, 255, 255, 255);
        
        //fill background
        for (int y = -(grassTexture.getHeight() / 2); y < halfHeight * 2; y += (grassTexture.getHeight() / 2))
        	for (int x = -(grassTexture.getWidth() / 2); x < halfWidth * 2; x += (grassTexture.getWidth() / 2))
        	{
        		// Tiles start half a texture before the edge and step by half a texture, each
        		// shifted at random by up to half a texture, so the edges are covered and the
        		// pattern looks uneven.
        		canvas.drawBitmap(grassTexture, x + (float)Math.random() * grassTexture.getWidth() / 2.0f, y + (float)Math.random() * grassTexture.getHeight() / 2.0f,  paint);
        	}
        canvas.translate( canvas.getWidth(), 0 );
	    canvas.rotate( 90 );
    }
    
    
    /**
     * Draws the history panel at the bottom: a bar that grows with a springy animation while phase
     * is 1, a grid whose axes are rounded by computeAxisStep, and a red line through results.
     * Phase 3 hides it; run() keeps redrawing while phase is below 2.
     */
    private void drawGraph(Canvas c)
    {
    	if (this.phase == 3)
    		return;
    	
    	// Layout is recomputed on each call, so it follows a surface size change; the panel is one
    	// eighth of the screen high and seven eighths wide, centred near the bottom.
    	this.panelHeight = this.halfHeight / 4;
    	this.graphWidth = this.halfWidth * 2 - this.halfWidth / 4;
    	this.centerX = this.halfWidth;
    	this.baseY = this.halfHeight * 2 - panelHeight / 2 - panelHeight / 8;
		    	
    	switch (this.phase)
    	{
    		// Phase 0 starts the bar at a quarter of its final width and height.
    		case 0:
    			this.barWidth = this.graphWidth / 4;
    			this.barHeight = this.panelHeight / 4;
    			this.phase = 1;
    			break;    	    		
    		case 1:    		    		
    			// Each tick, velocity gains a third of the remaining gap and the size moves by
    			// velocity plus that third, so the bar overshoots and swings back. With zero
    			// velocity, graphWidth 1000 and barWidth 250: deltaX 250, velocity 250, width 750.
    			int deltaX = ((this.graphWidth - this.barWidth) / 3); 
    			int deltaY = ((this.panelHeight - this.barHeight) / 3);
    			this.barVelocityX += deltaX; 
    			this.barVelocityY += deltaY;
    			this.barWidth += (this.barVelocityX + deltaX);
    			this.barHeight += (this.barVelocityY + deltaY);    			    			
    			// Settles once both velocities and both remaining gaps are under 2 px.
    			if (Math.abs(this.barVelocityX) < 2 && Math.abs(this.barVelocityY) < 2 && Math.abs(deltaX) < 2 && Math.abs(deltaY) < 2)
    			{
    				this.phase = 2;
    			}
    			break;		    			
    	}
        
        paint.setARGB(255, 225, 198, 153);
        
        if (this.results.size() > 0)
        	c.drawRect(centerX - this.barWidth / 2, this.baseY - this.barHeight / 2, (centerX  + this.barWidth / 2), this.baseY + this.barHeight / 2, paint);        
        
        // Borders around the plot come from graphPaint's text size, leaving room for the axis
        // labels.
        int borderHeight = (int)(this.graphPaint.getTextSize() * 2);
        int borderWidth = (int)(this.graphPaint.getTextSize() * 3); 
        int height = this.barHeight - borderHeight;
        int width = this.barWidth - borderWidth;
        // Local baseY is the bottom of the plot area and baseX its left edge, shifted right to
        // leave room for value labels.
        int baseY = this.baseY + height / 2 - borderHeight / 4; 
        int baseX = this.centerX - width / 2 + borderWidth / 3;
        this.graphPaint.setARGB(255, 0, 0, 0);
        
        if (this.results.size() > 0)
        	c.drawRect(baseX, baseY - height, baseX + width, baseY,  this.graphPaint);
        
    	this.paint.setARGB(255, 255, 0, 0);
    	if (this.results.size() > 1)
        {
        	int minVl = this.results.elementAt(0).intValue();
            int maxVl = minVl;
            
            for (int i = 0; i < this.results.size(); i++)
            {
            	int vl = this.results.elementAt(i).intValue();
            	if (minVl > vl)
            		minVl = vl;
            	if (maxVl < vl)
            		maxVl = vl;
            }
            
            // Rounds the smallest value down to its leading digit so the axis starts on a round
            // number: 347 becomes 3 after two divisions, then 300.
            int order = 0;
            while (minVl > 10)
            {
            	minVl /= 10;
            	order++;
            }
            
            for (int i = 0; i < order; i++)
            	minVl *= 10;
            
            // The top of the axis is five rounded steps above the start: with 347 and 512, min 300
            // and range 212 give a raw step of 43, rounded to 50, so the axis runs from 300 to
            // 550.
            int valueStep = computeAxisStep(minVl, maxVl, 5);            
            maxVl = minVl + valueStep * 5;
          
            for (int i = 1; i <= 4; i++)
            {
            	int y = i * height / 5;
            	c.drawLine(baseX, baseY - y, baseX + width, baseY - y,  this.graphPaint);
            }
            
            int previousX = 0;
            
            if (this.results.size() > 1)
            {	
               // X labels use a rounded step for about ten ticks: 25 results give range 24 and raw
               // step 3, rounded to 5, so ticks at indices 4, 9, 14, 19 and 24 are labelled 5 to
               // 25.
               int stepX = computeAxisStep(0, this.results.size() - 1, 10);
                                         
                for (int i = stepX - 1; i < this.results.size(); i += stepX)
                {                	
                	int x = baseX + i * width / (this.results.size() - 1);
                	c.drawLine(x, baseY, x, baseY - height,  this.graphPaint);
                	String n = (i + 1) + "";
                	c.drawText(n, x - this.graphPaint.measureText(n) / 2, baseY + this.graphPaint.getTextSize(), this.graphPaint);
                	previousX = x;
                }
            }
            
            for (int i = 0; i <= 5; i++)
            {
            	// Six value labels at fifths of the height, drawn at the panel's left edge.
            	String n = (minVl + i * (maxVl - minVl) / 5) + "";
            	int y = baseY - i * height / 5;
            	c.drawText(n, this.centerX - this.barWidth / 2, y + this.graphPaint.getTextSize() / 2, this.graphPaint);
            }
            
            previousX = 0;
            int previousY = 0;
                        
            
            // Anti-aliasing and stroke width 4 stay set on the shared paint after this method
            // returns.
            this.paint.setAntiAlias(true);
            this.paint.setStrokeWidth(4);
            
            for (int i = 0; i < this.results.size(); i++)
            {
                  int x = baseX + i * width / (this.results.size() - 1);
                  // The divisor minVl - maxVl is negative, so larger times plot higher: minVl maps
                  // to baseY and maxVl to baseY - height.
                  int y = baseY + (this.results.elementAt(i).intValue() - minVl) * height / (minVl - maxVl);                                    
                  if (i > 0)
                  	c.drawLine(previousX, previousY, x, y,  this.paint);                      
                  previousX = x;
                  previousY = y;
            }
                  
             
        } else
        {
        	// A single result has no range to scale, so it is drawn as a dot at the centre of a
        	// crosshair.
        	if (this.results.size() == 1)
        	{        		
        		c.drawLine(baseX + width / 2, baseY, baseX + width / 2, baseY - height,  this.graphPaint);
        		c.drawLine(baseX, baseY - height / 2, baseX + width, baseY - height / 2,  this.graphPaint);
        		
        		String n = "1";
            	c.drawText(n, baseX + width / 2 - this.graphPaint.measureText(n) / 2, baseY + this.graphPaint.getTextSize(), this.graphPaint);
            	
            	n = this.results.elementAt(0) + "";
            	int y = baseY - height / 2;
            	c.drawText(n, this.centerX - this.barWidth / 2, y + this.graphPaint.getTextSize() / 2, this.graphPaint);
            	
        		c.drawCircle(baseX + width / 2, y, 5, this.paint);
        	}
        }    	
    }
    
    /**
     * Builds a new anti-aliased, filled sans-serif paint with the given stroke width, colour and
     * size and a thin black shadow; each call allocates a fresh object.
     */
    public static Paint createTextPaint(float inStrokeWidth, int inColor, float inFontSize) {
        Paint lPaintText;
        lPaintText = new Paint();
        lPaintText.setFlags(Paint.ANTI_ALIAS_FLAG);
        lPaintText.setStyle(Paint.Style.FILL);
        lPaintText.setColor(inColor);
        lPaintText.setTextSize(inFontSize);
        lPaintText.setStrokeWidth(inStrokeWidth);
        lPaintText.setShadowLayer(0.002f, 0, 0, Color.BLACK);
        lPaintText.setTypeface(Typeface.SANS_SERIF);
        return lPaintText;
    }
    
    /**
     * Empties the top list and the history; the graph animation restarts unless phase 3 hides it.
     * The top panel bitmap is repainted only when run() next moves it to state 0.
     */
    public void reset()
    {
    	this.topCount = 0;
    	for (int i = 0; i < this.topResults.length; i++)
    		this.topResults[i] = 0;    	    
    	this.results.clear();
    	
    	if (this.phase != 3)
    		this.phase = 0;
    }
    
    /**
     * Exposes the top panel's slide state; setTop10_state writes it.
     */
    public int getTop10_state() 
    {
    	return this.topPanel.state;
    }
    
     /**
      * Composes one frame: the cached grass, whichever panels are visible at their current
      * offsets, the graph and, in state 2, the target. A null canvas, which lockCanvas can return,
      * draws nothing.
      */
     public void drawFrame(Canvas c) {
    	
    	if (c == null)
    		return;

				// recreate back buffer if canvas size changes
				if ((backBuffer == null) || (c.getWidth() != backBuffer.getWidth())
						|| (c.getHeight() != backBuffer.getHeight())) {
					// A new size discards the old background and recomputes every size derived
					// from the screen.
					backBuffer = Bitmap.createBitmap(c.getWidth(), c.getHeight(),
							Bitmap.Config.ARGB_8888);					
					initBackBuffer();
				}
				c.drawBitmap(backBuffer, new Rect(0, 0, backBuffer.getWidth(), backBuffer.getHeight()), new Rect(0, 0, c.getWidth(), c.getHeight()), paint);
	   
			    //draw message panel
			    if (this.messagePanel.state == 1 || this.messagePanel.state == 2 || this.messagePanel.state == 3)
			    {
			    	c.drawBitmap(this.messagePanel.bitmap, new Rect(0, 0, this.messagePanel.bitmap.getWidth() - 1,  this.messagePanel.bitmap.getHeight() - 1),
			    			new Rect((int)(2 * halfWidth * 0.1), this.messagePanel.offset, (int)(2 * halfWidth * 0.9), (int)(this.messagePanel.offset + halfHeight * 0.75)), paint);
			    	String s = "Measure Your Reaction Time"; //строка выводимая в полупрозрачный контейнер                
				    float fsz = 0.065f; //размер шрифта                
				    Paint yel = createTextPaint(0.01f, 0xffffea3e, fsz); //создание объекта класе Paint методом, определенный выше, задающуя цвет, толщину окантовки, размер шрифта
				    String s1 = "Press the red buttons";
				    // The translucent box is as wide as the widest of the three lines, measured
				    // with the shared paint at textUnit size, and centred on halfWidth.
				    float innerWidth = paint.measureText(s1);
				    if (paint.measureText(s) > innerWidth)
				    	innerWidth = (int)(paint.measureText(s));                
				    String s2 = "Touch the screen for start";
				    if (paint.measureText(s2) > innerWidth)
				    	innerWidth = (int)(paint.measureText(s2));
				    // Halved because the box extends that far to each side of the centre.
				    innerWidth = innerWidth / 2;
				    paint.setARGB(100, 255, 255, 255);
				    RectF cont = new RectF(halfWidth - innerWidth, (messagePanel.offset + halfHeight / 4) - textUnit, halfWidth + innerWidth,  messagePanel.offset + halfHeight / 4 + textUnit * 2 + textUnit / 2); //координаты массива, задающия границы контейнера
				    c.drawRoundRect(cont, 15, 15, paint);
				    paint.setARGB(255, 0, 0, 0);
			    	paint.setTextAlign(Paint.Align.CENTER);
			    	c.drawText(s, halfWidth, messagePanel.offset + halfHeight / 4, paint);
			    	c.drawText(s1, halfWidth, messagePanel.offset + halfHeight / 4 + textUnit, paint);
			    	c.drawText(s2, halfWidth, messagePanel.offset + halfHeight / 4 + textUnit * 2, paint);
			    	
			    	paint.setTextAlign(Paint.Align.LEFT);			    	
			    } else if (messagePanel.state == 5 || messagePanel.state == 6 || messagePanel.state == 7)
			    {
			    	c.drawBitmap(this.messagePanel.bitmap, new Rect(0, 0, this.messagePanel.bitmap.getWidth() - 1,  this.messagePanel.bitmap.getHeight() - 1),
			    			new Rect(((int)(2 * halfWidth * 0.1)), this.messagePanel.offset, (int)(2 * halfWidth * 0.9), (int)(this.messagePanel.offset + halfHeight * 0.75)), paint);
			    	
			    	
			    	// average here is the filtered mean stored when the last series ended.
			    	String s = String.format("Reaction Time: %d ms", (int)average); //строка выводимая в полупрозрачный контейнер			    	
			    	String s1 = "Touch the screen for repeat";
			    	
			    	float innerWidth = paint.measureText(s1);
				    
				    if (paint.measureText(s) > innerWidth)
				    	innerWidth = (int)paint.measureText(s);				    				    
				    
				    innerWidth = innerWidth / 2;
				    paint.setARGB(100, 255, 255, 255);
				    RectF cont = new RectF(halfWidth - innerWidth, (messagePanel.offset + halfHeight / 4) - textUnit, halfWidth + innerWidth, messagePanel.offset + halfHeight / 4 + textUnit + textUnit / 2); //координаты массива, задающия границы контейнера
				    
				    c.drawRoundRect(cont, 15, 15, paint);
				    paint.setARGB(255, 0, 0, 0);
			    	paint.setTextAlign(Paint.Align.CENTER);
			    	c.drawText(s, halfWidth, messagePanel.offset + halfHeight / 4, paint);
			    	
			    	
			    	c.drawText(s1, halfWidth, messagePanel.offset + halfHeight / 4 + textUnit, paint);
			    	
			    	paint.setTextAlign(Paint.Align.LEFT);
			    }
			   	   
			    
			    // The top panel occupies the top-left quarter, shifted horizontally by its slide
			    // offset.
			    if (topPanel.state == 1 || topPanel.state == 2 || topPanel.state == 3)
			    	c.drawBitmap(topPanel.bitmap, new Rect(0, 0, this.topPanel.bitmap.getWidth() - 1,  this.topPanel.bitmap.getHeight() - 1), new Rect(this.topPanel.offset, 0, topPanel.offset + halfWidth, halfHeight), paint);
			    
			    // The now panel also shows in its -1 state, when it is about to be repainted in
			    // place.
			    if (this.nowPanel.state == -1 || this.nowPanel.state == 1 || nowPanel.state == 2 || nowPanel.state == 3)
			    	c.drawBitmap(nowPanel.bitmap,  new Rect(0, 0, nowPanel.bitmap.getWidth() - 1,  nowPanel.bitmap.getHeight() - 1), new Rect(nowPanel.offset, 0, nowPanel.offset + halfWidth - 1, halfHeight - 1), paint);
			    
			    drawGraph(c);
			    
			    paint.setARGB(255, 255, 255, 255);
			    
			    // In state 3, resultCount is restored to 10 before run() repaints the now panel,
			    // because the loop draws a frame before it steps the panel state machine; the
			    // panel then lists all ten times, with filtered ones in red.
			    if (state > -2 && state < 4)
			    {
			    	if (state == 3)
			    		resultCount = 10;
		        }
			   			    	
				if (state == 2) {
						// draw the target with its shadow
				        paint.setARGB(50, 0, 0, 0);				        
				        // The shadow is a translucent disc 30 px below the target.
				        c.drawCircle(targetX, targetY + 30, targetRadius, paint);
				        paint.setARGB(255, 255, 0, 0);				          				       
						
				        c.drawCircle(targetX, targetY, targetRadius, paint);
					}
    	c.translate( c.getWidth(), 0 );
		c.rotate( 90 );
		
    }
    
    /**
     * Called on the UI thread; records where and when a finger went down and asks for a frame,
     * leaving all game logic to run(). Returns true so the view keeps receiving the gesture.
     */
    public boolean onTouch(View view, MotionEvent event)  {
            
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
       
        	 touchX = (int)event.getX();
             touchY = (int)event.getY();
             touchTime = System.currentTimeMillis();
             requestRedraw();
        }
        return true;
    }
    
    void requestRedraw()
    {
    	this.needsRedraw = true;
    }
    
    /**
     * Loop body for the drawing thread: each tick draws a frame if one was requested, sleeps 10
     * ms, then steps the message panel, top panel, now panel and game state machines in that
     * order. Because drawing comes before the steps, changes made in a tick show on the next one.
     */
    public void run()
    {
    	while (true)
        {
			if (this.needsRedraw) 
			{
				// Cleared before drawing so that a request made during drawing is not lost.
				this.needsRedraw = false;
				Canvas c = null;
				try {
					c = holder.lockCanvas();
					drawFrame(c);
				} catch (Exception e) {
					// drawing errors are ignored
				} finally {
					// Draw it to the actual Canvas	
					if (c != null)
						holder.unlockCanvasAndPost(c);
				}
			}
			
        	try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {							
				// Interrupted when the activity is destroyed: the loop ends and frees its sounds.
				soundPool.release();
				return;
			}
        	
        	// Message panel: 0 parked, 1 slides up, 2 rests, 3 slides down, 4 hidden, then 5 to 7
        	// repeat that with the result text. It leaves when the top panel leaves (3 or 4) and
        	// returns when the top panel comes back (1 or 2).
        	switch (this.messagePanel.state)
        	{
        		case 0:        			
    				// Waits for the first frame, which sets halfHeight, and parks the panel just
    				// below the screen.
    				if (this.backBuffer != null)
    				{
    					this.messagePanel.offset = this.halfHeight * 2;
    					if (state == -2)
        				{
    						this.messagePanel.state = 1;
	    					if (this.clickSoundEnabled)
	    		    			soundPool.play(soundIds[SOUND_TOMB], 0.7f, 0.7f, 1, 0, 1.0f);
        				}
    				}
    				break;
        		case 1:    				
    				// Moves halfHeight/20 per tick, so it takes about 20 ticks to travel from the
    				// bottom edge to mid-screen.
    				this.messagePanel.offset -= this.halfHeight / 20;    				
					requestRedraw();
					if (this.messagePanel.offset <= this.halfHeight)
    					this.messagePanel.state = 2;
    				break;
        		case 2:
        			if (this.topPanel.state == 3 || this.topPanel.state == 4)
        			{
        				this.messagePanel.state = 3;
        				if (this.clickSoundEnabled)
    		    			soundPool.play(soundIds[SOUND_TOMB], 0.7f, 0.7f, 1, 0, 1.0f);
        			}
        			break;
        		case 3:        			
					this.messagePanel.offset += this.halfHeight / 20;    				
					requestRedraw();
					if (this.messagePanel.offset >= this.halfHeight * 2)
    					this.messagePanel.state = 4;
        			break;
        		case 4:
        			if (this.topPanel.state == 1 || this.topPanel.state == 2)
        			{
        				this.messagePanel.state = 5;
        				if (this.clickSoundEnabled)
    		    			soundPool.play(soundIds[SOUND_TOMB], 0.7f, 0.7f, 1, 0, 1.0f);
        			}
        			break;
        		case 5:
        			this.messagePanel.offset -= this.halfHeight / 20;    				
					requestRedraw();
					if (this.messagePanel.offset <= this.halfHeight)
    					this.messagePanel.state = 6;
					break;
        		case 6:
        			if (this.topPanel.state == 3 || this.topPanel.state == 4)
        			{
        				this.messagePanel.state = 7;
        				if (this.clickSoundEnabled)
    		    			soundPool.play(soundIds[SOUND_TOMB], 0.7f, 0.7f, 1, 0, 1.0f);
        			}
        			break;
        		case 7:
        			this.messagePanel.offset += this.halfHeight / 20;    				
					requestRedraw();
					if (this.messagePanel.offset >= this.halfHeight * 2)
    					this.messagePanel.state = 4;
    			break;
        	}
        	
        	// Keeps frames coming while the graph bar is still animating.
        	if (this.phase < 2)
        		requestRedraw();
        	
        	    		        		
    		// Top panel: 0 repaints the list and parks it off the left edge, 1 slides in, 2 rests,
    		// 3 slides out, 4 hidden. States 2 and 4 change only through the game state or
    		// setTop10_state.
    		switch (topPanel.state)
    		{
    			case 0:
    				this.topPanel.offset = -this.halfWidth; 				
    				if (this.backBuffer != null)
    				{
    					this.topPanel.state = 1;
    					paint.setARGB(255, 254, 223, 107);
    		    		paint.setTextSkewX(-0.45f);
    		    		paint.setFakeBoldText(true);
    		    		Canvas bitmapCanvas = new Canvas(this.topPanel.bitmap);
    		    		bitmapCanvas.drawBitmap(this.tileTexture, 0, 0, paint);        			
    		    		// Each line is drawn in yellow one pixel down and to the right, then again
    		    		// in black, so the yellow shows as an edge.
    		    		bitmapCanvas.drawText("Top 10:", textUnit * 2 + 1, textUnit * 3 + 1, paint);
    		    		
    		    		for (int i = 0; i < Math.min(10, this.topCount); i++)	    		    					    		    		
    		    			bitmapCanvas.drawText(String.format("%d) %d ms", i + 1, this.topResults[i]), textUnit * 2 + 1, textUnit * 4 + i * textUnit + 1, paint);
    		    				    					    		    			    		    	
    		    		paint.setFakeBoldText(false);
    					paint.setARGB(255, 0, 0, 0);	    				    		    		
    		    		
    	        		bitmapCanvas.drawText("Top 10:", textUnit * 2, textUnit * 3, paint);
    	        		for (int i = 0; i < Math.min(10, this.topCount); i++)
    	            		bitmapCanvas.drawText(String.format("%d) %d ms", i + 1, this.topResults[i]), textUnit * 2, textUnit * 4 + i * textUnit, paint);  
    	        		
    	        		
    	        		paint.setTextSkewX(0);
    		    		if (this.clickSoundEnabled)
    		    			soundPool.play(this.soundIds[SOUND_STONE1], 0.7f, 0.7f, 1, 0, 1);
    		    		
    				}
    				break;
    			case 1:
    				this.topPanel.offset += this.halfWidth / 20;    				
    				requestRedraw();
    				if (this.topPanel.offset >= 0)
    					this.topPanel.state = 2;
    				break;
    			case 3:
    				this.topPanel.offset -= this.halfWidth / 20;    				
					requestRedraw();
					if (this.topPanel.offset <= -this.halfWidth)
    					this.topPanel.state = 4;
    				break;
    		}
    		
	    		// Now panel: 0 parks it off the right edge, -1 repaints the list, 1 slides it in
	    		// to halfWidth, 2 rests, 3 slides out, 4 hidden; states 0 and 4 wait for game
	    		// state 0.
	    		switch (nowPanel.state)
	    		{
	    			case -1:
	    	    	    if (this.backBuffer != null)
	    	    		{	
	    	    			nowPanel.state = 1;
	    	    			paint.setARGB(255, 254, 223, 107);
		    		    	paint.setTextSkewX(-0.45f);
		    		    	paint.setFakeBoldText(true);		    		    	   
		    		    	Canvas bitmapCanvas = new Canvas(nowPanel.bitmap);
		    		    	bitmapCanvas.drawBitmap(this.tileTexture, 0, 0, paint);
		    		    	bitmapCanvas.drawText("Now:", textUnit * 2 + 1, textUnit * 3 + 1, paint);
		    		    	for (int i = 0; i < resultCount; i++)
		    		    	{
		    		    		    // Red applies only to lines of a finished series, and the
		    		    		    // colour is reset after each line.
		    		    		    if (this.state == 3 && !withinDeviation[i])
		    		        		    paint.setColor(Color.RED);
		    		    			
		    		    			bitmapCanvas.drawText(String.format("%d) %d ms", i + 1, (int)reactionTimes[i]), textUnit * 2 + 1, textUnit * 4 + i * textUnit + 1, paint);
		    		    			paint.setARGB(255, 254, 223, 107);
		    		    	}
		    		    	
		    		    	paint.setFakeBoldText(false);
							paint.setARGB(255, 0, 0, 0);	    				    		    		
		    		    		
		    	        	bitmapCanvas.drawText("Now:", textUnit * 2, textUnit * 3, paint);
		    	        	for (int i = 0; i < resultCount; i++)
		    	        	{
		    	            	bitmapCanvas.drawText(String.format("%d) %d ms", i + 1, (int)reactionTimes[i]), textUnit * 2, textUnit * 4 + i * textUnit, paint);
		    	        	}
		    	    		
		    	    		paint.setTextSkewX(0);		    	    		
		    	    		
		    	    		// The slide-in sound plays only while the panel's offset is right of
		    	    		// the screen width minus the bitmap width, so a repaint while the
		    	    		// panel is further in stays silent.
		    	    		if (nowPanel.offset > 2 * this.halfWidth - nowPanel.bitmap.getWidth() && this.clickSoundEnabled)
		    	    			this.soundPool.play(this.soundIds[SOUND_STONE2], 0.7f, 0.7f, 1, 0, 1.0f);
		    	    		requestRedraw();
	    	    	}
	    	    	break;
	    			case 1:
	    				requestRedraw();
	    				// Checked before moving, so -1 passes straight to 2 when the panel is
	    				// already in place.
	    				if (nowPanel.offset <= halfWidth)    	    	    	    		
	    					nowPanel.state = 2;
	    				else
	    					nowPanel.offset -= this.halfWidth / 20;
	    				break;
	    			case 0:
	    				 nowPanel.offset = 2 * this.halfWidth;
	    				 if (this.state == 0)
	    					 nowPanel.state = -1;
	    				 break;
	    			case 4:
	    				 if (this.state == 0)
	    					 nowPanel.state = -1;
	    				 break;
	    			case 3:
	    				 nowPanel.offset += this.halfWidth / 20;
	    				 requestRedraw();
	    				 if (nowPanel.offset >= 2 * this.halfWidth)
	    				 	nowPanel.state = 4;
	    			break;	
	  	    	}
    		
	    	
	    	switch (state)
	    	{
	    		// Brings the top panel back if it is hidden, then waits: touches are discarded
	    		// each tick until idleFrames reaches 0, and only then does a touch start a series.
	    		case -2:
	    			if (this.topPanel.state == 4)
	 				  	this.topPanel.state = 0;
	 				  	
	 				  	if (idleFrames != 0)
	 				  		idleFrames--;
	 				  	if (idleFrames == 0 && touchX != 0)
	 				  	{
	 				  		state = -1;	 				  		
	 				  	}
	 				  	else
	 				  		touchX = 0;
	 				  	break;
	    		// Same handling as -2, after a finished series.
	    		case 3:
	    			  if (this.topPanel.state == 4)
	 				  	this.topPanel.state = 0;
	 				  	
	 				  	if (idleFrames != 0)
	 				  		idleFrames--;
	 				  	if (idleFrames == 0 && touchX != 0)
	 				  	{
	 				  		state = -1;	 				  		
	 				  	}
	 				  	else
	 				  		touchX = 0;
	 				  	break;
	    		// Starts a series: clears the counters, sends the top and now panels out and hides
	    		// the graph.
	    		case -1:
	 				  	this.resultCount = 0;
	 				  	average = 0;
	 				  	state = 0;
	 				  	this.topPanel.state = 3;
	 				  	
	 				  	if (this.clickSoundEnabled)
	 				  		this.soundPool.play(this.soundIds[SOUND_STONE1], 0.7f, 0.7f, 1, 0, 1);
	 				  	
	 				  	this.nowPanel.state = 3;
	 				  	
	 				  	if (this.clickSoundEnabled)
	 				  		this.soundPool.play(this.soundIds[SOUND_STONE2], 0.7f, 0.7f, 1, 0, 1);
	 				  	
	 				  	this.phase = 3;
	 				break;
	    		case 0:	    			
	    			// A target is placed only once the top panel is fully hidden.
	    			if (this.topPanel.state == 4)
	    			{	    				
	    				// x ranges from targetRadius to 2 * halfWidth - targetRadius, so the disc
	    				// stays on screen; y is chosen the same way.
	    				targetX = (int)(targetRadius + Math.random() * (this.halfWidth - targetRadius) * 2);  
	    				targetY = (int)(targetRadius + Math.random() * (this.halfHeight - targetRadius) * 2);
	    				
	    				// Placing the target more than twice the hit half-size away from the last
	    				// touch matters because touchX, touchY and touchTime persist between
	    				// rounds, and the target would appear under the finger that hit the last
	    				// one. Failing the check, a new spot is drawn on the next tick.
	    				if (Math.abs(targetX - touchX) > (targetRadius + targetMargin) * 2 || Math.abs(targetY - touchY) > (targetRadius + targetMargin) * 2)
	    				{
		    				state = 1;
		    				stateStartTime = System.currentTimeMillis();    	    			
		    				// Random wait of 500 to 3500 ms before the target shows.
		    				delayMillis = (long)(500 + Math.random() * 3000);
	    				}
	    			}   			
	    			break;
	    			
	    		case 1:
	    	    	// Once the delay passes, the target appears with sound and vibration, and
	    	    	// stateStartTime becomes the appearance time from which reaction times are
	    	    	// measured.
	    	    	if (System.currentTimeMillis() - stateStartTime > delayMillis)
	    	    	{
	    	    		state = 2;
	    	    		if (this.targetSoundEnabled)
	    	    			this.soundPool.play(this.soundIds[SOUND_METAL], 0.1f, 0.1f, 1, 0, 1.0f);
	    	    		
	    	    		
	    	    		if (this.vibrateEnabled)
	    	    			this.vibrator.vibrate(70);
	    	    		
	    	    		requestRedraw();    	    		
	    	    		stateStartTime = System.currentTimeMillis();	    	    	
	    	    	}
	    	    	break; 
	    		case 2:	    			
	    			// The hit area is a square of half-side radius + margin around the centre, not
	    			// the circle. Only a touch made after the target appeared counts.
	    			if (touchTime >= stateStartTime && Math.abs(targetX - touchX) < targetRadius + targetMargin && Math.abs(targetY - touchY) < targetRadius + targetMargin)
	    			{
	    				if (this.targetSoundEnabled)
	    	    		   soundPool.play(this.soundIds[SOUND_DRIP], 0.7f, 0.7f, 1, 0, 1);
	    				
	    				// Example: a target shown at time t and touched at t + 312 gives 312 ms.
	    				reactionTime = touchTime - stateStartTime;	    					    				
	    				
	    				reactionTimes[resultCount] = reactionTime;	    				
	    				resultCount++;	    				
	    				average += reactionTime;	    				
	    				// Repaints the now panel so the new time appears at once.
	    				this.nowPanel.state = -1;	    				
	    				
	    				if (resultCount < 10)
	    				{
	    					state = 0;	    					
	    					requestRedraw();    	    					
	    				}	    				
	    				else
	    				{
	    					
	    					// average switches from a sum to the mean of all ten.
	    					average /= resultCount;	    					
	    					this.state = 3;
	    					requestRedraw();
	    					float summ2 = 0;
	    					
	    					for (int i = 0; i < 10; i++)
	    						summ2 += (reactionTimes[i] - average) * (reactionTimes[i] - average);
	    					
	    					// Population standard deviation, dividing by the count of ten.
	    					this.deviation = (float)Math.sqrt(summ2 / this.resultCount);	    					
	    					this.resultCount = 0;
	    					float summ = 0;
	    					
	    					for (int i = 0; i < 10; i++)
	    					{
	    						// One-sided filter: only times slower than the mean by one
	    						// deviation or more are dropped. Example: nine times of 300 and
	    						// one of 600 give mean 330 and deviation 90; 600 is 270 above the
	    						// mean and is dropped, so the filtered mean is 300.
	    						if (reactionTimes[i] - average < this.deviation)	    						
	    						{
	    							summ += reactionTimes[i];
	    							this.withinDeviation[i] = true;
	    							this.resultCount++;	    					
	    						} else
	    							this.withinDeviation[i] = false;
	    					}
	    					
	    					// resultCount is 0 only when every time equals the mean, which makes
	    					// deviation 0 so no difference is below it; the else branch then
	    					// repeats the series without recording it.
	    					if (resultCount > 0)
	    					{	    						
	    						
	    						int intAverage;
	    						this.phase = 0;
	    						this.average = summ / resultCount;
	    						intAverage = (int)this.average;
	    						
	    						this.results.add(intAverage);
	    						
	    						// keep the top list sorted from fastest to slowest
	    						for (int i = 0; i < 10; i++)
	    						{
	    							// Inserts at the first slot that holds an equal or slower
	    							// time, or is empty, shifting later entries down and dropping
	    							// the tenth. Example: 250, 300, empty with 280 gives 250, 280,
	    							// 300.
	    							if (this.topResults[i] >= intAverage || this.topResults[i] == 0)
	    							{
	    								for (int j = 9; j > i; j--)
	    									this.topResults[j] = this.topResults[j - 1];
	    								this.topResults[i] = intAverage;	    								
	    								break;
	    							}
	    						}
	    						
	    						if (topCount < 10)
	    							topCount++;
	    						
	    						// Clears the touch that ended the series and restarts the
	    						// countdown, so a fresh touch is needed to begin the next one; the
	    						// top panel repaints and slides back in, and the graph replays
	    						// from phase 0.
	    						touchX = 0;
	    						idleFrames = 10;
	    						this.topPanel.state = 0;
	    						
	    						this.nowPanel.state = -1;	    						
	    	    				
	    					} else
	    					{
	    						state = -1;
	    					}
	    				}
	    			}	    
	    		}	    		    	
        	}
	    }
    
       
    /**
     * Lets outside code drive the top panel state machine directly.
     */
    public void setTop10_state(int state) 
    {
    	this.topPanel.state = state;
	}

	/**
	 * Only asks for a frame; drawFrame notices the new size and rebuilds the back buffer.
	 */
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {		
		requestRedraw();
	}

	public void surfaceCreated(SurfaceHolder surfaceHolder) {													
	}
	
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {				
	}	
}
