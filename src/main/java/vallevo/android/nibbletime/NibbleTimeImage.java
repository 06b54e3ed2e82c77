/*
 * Renders a binary LED clock into an off-screen bitmap that callers either blit onto their own
 * canvas or take as a Bitmap. Setters only store options. updateVisual loads the LED images at the
 * current zoom, centers the grid through updatePositions and paints a full frame with
 * createFirstClockImage. Later frames from paintToCanvas or getBitmap repaint only the LEDs whose
 * bit differs from the time kept in mLastUpdate, and needUpdate compares that same time against
 * now. updateVisual must run before updateSize, updateOrientation or any drawing, because
 * positioning and drawing read the cached LED bitmaps.
 */
package vallevo.android.nibbletime;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class NibbleTimeImage {
    /**
     * Weight of LED row l, tested with a bitwise AND. In LAYOUTHMS below, rows are bits 0 to 5 and
     * columns are hours, minutes and seconds; a 1 marks a position that can light, so row 5 of
     * hours is 0 because an hour never reaches 32.
     */
    private static final int[] POWERS = new int[]{1, 2, 4, 8, 16, 32};
    //{00 01 02 03 04 05}//Bit Hours/Minutes/Seconds
    //{00 01 02 03 04 05}//Bit Order In Screen
    private static final int[][] LAYOUTHMS =
            {
                    {1, 1, 1},//0
                    {1, 1, 1},//1
                    {1, 1, 1},//2
                    {1, 1, 1},//3
                    {1, 1, 1},//4
                    {0, 1, 1}//5
            };
    /**
     * Rows are bits 0 to 3 and columns are the digits h1,h2,m1,m2,s1,s2. For example, h1 is at
     * most 2, so its bits 2 and 3 are 0, while m1 and s1 are at most 5, so their bit 3 is 0.
     */
    private static final int[][] LAYOUTHHMMSS =
            {
                    {1, 1, 1, 1, 1, 1},//0
                    {1, 1, 1, 1, 1, 1},//1
                    {0, 1, 1, 1, 1, 1},//2
                    {0, 1, 0, 1, 0, 1}//3
            };
    /**
     * Columns 0 to 3 are passed to setARGB, column 4 is the lit LED drawable and column 5 the
     * unlit one. A row is chosen by mCurrentColor - 1.
     */
    private static final int[][] COLORPREFS =
            {
                    {255, 237, 110, 93, R.drawable.red_on, R.drawable.red_off},//red
                    {255, 45, 82, 239, R.drawable.blue_on, R.drawable.blue_off},//blue
                    {255, 147, 48, 133, R.drawable.purple_on, R.drawable.purple_off},//purple
                    {255, 99, 193, 112, R.drawable.green_on, R.drawable.green_off},//green
                    {255, 255, 205, 0, R.drawable.orange_on, R.drawable.orange_off},//orange
                    {255, 220, 230, 0, R.drawable.yellow_on, R.drawable.yellow_off},//yellow
                    {255, 247, 247, 247, R.drawable.white_on, R.drawable.white_off}//white
            };
    /**
     * Indexed by mShowBorder - 1, so with this single entry mShowBorder must be 0 or 1.
     */
    private static final int[] BORDERPREFS =
            {
                    R.drawable.border1
            };
    /**
     * Maps a value from 0 to 15 to its digit character, so every index used with it must stay
     * below 16.
     */
    private static final char[] TIMECHARS =
            {//FAST access:
                    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                    'a', 'b', 'c', 'd', 'e', 'f'
            };
    public static final int ADHEIGHT = 48;
    /**
     * Inset of the black panel inside the border drawable, and the per-side margin that zoom
     * calculations leave free.
     */
    public static final int BORDERSIZE = 10;
    public static final int DEFAULTCLOCKFONTSIZE = 16;
    public static final int DEFAULTTEXTFONTSIZE = 14;
    public static final int DEFAULTSPACING = 5;
    private static final int DEFAULTCOLORPREF = 0;
    private Context mContext;
    private Time mTimeInstance = new Time();
    private int mTextAscent = 0;
    private int mTextDescent = 0;
    private int mLearnerAscent = 0;
    private int mLearnerDescent = 0;
    /**
     * Starts positive because createFirstClockImage passes these sizes straight to
     * Bitmap.createBitmap, which rejects zero or negative sizes.
     */
    private int mCanvasHeight = 1;
    private int mCanvasWidth = 1;
    /**
     * Top-left pixel of the LED grid, set by updatePositions so the grid is centered on the
     * canvas.
     */
    private int mStartX = 0;
    private int mStartY = 0;
    /**
     * Gap in pixels between LEDs. It is scaled down with zoom and capped at DEFAULTSPACING.
     */
    private int mSpacingX = DEFAULTSPACING;
    private int mSpacingY = DEFAULTSPACING;
    /**
     * Drawing target for every frame. createFirstClockImage replaces both fields, and the diff
     * passes paint into this same bitmap.
     */
    private Bitmap mImage;
    private Canvas mCanvas;
    /**
     * Time of the last drawn frame. Only createClockImage and resetLastUpdate change it.
     */
    private Time mLastUpdate = new Time();
    private Bitmap mLedOnImage;//Cached LED image
    private Bitmap mLedOffImage;//Cached LED image
    /**
     * Drawn at half the LED zoom and stacked as the AM/PM indicator in 12-hour mode.
     */
    private Bitmap mLedOn2Image;//Cached LED image
    private Bitmap mLedOff2Image;//Cached LED image
    /**
     * Reused by every getLedImage call, which resets it first.
     */
    private Matrix mMatrixForScale = new Matrix();//Setup default
    private Paint mTextPaint;
    private Paint mLearnerPaint;
    private Paint mImagePaint;
    /**
     * Preferred color: 0 picks one at random in updateVisual, and 1 to 7 select a COLORPREFS row.
     */
    private int mLedColor = DEFAULTCOLORPREF;
    private boolean mAds = false;
    /**
     * Color actually applied by the last updateVisual.
     */
    private int mCurrentColor = DEFAULTCOLORPREF;
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    private int mHoursMode = 1;//1--24 Hours 2--12 Hours
    private int mDisplayMode = 2;/*0--6 Columns (h1,h2,m1,m2,s1,s2)
                                  1--4 Columns (h1,h2,m1,m2)
                                  2--3 Columns (h,m,s)
                                  3--2 Columns (h,m)*/
    private int mDigitalClock = 0;//0--Off 1--Decimal 2--Hexadecimal
    private float mZoom = 1.0f;
    /**
     * With 2 or 3, updateVisual also swaps the empty drawable into the lit or unlit images
     * respectively.
     */
    private int mShowLeds = 0;//0 -- All positions, otherwise only used bits; 2 -- On LEDs blank, 3 -- Off LEDs blank
    private int mShowBorder = 0;//0--None, 1--Normal, etc.
    private boolean mLearnerMode = false;
    /**
     * Scratch arrays reused on every frame, so drawing allocates nothing for the time parts.
     */
    private int[] mParts = new int[3]; //h,m,s
    private int[] mParts2 = new int[6];//h1,h2,m1,m2,s1,s2
    /**
     * Holds the learner labels and the digital text "hh:mm:ss", which takes 8 chars. In 12-hour
     * mode a space and the AM/PM string follow, so that string must fit the remaining 7 chars.
     */
    private char[] mBuilder = new char[16];
    //Compare:
    private int[] mLastParts = new int[3]; //h,m,s
    private int[] mLastParts2 = new int[6];//h1,h2,m1,m2,s1,s2

    /**
     * Sets up three paints: left-aligned text for the digital clock, learner labels whose
     * alignment is set again before each use, and a black fill that erases and also draws the
     * bitmaps.
     */
    public NibbleTimeImage(Context c) {
        mContext = c;
        resetLastUpdate();
        mTextPaint = new Paint();
        mTextPaint.setTextAlign(Align.LEFT);
        mTextPaint.setTextSize(DEFAULTCLOCKFONTSIZE);
        mTextPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG |
                Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        // Cached at the default sizes; updatePositions refreshes them after zoom changes the text
        // size.
        mTextAscent = mTextPaint.getFontMetricsInt().ascent;
        mTextDescent = mTextPaint.getFontMetricsInt().descent;
        mLearnerPaint = new Paint();
        mLearnerPaint.setTextAlign(Align.RIGHT);
        mLearnerPaint.setTextSize(DEFAULTTEXTFONTSIZE);
        mLearnerPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        mLearnerPaint.setFlags(Paint.ANTI_ALIAS_FLAG |
                Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        mLearnerAscent = mLearnerPaint.getFontMetricsInt().ascent;
        mLearnerDescent = mLearnerPaint.getFontMetricsInt().descent;
        mImagePaint = new Paint();
        mImagePaint.setColor(Color.BLACK);
        mImagePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The reference size is 7 LEDs of the empty drawable plus 45 px of spacing plus a border on
     * both sides. Example: a 20 px LED gives 140 + 45 + 20 = 205 px, so a 410 px width allows zoom
     * 2.0.
     */
    public static float getMaximumZoom(Context c, int maxwidth, int maxheight) {
        //The zoom will be in relation with canvas:
        //Dimension of NibbleTimeImage Image (Proportion)
        int maxx = c.getResources()
                .getDrawable(R.drawable.empty).getIntrinsicWidth() * 7 + 5 * 9 + 2 * BORDERSIZE;
        int maxy = c.getResources()
                .getDrawable(R.drawable.empty).getIntrinsicHeight() * 7 + 5 * 9 + 2 * BORDERSIZE;
        // The smaller ratio is taken so the image fits in both directions.
        return Math.min(maxwidth / (float) maxx, maxheight / (float) maxy);
    }

    /**
     * Uses the full default display size as the available area.
     */
    public static float getMaximumZoom(Context c) {
        Display dis = ((WindowManager)
                c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return getMaximumZoom(c, dis.getWidth(), dis.getHeight());
    }

    /**
     * Draws the changes since the last frame into mImage, then copies the whole bitmap to the
     * canvas at its origin.
     */
    public void paintToCanvas(Canvas c) {
        createCurrentClockImage();
        c.drawBitmap(mImage, 0, 0, null);
    }

    /**
     * Returns the internal bitmap itself, which later frames keep drawing into.
     */
    public Bitmap getBitmap() {
        createCurrentClockImage();
        return mImage;
    }

    /**
     * Reads the clock into mTimeInstance but leaves mLastUpdate alone, so asking again before a
     * draw gives the same answer.
     */
    public boolean needUpdate() {
        boolean doupdate = false;
        mTimeInstance.setToNow();
        // Modes 1 and 3 show no seconds, so only hour and minute are compared. Example: 09:59:30
        // packs to 95930 in the other modes. Any difference counts, so midnight updates too.
        if (mDisplayMode == 3 || mDisplayMode == 1) {
            doupdate = (mLastUpdate.hour * 100 + mLastUpdate.minute) !=
                    (mTimeInstance.hour * 100 + mTimeInstance.minute);
        } else {
            doupdate = (mLastUpdate.hour * 10000 +
                    mLastUpdate.minute * 100 + mLastUpdate.second) !=
                    (mTimeInstance.hour * 10000 +
                            mTimeInstance.minute * 100 + mTimeInstance.second);
        }
        return doupdate;
    }

    /**
     * Estimates a zoom that fits the current mode into the canvas. nx and ny count LED columns and
     * rows, estx and esty add fractions of an LED, and spacingx and spacingy add spacing units
     * beyond the gaps between LEDs.
     */
    public float getMaximumZoom(int orientation) {
        int nx = 6;
        int ny = 4;
        // esty starts at 1 to leave a row free, for example for the digital text below the grid.
        float estx = 0, esty = 1;
        int spacingx = 4, spacingy = 2;
        //Mode
        if (mDisplayMode == 3) {
            nx = 2;
            ny = 6;
            spacingx = 2;
        } else if (mDisplayMode == 2) {
            nx = 3;
            ny = 6;
            spacingx = 2;
        } else if (mDisplayMode == 1) {
            nx -= 2;
            spacingx -= 2;
        }
        //Learner mode
        if (mLearnerMode) {
            spacingx += 1;
            spacingy += 1;
            estx += 0.5;
            esty += 0.5;
        }
        //Hours Mode
        if (mHoursMode == 2) {
            spacingx += 1;
            estx += 0.5;
        }
        //Add border space:
        int bordersizex = 0;
        int bordersizey = 0;
        // Ads reserve 96 px on one axis instead of the border margin on both.
        if (mAds) {
            // Portrait reserves the space vertically. Any other value reserves it horizontally.
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                spacingy += 4;
                bordersizey = 96;//Border must be avoid by zoom
            } else {
                spacingx += 4;
                bordersizex = 96;//Border must be avoid by zoom
            }
        } else if (mShowBorder != 0) {
            //Border must be avoid by zoom
            bordersizex = 2 * BORDERSIZE;
            bordersizey = 2 * BORDERSIZE;
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                spacingy += 2;
            } else {
                spacingx += 2;
            }
        }
        //Automatic Calculated Dimension (Proportion)
        int h = mContext.getResources()
                .getDrawable(R.drawable.empty).getIntrinsicHeight();
        int w = mContext.getResources()
                .getDrawable(R.drawable.empty).getIntrinsicWidth();
        // Example: in mode 2 with 24-hour time, no learner mode, no ads and no border, sx = 3w +
        // (3+2-1)*5 and sy = 7h + 35. With a 20 px LED that is 80 and 175, so on 480x800 the zoom
        // is min(6.0, 4.57) = 4.57.
        int sx = (int) ((nx + estx) * w + (nx + spacingx - 1) * DEFAULTSPACING);
        int sy = (int) ((ny + esty) * h + (ny + spacingy - 1) * DEFAULTSPACING);
        return Math.min((float) (mCanvasWidth - bordersizex) / sx,
                (float) (mCanvasHeight - bordersizey) / sy);
    }

    public float getMaximumZoom() {
        return getMaximumZoom(mOrientation);
    }

    public void setWidth(int width) {
        mCanvasWidth = width;
    }

    public void setHeight(int height) {
        mCanvasHeight = height;
    }

    public void setLedColor(int color) {
        mLedColor = color;
    }

    public void setAds(boolean a) {
        mAds = a;
    }

    /**
     * Also resets the display mode (portrait gives 2, anything else gives 0), so setDisplayMode
     * must come after it to keep a chosen mode.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
        mDisplayMode = (mOrientation == Configuration.ORIENTATION_PORTRAIT) ? 2 : 0;
    }

    public void setZoom(float zoom) {
        mZoom = zoom;
    }

    public void setHoursMode(int hoursmode) {
        mHoursMode = hoursmode;
    }

    public void setDisplayMode(int displaymode) {
        mDisplayMode = displaymode;
    }

    public void setDigitalClock(int digitalclock) {
        mDigitalClock = digitalclock;
    }

    public void setShowLeds(int show) {
        mShowLeds = show;
    }

    public void setShowBorder(int show) {
        mShowBorder = show;
    }

    public void setLearnerMode(boolean learner) {
        mLearnerMode = learner;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public int getCurrentColor() {
        return mCurrentColor;
    }

    public int getHoursMode() {
        return mHoursMode;
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }

    public int getShowLeds() {
        return mShowLeds;
    }

    /**
     * Centers the grid on the canvas. It needs the canvas size and mLedOffImage, so it runs only
     * after updateVisual has loaded the images.
     */
    private void updatePositions() {
        //Zooming the time text:
        mTextPaint.setTextSize(DEFAULTCLOCKFONTSIZE * mZoom);
        mLearnerPaint.setTextSize(DEFAULTTEXTFONTSIZE * mZoom);
        mTextAscent = mTextPaint.getFontMetricsInt().ascent;
        mTextDescent = mTextPaint.getFontMetricsInt().descent;
        mLearnerAscent = mLearnerPaint.getFontMetricsInt().ascent;
        mLearnerDescent = mLearnerPaint.getFontMetricsInt().descent;
        //Recalculate the new spacing:
        //Spacing never grows beyond the default
        mSpacingX = (int) ((mZoom < 1.0f ? mZoom : 1.0f) * DEFAULTSPACING);
        mSpacingY = (int) ((mZoom < 1.0f ? mZoom : 1.0f) * DEFAULTSPACING);
        //Start from center:
        int nx = 6;
        int ny = 4;
        float estx = 0, esty = 0;
        // The extra gaps match the layouts: mode 0 adds 2 for the separators between digit pairs,
        // learner mode adds half an LED plus a gap for labels, and 12-hour mode adds the same for
        // the AM/PM LEDs.
        int spacingx = 2, spacingy = 0;
        //Mode
        if (mDisplayMode == 3) {
            nx = 2;
            ny = 6;
            spacingx = 0;
        } else if (mDisplayMode == 2) {
            nx = 3;
            ny = 6;
            spacingx = 0;
        } else if (mDisplayMode == 1) {
            nx -= 2;
            spacingx -= 2;
        }
        //Learner mode
        if (mLearnerMode) {
            spacingx += 1;
            spacingy += 1;
            estx += 0.5;
            esty += 0.5;
        }
        //Hours Mode
        if (mHoursMode == 2) {
            spacingx += 1;
            estx += 0.5;
        }
        //Automatic Calculated Dimension (Proportion)
        int h = mLedOffImage.getHeight();
        int w = mLedOffImage.getWidth();
        int sy = (int) ((ny + esty) * h);
        int sx = (int) ((nx + estx) * w);
        // Example: mode 2 on a 480 px width with 40 px LEDs and 5 px spacing gives sx = 120 and 2
        // gaps of 5, so mStartX = (480 - 130) / 2 = 175.
        mStartY = (mCanvasHeight - sy - (ny + spacingy - 1) * mSpacingY) / 2;
        mStartX = (mCanvasWidth - sx - (nx + spacingx - 1) * mSpacingX) / 2;
    }

    /**
     * Takes height first. It repositions and repaints everything only when a dimension actually
     * changes.
     */
    public void updateSize(int height, int width) {
        if (mCanvasHeight != height ||
                mCanvasWidth != width) {
            mCanvasHeight = height;
            mCanvasWidth = width;
            updatePositions();
            createFirstClockImage();
        }
    }

    /**
     * Goes through setOrientation, so a change also resets the display mode before the full
     * repaint.
     */
    public void updateOrientation(int orientation) {
        if (mOrientation != orientation) {
            setOrientation(orientation);
            updatePositions();
            createFirstClockImage();
        }
    }

    /**
     * Applies the color and show-LEDs choices and the zoom: it loads the four LED bitmaps, then
     * repositions and paints a full frame.
     */
    public void updateVisual() {
        mCurrentColor = mLedColor;
        if (mCurrentColor == 0) {//Random
            // Yields 1 to 8. A value of 8, for example from Math.random() = 0.95 giving
            // round(6.65) + 1, falls outside 1 to 7 and takes row 0 on the next line.
            mCurrentColor = (int) Math.round(Math.random() * 7) + 1;
        }
        int colorindex = (mCurrentColor >= 1 && mCurrentColor <= 7) ? mCurrentColor - 1 : 0;
        mTextPaint.setARGB(COLORPREFS[colorindex][0], COLORPREFS[colorindex][1],
                COLORPREFS[colorindex][2], COLORPREFS[colorindex][3]);
        mLearnerPaint.setARGB(COLORPREFS[colorindex][0], COLORPREFS[colorindex][1],
                COLORPREFS[colorindex][2], COLORPREFS[colorindex][3]);
        //Loading selected images:
        mLedOnImage = getLedImage(mContext.getResources().getDrawable(
                (mShowLeds == 2) ? R.drawable.empty : COLORPREFS[colorindex][4]));
        // In show mode 3 the unlit image becomes the empty drawable, just as mode 2 does for the
        // lit one.
        mLedOffImage = getLedImage(mContext.getResources().getDrawable(
                (mShowLeds == 3) ? R.drawable.empty : COLORPREFS[colorindex][5]));
        // Half the zoom, for the two stacked AM/PM LEDs.
        mLedOn2Image = getLedImage(mContext.getResources().getDrawable(
                (mShowLeds == 2) ? R.drawable.empty : COLORPREFS[colorindex][4]), mZoom / 2.0f);
        mLedOff2Image =
                getLedImage(mContext.getResources().getDrawable(
                        ((mShowLeds == 3) ? R.drawable.empty : COLORPREFS[colorindex][5])),
                        mZoom / 2.0f);
        //Recalculate positions using zoom, etc:
        updatePositions();
        createFirstClockImage();
    }

    private Bitmap getLedImage(Drawable drawable) {
        return getLedImage(drawable, mZoom);
    }

    /**
     * The drawable must be a BitmapDrawable, or the cast throws. Its intrinsic size is taken as
     * the source area and scaled with filtering, so a 20 px LED at zoom 2.5 becomes 50 px.
     */
    private Bitmap getLedImage(Drawable drawable, float zoom) {
        BitmapDrawable bmpd = (BitmapDrawable) drawable;
        //Automatic Calculated Dimension:
        int dimension_h = drawable.getIntrinsicHeight();
        int dimension_w = drawable.getIntrinsicWidth();
        //Setting Zoom Matrix:
        mMatrixForScale.reset();
        mMatrixForScale.postScale(zoom, zoom);
        return Bitmap.createBitmap(bmpd.getBitmap(), 0, 0,
                dimension_w, dimension_h, mMatrixForScale, true);
    }

    /**
     * Builds a fresh black bitmap and paints every LED for the current time. It needs mLedOffImage
     * and the positions from updatePositions.
     */
    private void createFirstClockImage() {
        mImage = Bitmap.createBitmap(mCanvasWidth, mCanvasHeight,
                Bitmap.Config.ARGB_8888);
        mImage.eraseColor(Color.BLACK);
        mCanvas = new Canvas(mImage);
        // The black panel is drawn inside the inset, and the border drawable is then stretched
        // over the whole canvas.
        if (mShowBorder != 0) {
            mCanvas.drawRect(BORDERSIZE, BORDERSIZE, mCanvasWidth - BORDERSIZE,
                    mCanvasHeight - BORDERSIZE, mImagePaint);
            Drawable d = mContext.getResources().getDrawable(BORDERPREFS[mShowBorder - 1]);
            d.setBounds(0, 0, mCanvasWidth, mCanvasHeight);
            d.draw(mCanvas);
        }
        //Automatic Calculated Dimension:
        int startx = mStartX;
        int starty = mStartY;
        int h = mLedOffImage.getHeight();
        int w = mLedOffImage.getWidth();
        // Labels are right-aligned, ending half an LED width into the grid area, and the LED
        // columns start one gap after them.
        if (mLearnerMode) {
            mLearnerPaint.setTextAlign(Align.RIGHT);
            startx += (w / 2);
            int textheight = (-mLearnerAscent) + mLearnerDescent;
            // Centers the label on the LED row and converts to a baseline. Example: h = 40, ascent
            // -11 and descent 3 give textheight 14 and a baseline at starty + 13 + 11.
            int starty_for_text = starty + ((h - textheight) / 2) - mLearnerAscent;
            // Labels run from the top weight down: 32 to 1 for six-row modes and 8 to 1 otherwise.
            int toprow = (mDisplayMode == 3 || mDisplayMode == 2) ? 5 : 3;
            for (int i = toprow; i > -1; --i) {
                String no = Integer.toString(POWERS[i]);
                mCanvas.drawText(no, startx, starty_for_text, mLearnerPaint);
                starty_for_text += h + mSpacingY;
            }
            startx += mSpacingX;
        }
        //Getting the actual time:
        mTimeInstance.setToNow();
        // mTimeInstance is a shared field that needUpdate and createCurrentClockImage also
        // overwrite.
        mParts[0] = mTimeInstance.hour;
        mParts[1] = mTimeInstance.minute;
        mParts[2] = mTimeInstance.second;
        int time = mParts[0] * 10000 + mParts[1] * 100 + mParts[2];
        // PM starts at 12:00:00, and 12-hour conversion at 13:00:00. The flag is taken from the
        // packed time before it is adjusted.
        boolean pm = time >= 120000;
        // Example: 13:05:00 shows hour 1, 12:30 stays 12, and 00:15 stays 0.
        if (mHoursMode == 2 && time >= 130000) {//Adjusting to 12 hours if PM
            time -= 120000;
            mParts[0] -= 12;
        }
        // One column per part with bit 5 on top. Example: minute 37 is 100101, so bits 5, 2 and 0
        // are lit.
        if (mDisplayMode == 3 || mDisplayMode == 2) {
            final int rows = 6;
            final int columns = (mDisplayMode == 3) ? 2 : 3;
            for (int c = 0; c < columns; ++c) {
                int y = starty;
                for (int l = rows - 1; l >= 0; --l) {
                    // Mode 0 draws every position. Other modes draw only the positions marked in
                    // the layout, and modes 2 and 3 also skip the lit or unlit LEDs.
                    if (mShowLeds == 0 || LAYOUTHMS[l][c] == 1) {
                        if ((mParts[c] & POWERS[l]) > 0) {
                            if (mShowLeds != 3) {
                                mCanvas.drawBitmap(mLedOnImage, startx, y, mImagePaint);
                            }
                        } else {
                            if (mShowLeds != 2) {
                                mCanvas.drawBitmap(mLedOffImage, startx, y, mImagePaint);
                            }
                        }
                    }
                    y += h + mSpacingY;
                }
                startx += w + mSpacingX;
            }
        } else {
            //Digits h1,h2,m1,m2,s1,s2 with gaps between the pairs
            mParts2[0] = mParts[0] / 10;
            mParts2[1] = mParts[0] % 10;
            mParts2[2] = mParts[1] / 10;
            mParts2[3] = mParts[1] % 10;
            mParts2[4] = mParts[2] / 10;
            mParts2[5] = mParts[2] % 10;
            int y = starty;
            int x = startx;
            final int columns = (mDisplayMode == 1) ? 4 : 6;
            final int separator_i = (mDisplayMode == 1) ? 2 : 4;
            for (int l = 3; l >= 0; --l) {
                x = startx;
                for (int c = 0; c < columns; ++c) {
                    if (mShowLeds == 0 || LAYOUTHHMMSS[l][c] == 1) {
                        if ((mParts2[c] & POWERS[l]) > 0) {
                            if (mShowLeds != 3) {
                                mCanvas.drawBitmap(mLedOnImage, x, y, mImagePaint);
                            }
                        } else {
                            if (mShowLeds != 2) {
                                mCanvas.drawBitmap(mLedOffImage, x, y, mImagePaint);
                            }
                        }
                    }
                    x += w + mSpacingX;
                    // An extra gap follows columns 1 and 3 in mode 0 and only column 1 in mode 1,
                    // splitting the digits into pairs.
                    if (c % 2 == 1 && c < separator_i) {
                        x += mSpacingX;
                    }
                }
                y += h + mSpacingY;
            }
            //AM/PM LEDs go right after the last column
            startx = x;
        }
        // AM lights the upper half-size LED and PM the lower one. Both are offset by the height of
        // the lit half-size image.
        if (mHoursMode == 2) {
            int y = starty;
            if (pm) {
                if (mShowLeds != 2) {
                    mCanvas.drawBitmap(mLedOff2Image, startx, y, mImagePaint);
                }
                if (mShowLeds != 3) {
                    y += mLedOn2Image.getHeight();
                    mCanvas.drawBitmap(mLedOn2Image, startx, y, mImagePaint);
                }
            } else {
                if (mShowLeds != 3) {
                    mCanvas.drawBitmap(mLedOn2Image, startx, y, mImagePaint);
                }
                if (mShowLeds != 2) {
                    y += mLedOn2Image.getHeight();
                    mCanvas.drawBitmap(mLedOff2Image, startx, y, mImagePaint);
                }
            }
        }
        // After a full repaint the reference becomes the epoch-zero moment, so the next diff
        // compares against that moment's fields rather than the time just drawn.
        resetLastUpdate();
    }

    private void resetLastUpdate() {
        //Epoch zero, so the next update redraws against time zero
        mLastUpdate.set(0);
    }

    /**
     * Without mImage, which exists only once createFirstClockImage has run, it logs and draws
     * nothing.
     */
    private void createCurrentClockImage() {
        if (mImage != null) {
            mTimeInstance.setToNow();
            createClockImage(mTimeInstance, mLastUpdate);
        } else {
            Log.e("NibbleTimeImage", "mImage is NULL");
        }
    }

    //Draws only the LEDs that changed between then and now
    private void createClockImage(Time now, Time then) {
        //Automatic Calculated Dimension:
        int startx = mStartX, starty, h, w;
        //Calculating FROM time:
        mLastParts[0] = then.hour;
        // Repaints only the LEDs whose bit differs between then and now. The fields of then are
        // copied first because callers pass mLastUpdate itself, which is overwritten with the
        // current time just below; copying afterwards would make both times equal and nothing
        // would be drawn.
        mLastParts[1] = then.minute;
        mLastParts[2] = then.second;
        int lasttime = mLastParts[0] * 10000 + mLastParts[1] * 100 + mLastParts[2];
        //Recalculating for next frames:
        mLastUpdate.setToNow();
        // Taken before the 12-hour adjustment, like pm below.
        boolean lastpm = lasttime >= 120000;
        if (mHoursMode == 2 && lasttime >= 130000) {//Adjusting to 12 hours if PM:
            lasttime -= 120000;
            mLastParts[0] -= 12;
        }
        //Calculating TO time:
        mParts[0] = now.hour;
        mParts[1] = now.minute;
        mParts[2] = now.second;
        int time = mParts[0] * 10000 + mParts[1] * 100 + mParts[2];
        boolean pm = time >= 120000;
        if (mHoursMode == 2 && time >= 130000) {//Adjusting to 12 hours if PM:
            time -= 120000;
            mParts[0] -= 12;
        }
        mParts2[0] = mParts[0] / 10;
        mParts2[1] = mParts[0] % 10;
        mParts2[2] = mParts[1] / 10;
        mParts2[3] = mParts[1] % 10;
        mParts2[4] = mParts[2] / 10;
        mParts2[5] = mParts[2] % 10;
        //Automatic Calculated Dimension:
        h = mLedOffImage.getHeight();
        w = mLedOffImage.getWidth();
        int y;
        // Mirrors the learner offset of createFirstClockImage, so both passes place the columns at
        // the same x.
        int limit = 2;
        if (mLearnerMode) {
            startx += w / 2 + mSpacingX;
            y = starty = mStartY;
        } else {
            y = starty = mStartY;
        }
        if (mDisplayMode == 3 || mDisplayMode == 2) {
            final int rows = 6;
            limit = mDisplayMode == 3 ? 2 : 3;
            //Draw the differences:
            for (int c = 0; c < limit; ++c) {//column
                y = starty;
                for (int l = rows - 1; l >= 0; --l) {//row
                    // Example: second 7 to 8 is 000111 to 001000, so four LEDs in the seconds
                    // column are repainted. Show modes 2 and 3 need no check here, since
                    // updateVisual already swapped the empty drawable into those images.
                    int sum = (mParts[c] & POWERS[l]);
                    if (sum != (mLastParts[c] & POWERS[l]) &&//What changed?
                            (mShowLeds == 0 ||
                                    LAYOUTHMS[l][c] == 1)) {
                        if (sum > 0) {
                            mCanvas.drawBitmap(mLedOnImage, startx, y, mImagePaint);
                        } else {
                            mCanvas.drawBitmap(mLedOffImage, startx, y, mImagePaint);
                        }
                    }
                    y += h + mSpacingY;
                }
                startx += w + mSpacingX;
            }
        } else {
            // The old time is split into digits the same way as the new one, so the two compare
            // digit by digit.
            mLastParts2[0] = mLastParts[0] / 10;
            mLastParts2[1] = mLastParts[0] % 10;
            mLastParts2[2] = mLastParts[1] / 10;
            mLastParts2[3] = mLastParts[1] % 10;
            mLastParts2[4] = mLastParts[2] / 10;
            mLastParts2[5] = mLastParts[2] % 10;
            //Digits h1,h2,m1,m2,s1,s2 with gaps between the pairs
            limit = (mDisplayMode == 1) ? 4 : 6;
            final int separator_i = (mDisplayMode == 1) ? 2 : 4;
            int x = startx;
            //Draw the differences:
            for (int l = 3; l >= 0; --l) {//row
                x = startx;
                for (int c = 0; c < limit; ++c) {//column
                    int sum = (mParts2[c] & POWERS[l]);
                    if (sum != (mLastParts2[c] & POWERS[l]) &&//What changed?
                            (mShowLeds == 0 ||
                                    LAYOUTHHMMSS[l][c] == 1)) {
                        if (sum > 0) {
                            mCanvas.drawBitmap(mLedOnImage, x, y, mImagePaint);
                        } else {
                            mCanvas.drawBitmap(mLedOffImage, x, y, mImagePaint);
                        }
                    }
                    x += w + mSpacingX;
                    // Same pair separators as in createFirstClockImage, so the diff lands on the
                    // LEDs already drawn.
                    if (c % 2 == 1 && c < separator_i) {
                        x += mSpacingX;
                    }
                }
                y += h + mSpacingY;
            }
            //AM/PM LEDs go right after the last column
            startx = x;
        }
        // After the grid loops y is just below the last row. Under each column, a half-LED-high
        // strip is erased and the current value is drawn centered there on every call.
        if (mLearnerMode) {
            int half_h = h / 2;
            int half_w = w / 2;
            int erasebottom = y + half_h;
            // Baseline placed so the top of the text sits at y.
            int starty_for_text = y + (-mLearnerAscent);
            startx = mStartX + w / 2 + mSpacingX;
            // Alignment is set again here because createFirstClockImage leaves the shared paint
            // right-aligned.
            mLearnerPaint.setTextAlign(Align.CENTER);
            //Draw the differences:
            if (mDisplayMode == 3 || mDisplayMode == 2) {
                limit = (mDisplayMode == 3) ? 2 : 3;
                for (int c = 0; c < limit; ++c) {//column
                    // Two decimal digits per column, so 45 is drawn as '4' and '5'.
                    int digit = mParts[c] / 10;
                    mBuilder[0] = TIMECHARS[digit];
                    digit = mParts[c] % 10;
                    mBuilder[1] = TIMECHARS[digit];
                    mCanvas.drawRect(startx, y, startx + w,
                            erasebottom, mImagePaint);//erase old
                    mCanvas.drawText(mBuilder, 0, 2,
                            startx + half_w, starty_for_text, mLearnerPaint);//Drawing new
                    startx += w + mSpacingX;
                }
            } else {
                limit = (mDisplayMode == 1) ? 4 : 6;
                final int separator_i = (mDisplayMode == 1) ? 2 : 4;
                for (int c = 0; c < limit; ++c) {//column
                    // Modes 0 and 1 already hold a single digit per column.
                    mBuilder[0] = TIMECHARS[mParts2[c]];
                    mCanvas.drawRect(startx, y, startx + w,
                            erasebottom, mImagePaint);//erase old
                    mCanvas.drawText(mBuilder, 0, 1,
                            startx + half_w, starty_for_text, mLearnerPaint);//Drawing new
                    //Next Position
                    startx += w + mSpacingX;
                    if (c % 2 == 1 && c < separator_i) {
                        startx += mSpacingX;
                    }
                }
            }
        }
        //AM/PM indicator changed:
        if (mHoursMode == 2 && lastpm != pm) {
            // Redrawn only when AM or PM flips, with the same stacking as the full repaint.
            y = starty;
            if (pm) {
                mCanvas.drawBitmap(mLedOff2Image, startx, y, mImagePaint);
                y += mLedOn2Image.getHeight();
                mCanvas.drawBitmap(mLedOn2Image, startx, y, mImagePaint);
            } else {
                mCanvas.drawBitmap(mLedOn2Image, startx, y, mImagePaint);
                y += mLedOn2Image.getHeight();
                mCanvas.drawBitmap(mLedOff2Image, startx, y, mImagePaint);
            }
        }
        // With the digital clock off, or with the packed time unchanged, the text stays as it is.
        if (mDigitalClock == 0 || time == lasttime) {
            return;
        }
        // Values other than 1 and 2 keep octal.
        int base = 8;//Default Octal
        if (mDigitalClock == 1) {
            base = 10;
        } else if (mDigitalClock == 2) {
            base = 16;
        }
        //Text
        int digit;
        int length = 0;
        // Each part becomes two digits, quotient then remainder, which holds while the part stays
        // below base squared. Example: base 16 and 23:59:07 give "17:3b:07", and base 8 turns hour
        // 23 into "27".
        for (int i = 0; i < 3; ++i) {
            digit = mParts[i] / base;
            mBuilder[length++] = TIMECHARS[digit];
            digit = mParts[i] % base;
            mBuilder[length++] = TIMECHARS[digit];
            mBuilder[length++] = ':';
        }
        // Drops the colon after the seconds, leaving 8 chars.
        --length;//Minus last :
        if (mHoursMode == 2) {
            mBuilder[length++] = ' ';
            String pmtext;
            if (pm) {
                pmtext = mContext.getResources().getString(R.string.text_pm);
            } else {
                pmtext = mContext.getResources().getString(R.string.text_am);
            }
            for (int j = 0; j < pmtext.length(); j++) {
                mBuilder[length++] = pmtext.charAt(j);
            }
        }
        // The text is centered horizontally, and its box is erased before drawing.
        int textwidth = (int) mTextPaint.measureText(mBuilder, 0, length);
        int boxheight = (-mTextAscent) + mTextDescent;
        startx = (mCanvasWidth - textwidth) / 2;
        // The top of the text box sits one and a half box heights plus 15 px above the canvas
        // bottom.
        starty = mCanvasHeight - (int) (boxheight * 1.5) - DEFAULTSPACING - 10;
        // Drawing at top + boxheight - descent puts the baseline at top minus ascent, so the text
        // fills the erased box.
        mCanvas.drawRect(startx, starty, startx + textwidth,
                starty + boxheight, mImagePaint);
        mCanvas.drawText(mBuilder, 0, length, startx,
                starty + boxheight - mTextDescent, mTextPaint);
    }
}
