package vallevo.android.nibbletime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts NibbleTime in its host, Robolectric, and writes the last frame that its drawing thread
 * painted to target/nibbletime.png. Robolectric's own surface holder hands out no canvas and its
 * clock stands still, so this start plays the device's part: a wall clock that runs, a surface of
 * the screen's size that the clock view is handed, and the window focus.
 * Run: mvn -q test -Dtest=NibbleTimeStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NibbleTimeStart
{
	/**
	 * The device's surface: each locked canvas draws into one bitmap, the screen. With runClock,
	 * the wall clock is set to the real time as each frame is locked; else it stands still.
	 */
	public static class BitmapSurfaceHolder implements SurfaceHolder
	{
		private final Bitmap mScreen;
		private final boolean mRunClock;
		private long mFrameTime;
		private int mFrames;

		public BitmapSurfaceHolder(int width, int height, boolean runClock)
		{
			mScreen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mRunClock = runClock;
		}

		/** A copy of the last frame, taken between two paints. */
		private synchronized Bitmap frame()
		{
			return mScreen.copy(Bitmap.Config.ARGB_8888, false);
		}

		/** The next frame painted from now on, waiting up to five seconds for it. */
		public Bitmap nextFrame() throws InterruptedException
		{
			int frames = frames();
			for (int i = 0; i < 500 && frames() == frames; i++)
			{
				Thread.sleep(10);
			}
			// The paint follows the lock.
			Thread.sleep(100);
			return frame();
		}

		private synchronized int frames()
		{
			return mFrames;
		}

		/** The real time at which the last frame was locked, with runClock. */
		public synchronized long frameTime()
		{
			return mFrameTime;
		}

		public synchronized Canvas lockCanvas()
		{
			mFrames++;
			if (mRunClock)
			{
				mFrameTime = setClock();
			}
			return new Canvas(mScreen);
		}

		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		public void unlockCanvasAndPost(Canvas canvas) {}
		public void addCallback(Callback callback) {}
		public void removeCallback(Callback callback) {}
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		public Rect getSurfaceFrame() { return new Rect(0, 0, mScreen.getWidth(), mScreen.getHeight()); }
		public Surface getSurface() { return null; }
	}

	/** The device's wall clock, which Robolectric holds still: it is set to the real time. */
	public static long setClock()
	{
		long now = System.currentTimeMillis();
		SystemClock.setCurrentTimeMillis(now);
		return now;
	}

	/** Hands the launched activity's clock view a surface of the screen's size and the focus. */
	public static BitmapSurfaceHolder showClock(ActivityController<NibbleTime> controller, boolean runClock)
	{
		NibbleTime activity = controller.get();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		BitmapSurfaceHolder holder = new BitmapSurfaceHolder(metrics.widthPixels, metrics.heightPixels, runClock);
		setClock();
		NibbleTimeView view = (NibbleTimeView) activity.findViewById(R.id.binaryclockview);
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
		controller.windowFocusChanged(true);
		return holder;
	}

	@Test
	public void start() throws Exception
	{
		ActivityController<NibbleTime> controller = Robolectric.buildActivity(NibbleTime.class).create().start().resume().visible();
		BitmapSurfaceHolder holder = showClock(controller, true);
		Thread.sleep(1500);
		Bitmap frame = holder.nextFrame();
		Time shown = new Time();
		shown.set(holder.frameTime());
		controller.windowFocusChanged(false);
		File file = new File("target/nibbletime.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("NibbleTime wrote " + file.getAbsolutePath() + ": " + frame.getWidth() + " x " + frame.getHeight()
				+ ", showing " + shown.format("%H:%M:%S"));
	}
}
