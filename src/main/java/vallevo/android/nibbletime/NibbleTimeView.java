/*
 * A SurfaceView that stores display settings in fields and draws them from an inner thread. The
 * thread locks the canvas, lets a NibbleTimeImage paint it and sleeps until the next tick of the
 * wall clock. The thread starts only once a holder and a size are known and zoom is nonzero. It
 * starts from surfaceChanged or when the window gains focus, and it is stopped and joined when
 * focus is lost. The setters only store values; the thread's updateVisual copies them into the
 * image while holding the surface holder lock, which also guards painting.
 */
package vallevo.android.nibbletime;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import vallevo.android.Tools;

public class NibbleTimeView extends SurfaceView implements SurfaceHolder.Callback
{
	private NibbleTimeThread mThread;
	private SurfaceHolder mHolder;
	private Context mContext;
	private int mLedColor = 0;
	private boolean mAds = false;
	/**
	 * The default of 1 is the value NibbleTime uses for portrait.
	 */
	private int mOrientation = 1;
	private int mHoursMode = 1;
	private int mDisplayMode = 0;
	private int mDigitalClock = 0;
	private float mZoom = 1.0f;
	private int mShowLeds = 0;
	private int mShowBorder = 0;
	private boolean mLearnerMode = false;
	/**
	 * Placeholder sizes until surfaceChanged reports the real ones; mGotSize stops the thread from
	 * starting before that.
	 */
	private int mWidth = 1;
	private int mHeight = 1;
	private boolean mGotSize = false;
	
	public NibbleTimeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
	}

	public NibbleTimeThread getThread()
	{
		return mThread;
	}
	
	public void updateVisual()
	{
		if( mThread != null)
		{
			mThread.updateVisual();
		}
	}

	public void setLedColor(int ledColor)
	{
		mLedColor = ledColor;
	}

	public void setAds(boolean ads)
	{
		mAds = ads;
	}

	public void setOrientation(int orientation)
	{
		mOrientation = orientation;
	}
	
	/**
	 * A sentinel zoom. The thread replaces it with the image's maximum zoom and writes that value
	 * back into mZoom.
	 */
	public static final int MAXIMIZE_ZOOM = -1;
	
	public void setZoom(float zoom)
	{
		mZoom = zoom;
	}

	public void setHoursMode(int hoursmode)
	{
		mHoursMode = hoursmode;
	}

	public void setDisplayMode(int displaymode)
	{
		mDisplayMode = displaymode;
	}

	public void setDigitalClock(int digitalclock)
	{
		mDigitalClock = digitalclock;
	}

	public void setShowLeds(int showleds)
	{
		mShowLeds = showleds;
	}

	public void setShowBorder(int showborder)
	{
		mShowBorder = showborder;
	}

	public void setLearnerMode(boolean learnermode)
	{
		mLearnerMode = learnermode;
	}

	public int getOrientation()
	{
		// Falls back to the stored value while no thread is running.
		return(mThread != null) ? mThread.getOrientation() : mOrientation;
	}

	public void updateOrientation(int orientation)
	{
		// Stored as well, so a thread started later gets this orientation through updateVisual.
		mOrientation = orientation;
		if( mThread != null)
		{
			mThread.updateOrientation(mOrientation);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		if( hasWindowFocus)
		{
			// startThread does nothing if a thread is already running or the surface has no size
			// yet.
			startThread();
		}
		else
		{
			endThread();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		mGotSize = true;
		mWidth = width;
		mHeight = height;
		
		// The first sizing keeps the holder and starts the thread; later sizes go to the running
		// thread.
		if( mThread == null)
		{
			mHolder = holder;
			startThread();
		}
		else
		{
			mThread.setSurfaceSize(width, height);
		}
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		// Not really needed. Have thread started in WindowFocusChanged event.
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}

	protected void startThread()
	{
		// A zoom of exactly 0 keeps the renderer from starting.
		if( mThread == null && mHolder != null && mGotSize && mZoom != 0.0f)
		{
			mThread = new NibbleTimeThread(mHolder, mContext);
			mThread.updateVisual();
			mThread.setRunning(true);
			mThread.start();
		}
	}
	
	protected void endThread()
	{
		if( mThread != null)
		{
			mThread.setRunning(false);
			// The join is retried after an interrupt, so the UI thread blocks until the renderer
			// has exited; clearing mThread then allows a restart.
			while( mThread != null)
			{
				try
				{
					mThread.join();
					mThread = null;
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}
	
	private class NibbleTimeThread extends Thread
	{
		private SurfaceHolder mSurfaceHolder;
	    private boolean mRunning = false;
	    /**
	     * Sleep interval in milliseconds; updateVisual sets it to 1000 or 60000.
	     */
	    private int mSleepy = 1000;
		private NibbleTimeImage mImage = null;
	    
		protected NibbleTimeThread(SurfaceHolder surfaceHolder, Context context)
		{
			mSurfaceHolder = surfaceHolder;
	        mImage = new NibbleTimeImage(context);
	    }

		@Override
		public void run()
		{
	        while (mRunning)
	        {
	            Canvas canvas = null;
	            try
	            	{
	                canvas = mSurfaceHolder.lockCanvas(null);
	                // lockCanvas can return null when the surface is not ready; painting is then
	                // skipped but the loop still sleeps.
	                if( canvas != null)
	                {
	                	synchronized (mSurfaceHolder)
	                	{
	                		mImage.paintToCanvas(canvas);
	                	}
	                }
	            }
	            finally
	            {
	                if( canvas != null)
	                {
	                    // Don't leave the Surface in an inconsistent state
	                    mSurfaceHolder.unlockCanvasAndPost(canvas);
	                }
	            }
	            // Sleep until the start of the next update interval
	            try
	            {
	            	// The delay ends the sleep on the next multiple of mSleepy on the wall clock,
	            	// e.g. a timestamp of 12345 with mSleepy 1000 sleeps 655 ms.
	            	long delay = mSleepy - (Tools.getTimeStampMillis() % mSleepy);
					// An interrupt from any setter ends the sleep early for an immediate repaint;
					// the loop then checks mRunning again.
					Thread.sleep(delay);
				}
	            catch (InterruptedException e)
	            {
				}
	        }
	    }

		protected void setRunning(boolean b)
		{
	        mRunning = b;
	        // The interrupt makes stopping take effect without waiting out a sleep of up to 60 s.
	        interrupt();
	    }

		protected int getOrientation()
		{
			return mImage.getOrientation();
		}
		
		protected void setSurfaceSize(int width, int height)
        {
            synchronized (mSurfaceHolder)
            {
            	// If the surface changes then we need to update the actual window
            	// size in the image;
            	// NB: width and height are reversed here.
            	mImage.updateSize(height, width);
            	interrupt();
            }
        }

		public void updateOrientation(int orientation)
		{
            synchronized (mSurfaceHolder)
            {
            	mImage.updateOrientation(orientation);
            	interrupt();
            }
		}

        protected void updateVisual()
        {
            synchronized (mSurfaceHolder)
            {
            	mImage.setLedColor(mLedColor);
            	mImage.setAds(mAds);
            	mImage.setHoursMode(mHoursMode);
            	mImage.setDisplayMode(mDisplayMode);
            	mImage.setDigitalClock(mDigitalClock);
	            mImage.setShowLeds(mShowLeds);
            	mImage.setHeight(mHeight);
            	mImage.setWidth(mWidth);
            	mImage.setShowBorder(mShowBorder);
            	mImage.setLearnerMode(mLearnerMode);
            	mImage.setOrientation(mOrientation);
            	// Once replaced, mZoom no longer holds the sentinel, so later calls keep the
            	// computed zoom instead of recomputing it.
            	if( mZoom == NibbleTimeView.MAXIMIZE_ZOOM)
            	{
            		mZoom = mImage.getMaximumZoom();
            	}
            	mImage.setZoom(mZoom);
            	mImage.updateVisual();
            	// Display modes 1 and 3 only change once a minute
	            mSleepy = ((mDisplayMode == 1) || (mDisplayMode == 3))
	            	? 60000
	            	: 1000;
	            // Wakes the loop so the new settings are painted immediately.
	            interrupt();
            }
        }
    }
}
