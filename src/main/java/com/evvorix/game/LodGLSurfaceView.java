/*
 * Hosts the game's OpenGL ES 2.0 surface and passes touch input to the activity. The view is its
 * own config chooser, context factory, renderer and double-tap listener, so the constructor wires
 * all four before rendering starts. When the surface is created, the native side is sized through
 * the activity and marked created, and each frame is rendered unless the game is paused. Touch
 * events are packed into the shared multiData array, eight floats per pointer, and handed to the
 * activity along with the raw event after the gesture detector has seen it.
 */
package com.evvorix.game;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class LodGLSurfaceView extends GLSurfaceView implements GestureDetector.OnDoubleTapListener,GLSurfaceView.EGLConfigChooser,GLSurfaceView.EGLContextFactory,GLSurfaceView.Renderer
{

	static final int  MODE_TOUCH_PUSH = 0;
	static final int  MODE_TOUCH_MOVE = 1;
	static final int  MODE_TOUCH_POP = 2;
	private LodActivity mActivity;
	static final int  INVALID_POINTER_ID = -1;
	/**
	 * Touch packet sent to the activity: slots 0 and 1 hold x and y, 2 the pointer ID, 5 and 6 the
	 * previous x and y on moves, and 7 the tap flag on down and up; the other slots are written as
	 * 0.
	 */
	protected float[]				multiData;
	protected final static int 		MULTI_DATA_STRIDE		= 8;
	protected final static int 		MULTI_MAX_INPUTS		= 10;
	/**
	 * Last known position per pointer ID, indexed directly by the ID, so IDs must stay below
	 * MULTI_MAX_INPUTS.
	 */
	protected float[]				prevHistoryX;
	protected float[]				prevHistoryY; 
	/**
	 * Only index 7 is read: it is 1 after any down or up, and 2 after a double tap on pointer ID
	 * 0.
	 */
	protected int[]					prevDoubleTab;
	static final int 		SIZE_TOUCH_PACKET   = (MULTI_MAX_INPUTS * 2);
	private boolean[]				touchEnable;
	private int[]					touchEnableIndex;
	boolean[] touched = new boolean[MULTI_MAX_INPUTS];
	private GestureDetector mGestureDetector;

	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES2_BIT = 0x0004;

	/**
	 * Requests RGB565 with an 8-bit depth buffer, no alpha, stencil or multisampling, renderable
	 * by ES 2.0; eglChooseConfig may still return larger configs, which chooseConfig then scores.
	 */
	private static final int[] CONFIG_SPEC = 
	{
		EGL10.EGL_RED_SIZE,5,
		EGL10.EGL_GREEN_SIZE,6,
		EGL10.EGL_BLUE_SIZE,5,
		EGL10.EGL_ALPHA_SIZE,0,
		EGL10.EGL_DEPTH_SIZE,8,
		EGL10.EGL_STENCIL_SIZE,0,
		EGL10.EGL_SAMPLE_BUFFERS,0,
		EGL10.EGL_SAMPLES,0,
		EGL10.EGL_RENDERABLE_TYPE,EGL_OPENGL_ES2_BIT,
		EGL10.EGL_NONE
	};
	
	private static final int[] CONTEXT_SPEC =
	{
		EGL_CONTEXT_CLIENT_VERSION,2,
		EGL10.EGL_NONE
	};
	
    public LodGLSurfaceView(LodActivity activity)
    {
        super(activity);
        mActivity = activity;
        
        multiData = new float[MULTI_MAX_INPUTS * MULTI_DATA_STRIDE];
        prevHistoryX = new float[MULTI_MAX_INPUTS];
        prevHistoryY = new float[MULTI_MAX_INPUTS];
        prevDoubleTab = new int[MULTI_MAX_INPUTS];
        
        touchEnable = new boolean[MULTI_MAX_INPUTS/3];
        touchEnableIndex = new int[MULTI_MAX_INPUTS/3];
        
        // These must be set before setRenderer, which starts the render thread; GLSurfaceView
        // throws if a chooser is set afterwards.
        setEGLConfigChooser(this);
        setEGLContextFactory(this);
        setRenderer(this);
        
        // The plain listener only supplies gesture detection; double taps reach this view through
        // setOnDoubleTapListener.
        mGestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener());
        mGestureDetector.setOnDoubleTapListener(this);
       
        getHolder();
        
    }

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) 
    {
    	final int 			EGL_MAX_CONFIG = 16;
    	final EGLConfig[] 	eglConfigs = new EGLConfig[EGL_MAX_CONFIG];
    	final int[]			eglConfigAttributes = new int[1];
    	
    	EGLConfig eglConfig = null;
    	int bestConfigScore = Integer.MAX_VALUE;
    	int numConfig = 0;
    	int configIndex = 0;
    	
    	// At most 16 matching configs are fetched; eglConfigAttributes holds the count here and
    	// each attribute value below.
    	egl.eglChooseConfig(display, CONFIG_SPEC, eglConfigs, EGL_MAX_CONFIG, eglConfigAttributes);
    	numConfig = eglConfigAttributes[0];
    	
    	
    	for(configIndex = 0; configIndex < numConfig; configIndex++)
    	{
    		final EGLConfig config = eglConfigs[configIndex];
    		int currentConfigScore = 0;
    		
    		egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, eglConfigAttributes);
    		currentConfigScore += eglConfigAttributes[0];
    		
    		egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, eglConfigAttributes);
    		currentConfigScore += eglConfigAttributes[0];

    		egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, eglConfigAttributes);
    		currentConfigScore += eglConfigAttributes[0];

    		egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, eglConfigAttributes);
    		currentConfigScore += eglConfigAttributes[0];

    		egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, eglConfigAttributes);
    		currentConfigScore += eglConfigAttributes[0];

    		egl.eglGetConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE, eglConfigAttributes);
    		currentConfigScore += eglConfigAttributes[0];

    		egl.eglGetConfigAttrib(display, config, EGL10.EGL_SAMPLE_BUFFERS, eglConfigAttributes);
    		final int sampleBuffers = eglConfigAttributes[0];

    		egl.eglGetConfigAttrib(display, config, EGL10.EGL_SAMPLES, eglConfigAttributes);
    		// Multisampling scales the colour, depth and stencil sum: a 5/6/5/0 config with 16
    		// depth bits scores 32, and with 1 sample buffer of 4 samples it scores 32 + 32*1*4 =
    		// 160, so plain configs beat multisampled ones.
    		currentConfigScore += currentConfigScore * sampleBuffers * eglConfigAttributes[0];

    		egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_CAVEAT, eglConfigAttributes);
    		// Any caveat adds 9999, so such a config wins only if no caveat-free config matched.
    		if(eglConfigAttributes[0] != EGL10.EGL_NONE)
    		{
    			currentConfigScore += 9999;
    		}
    		
    		// The lowest score, the config closest to the spec without a caveat, is taken
    		if(currentConfigScore < bestConfigScore)
    		{
    			bestConfigScore = currentConfigScore;
    			eglConfig = config;
    		}
    	}
      	// null when no config matches.
      	return eglConfig;
    }
    
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) 
    {
    	return egl.eglCreateContext(display,eglConfig,EGL10.EGL_NO_CONTEXT,CONTEXT_SPEC);
    }

    private boolean firstStart = false;  // set once the first surface change has been handled
    boolean mSize800x480 = false;
    boolean    mSize1024x614 = false;
    private float mOrignSizeX = 0;
    private float mOrignSizeY = 0;
    /**
     * Runs on the render thread each time the EGL context is created, so init can run again after
     * a context loss; the raw frame size is kept for the control ratios set later.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {
    	SurfaceHolder holder = getHolder();
    	Rect rect = holder.getSurfaceFrame();
    	mOrignSizeX = rect.right;
    	mOrignSizeY = rect.bottom;
    	// The fixed-size flags override the real frame size passed to the native side.
    	if (mSize800x480)
    	{
    		mActivity.init(800,480);
    	}
    	else if (mSize1024x614)
    	{
    		mActivity.init(1024,614);
    	}
    	else
    		 mActivity.init(rect.right,rect.bottom);
    	mActivity.bCreatedNative = true;
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) 
    {
        // Only the first call does work; later size changes leave the native size and ratios as
        // they were.
        if (!firstStart)
        {
        	mActivity.getDeviceInfoString();
        	if(this.mSize800x480)
	    	{
	    		// Maps fixed to real pixels: an 800x480 mode on a 1600-pixel-wide frame gives an X
	    		// ratio of 800/1600 = 0.5. Without either flag no ratio is set here.
	    		mActivity.SetControlRatioX(800/mOrignSizeX);
        		mActivity.SetControlRatioY(480/mOrignSizeY);
	    	}
	    	else if(this.mSize1024x614)
	    	{
	    		mActivity.SetControlRatioX(1024/mOrignSizeX);
        		mActivity.SetControlRatioY(614/mOrignSizeY);
	    	}
        	
        	firstStart = true;    
        }
    }

    public void onDrawFrame(GL10 gl) 
    {
    	if (!mActivity.IsGamePause())
    	{
    		 // Nothing is drawn while paused, and the render size passed is fixed at 1280x768
    		 // whatever the surface size.
    		 mActivity.render( 0f, 1280, 768, false);
		}
    }

    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) 
    {
    	egl.eglDestroyContext(display, context);
    }
    
    public boolean onSingleTapConfirmed(MotionEvent e) 
	{
		return false;
	}
    public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}
	public boolean onDoubleTap(MotionEvent event) 
	{
		int numEvents = event.getPointerCount();
		
		for (int i = 0; i < numEvents; i++)
		{
			float fPointerID = event.getPointerId(i);
			final int base = (int) fPointerID * MULTI_DATA_STRIDE;
			// With a stride of 8 and a limit of 10, only pointer ID 0 (base 0, slot 7) passes this
			// check, so the mark lands in prevDoubleTab[7].
			if (base + (MULTI_DATA_STRIDE - 1) < MULTI_MAX_INPUTS)
			{
				this.prevDoubleTab[base + (MULTI_DATA_STRIDE - 1)] = 2;
			}
		}
		
		return false;
	}
	public boolean onTouchEvent(MotionEvent event) 
	{
        // ACTION_MASK keeps the action kind, and the shifted index bits say which pointer changed:
        // getAction() 0x0105 is ACTION_POINTER_DOWN (5) for pointer index 1.
        final int action = (event.getAction() & MotionEvent.ACTION_MASK);
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK);
        pointerIndex = pointerIndex >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        float fPointerID = event.getPointerId(pointerIndex);
        final int pointerCount;
        int touch_count = 1;
       
        switch (action) 
    	{
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_POINTER_DOWN:
				{
					// Down and up events fill only the first packet slot, and touch_count stays 1.
					multiData[0] = event.getX(pointerIndex);
					multiData[1] = event.getY(pointerIndex);
					multiData[2] = fPointerID;
					multiData[3] = 0;
					multiData[4] = 0;
					multiData[5] = 0;
					multiData[6] = 0;
					multiData[7] = 1;
					
					// A new press resets the tap flag to 1, clearing any earlier double-tap mark.
					prevDoubleTab[MULTI_DATA_STRIDE - 1] = 1;
					prevHistoryX[(int)fPointerID] = multiData[0];
					prevHistoryY[(int)fPointerID] = multiData[1];
				}
				break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_POINTER_UP:
	        case MotionEvent.ACTION_CANCEL:
	        	{
	        		multiData[0] = event.getX(pointerIndex);
					multiData[1] = event.getY(pointerIndex);
					multiData[2] = fPointerID;
					multiData[3] = 0;
					multiData[4] = 0;
					multiData[5] = 0;
					multiData[6] = 0;
					// Reports 2 if a double tap was marked after the last down, otherwise 1.
					multiData[7] = prevDoubleTab[MULTI_DATA_STRIDE - 1];
					
					prevDoubleTab[MULTI_DATA_STRIDE - 1] = 1;
					prevHistoryX[(int)fPointerID] = multiData[0];
					prevHistoryY[(int)fPointerID] = multiData[1];
					
				}
	        	break;
	        case MotionEvent.ACTION_MOVE:
            	// Moves report every active pointer, each in its own 8-float slot by index, so up
            	// to 10 pointers fit in multiData.
            	pointerCount = event.getPointerCount();
            	touch_count = pointerCount;
            	
				for (int i = 0; i < pointerCount; i++) 
				{
					pointerIndex = i;
					fPointerID = event.getPointerId(pointerIndex);
					final int base = i * MULTI_DATA_STRIDE;
					multiData[base + 0] = event.getX(pointerIndex);
	            	multiData[base + 1] = event.getY(pointerIndex);
					
					multiData[base +  2] = fPointerID;
					multiData[base +  3] = 0;
					multiData[base +  4] = 0;
					// The previous position is read before it is overwritten, giving the activity
					// each pointer's movement since its last event.
					multiData[base +  5] = prevHistoryX[(int)fPointerID];
					multiData[base +  6] = prevHistoryY[(int)fPointerID];
					
					prevHistoryX[(int)fPointerID] = multiData[base + 0];
					prevHistoryY[(int)fPointerID] = multiData[base + 1];
					
				
				}
				break;						
        }
        // The detector runs after the switch, so a double tap seen on the second down sets the
        // flag after that down reset it, and the following up then reports 2.
        mGestureDetector.onTouchEvent(event);
        mActivity.multitouchEvent(event.getAction() , touch_count, multiData, MULTI_DATA_STRIDE, event);
		// The event is always consumed so the rest of the gesture keeps arriving here.
		return true;
	}
}
