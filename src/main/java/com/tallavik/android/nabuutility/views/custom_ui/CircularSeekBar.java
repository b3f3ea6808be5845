/*
 * Draws an arc-shaped progress indicator: a track arc from a start angle through a sweep, a second
 * arc covering the current progress, an optional centre bitmap and a text label. init reads the
 * configuration from styled attributes and builds the Paint objects. recalculate turns max and
 * progress into angles, arc paths and a pointer position. onMeasure must run before the first
 * onDraw, because it sets the radii and builds the paths that onDraw draws. Progress changes go
 * through updateProgress, either at once or animated from zero, and notify the optional listener;
 * colors and progress are kept across recreation through a Bundle.
 */
package com.tallavik.android.nabuutility.views.custom_ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.tallavik.android.nabuutility.AppStyleables;
import com.tallavik.android.nabuutility.R;

public class CircularSeekBar extends View {

    /**
     * Pixels per dp, used to scale every size attribute read in readAttributes.
     */
    private final float density = getResources().getDisplayMetrics().density;
    private int max;
    private int progress;
    private final float minimumSize = 48f;

    private Path trackPath;
    private Path progressPath;

    private RectF arcBounds = new RectF();

    /**
     * Degrees, normalised to [0, 360) and measured the way Canvas arcs are, clockwise from the
     * positive x axis.
     */
    private float startAngle;
    private float endAngle;

    /**
     * sweepAngle spans the whole track, pointerAngle is the absolute angle of the progress end,
     * and progressAngle is that end's distance from startAngle.
     */
    private float sweepAngle;
    private float progressAngle;
    private float pointerAngle;

    private int pointerColor = DEFAULT_POINTER_COLOR;
    private static final int DEFAULT_POINTER_COLOR = Color.argb(235, 74, 138, 255);
    private int pointerHaloColor = DEFAULT_HALO_COLOR;
    private static final int DEFAULT_HALO_COLOR = Color.argb(135, 74, 138, 255);
    private int pointerHaloColorOnTouch = DEFAULT_HALO_COLOR_ON_TOUCH;
    private static final int DEFAULT_HALO_COLOR_ON_TOUCH = Color.argb(135, 74, 138, 255);

    private String text;

    private int circleColor = -12303292;
    private int circleFillColor = 0x0;
    private int circleProgressColor = DEFAULT_PROGRESS_COLOR;
    private static final int DEFAULT_PROGRESS_COLOR = Color.argb(235, 74, 138, 255);
    private int pointerAlpha = 135;
    private int pointerAlphaOnTouch = 100; 

    /**
     * Arc radii in pixels, set in onMeasure and used to build arcBounds around the origin.
     */
    private float radiusX;
    private float radiusY;
    private float strokeWidth;
    private float pointerRadius;
    private float pointerHaloWidth;
    private float pointerStrokeWidth;

    private Paint circlePaint;
    private Paint circleFillPaint;
    private Paint progressPaint;
    private Paint progressBlurPaint;
    private Paint pointerPaint;
    private Paint progressHaloPaint;
    private Paint pointerHaloPaint;
    private Paint pointerStrokePaint;

    private boolean constrainToView;
    private boolean keepSquare;

    private boolean enabled = true;
    private boolean pressed = false;
    private boolean pointerPressed = false;
    private boolean touchEnabled;

    private Bitmap progressDrawableBitmap;
    private Bitmap completedBitmap;

    /**
     * x and y of the progress end in centre-origin coordinates, filled by updatePointerPosition.
     */
    private float[] pointerPosition = new float[2];

    private float maxHeight;
    private float maxWidth;

    private OnSeekBarChangeListener listener;

    private ValueAnimator animator;
    /**
     * The value the running animation is heading for, or 0 when none is; lets updateProgress
     * ignore repeated requests for the same target.
     */
    private int animatedTargetProgress;

    public CircularSeekBar(Context context) {
        super(context);
        init(null, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Size attributes are plain floats in dp multiplied by density, so a value of 7 on a density-2
     * screen gives a 14 px pointer radius.
     */
    private void readAttributes(TypedArray typedArray) {
        Drawable progressDrawable = typedArray.getDrawable(20);
        Drawable completedDrawable = typedArray.getDrawable(21);

        if (progressDrawable instanceof BitmapDrawable) {
            progressDrawableBitmap = ((BitmapDrawable) progressDrawable).getBitmap();
        }
        if (completedDrawable instanceof BitmapDrawable) {
            completedBitmap = ( (BitmapDrawable) completedDrawable).getBitmap();
        }
        text = typedArray.getString(22);

        maxWidth = typedArray.getFloat(5, 30f) * density;
        maxHeight = typedArray.getFloat(6, 30f) * density;
        pointerRadius = typedArray.getFloat(8, 7f) * density;
        pointerHaloWidth = typedArray.getFloat(9, 6f) * density;
        pointerStrokeWidth = typedArray.getFloat(10, 2f) * density;
        strokeWidth = typedArray.getFloat(7, 3f) * density;

        // Colors are read as strings. A string that cannot be parsed falls back to the default,
        // and a missing attribute keeps the field initialiser.
        String pointerColor = typedArray.getString(13);
        if (pointerColor != null) {
            try {
                this.pointerColor = Color.parseColor(pointerColor);
            } catch (IllegalArgumentException e) {
                this.pointerColor = DEFAULT_POINTER_COLOR;
            }
        }

        String pointerHaloColor = typedArray.getString(14);
        if (pointerHaloColor != null) {
            try {
                this.pointerHaloColor = Color.parseColor(pointerHaloColor);
            } catch (IllegalArgumentException e) {
                this.pointerHaloColor = DEFAULT_HALO_COLOR;
            }
        }

        String pointerHaloColorOnTouch = typedArray.getString(15);
        if (pointerHaloColorOnTouch != null) {
            try {
                this.pointerHaloColorOnTouch = Color.parseColor(pointerHaloColorOnTouch);
            } catch (IllegalArgumentException e) {
                this.pointerHaloColorOnTouch = DEFAULT_HALO_COLOR_ON_TOUCH;
            }
        }

        String circleColor = typedArray.getString(11);
        if (circleColor != null) {
            try {
                this.circleColor = Color.parseColor(circleColor);
            } catch (IllegalArgumentException e) {
                this.circleColor = Color.DKGRAY;
            }
        }

        String circleProgressColor = typedArray.getString(12);
        if (circleProgressColor != null) {
            try {
                this.circleProgressColor = Color.parseColor(circleProgressColor);
            } catch (IllegalArgumentException e) {
                this.circleProgressColor = DEFAULT_PROGRESS_COLOR;
            }
        }

        String circleFillColor = typedArray.getString(19);
        if (circleFillColor != null) {
            try {
                this.circleFillColor = Color.parseColor(circleFillColor);
            } catch (IllegalArgumentException e) {
                this.circleFillColor = 0x0;
            }
        }

        // The idle alpha is taken from the halo color. The on-touch alpha comes from its own
        // integer attribute and is reset to 100 when outside 0..255.
        pointerAlpha = Color.alpha(this.pointerHaloColor);
        pointerAlphaOnTouch = typedArray.getInt(16, 100);
        if (pointerAlphaOnTouch > 255 || pointerAlphaOnTouch < 0) {
            pointerAlphaOnTouch = 100;
        }

        max = typedArray.getInt(1, 100);
        progress = typedArray.getInt(0, 0);
        constrainToView = typedArray.getBoolean(4, false);
        keepSquare = typedArray.getBoolean(3, true);
        touchEnabled = typedArray.getBoolean(2, false);

        // Normalises negative input too: -90 % 360 is -90, adding 360 gives 270, and % 360 keeps
        // 270.
        startAngle = ((typedArray.getFloat(17, 270f) % 360.0f) + 360.0f) % 360.0f;
        endAngle = ((typedArray.getFloat(18, 270f) % 360.0f) + 360.0f) % 360.0f;
        // Equal angles would give a zero sweep; moving the end back by 0.1 turns the track into a
        // 359.9-degree near-full circle instead.
        if (startAngle == endAngle)
            endAngle -= 0.1f;
    }

    /**
     * Rebuilds every Paint from the current color and size fields, so it runs after readAttributes
     * and again after colors are restored.
     */
    private void initPaints() {
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setDither(true);
        circlePaint.setColor(circleColor);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeJoin(Paint.Join.ROUND);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);

        circleFillPaint = new Paint();
        circleFillPaint.setAntiAlias(true);
        circleFillPaint.setDither(true);
        circleFillPaint.setColor(circleFillColor);
        circleFillPaint.setStyle(Paint.Style.FILL);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setDither(true);
        progressPaint.setColor(circleProgressColor);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeJoin(Paint.Join.ROUND);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        progressBlurPaint= new Paint();
        // A copy of progressPaint with an added blur whose radius is 5 dp.
        progressBlurPaint.set(progressPaint);
        progressBlurPaint.setMaskFilter(new BlurMaskFilter(5f * density, BlurMaskFilter.Blur.NORMAL));

        pointerPaint = new Paint();
        pointerPaint.setAntiAlias(true);
        pointerPaint.setDither(true);
        pointerPaint.setStyle(Paint.Style.FILL);
        pointerPaint.setColor(pointerColor);
        pointerPaint.setStrokeWidth(pointerRadius);


        progressHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressHaloPaint.setColor(circleProgressColor);
        progressHaloPaint.setAlpha(pointerAlpha);

        pointerHaloPaint = new Paint();
        pointerHaloPaint.set(pointerPaint);
        pointerHaloPaint.setColor(pointerHaloColor);
        pointerHaloPaint.setAlpha(pointerAlpha);
        // The halo stroke covers the pointer radius plus the halo width.
        pointerHaloPaint.setStrokeWidth(pointerRadius + pointerHaloWidth);

        pointerStrokePaint = new Paint();
        pointerStrokePaint.set(pointerPaint);
        pointerStrokePaint.setStrokeWidth(pointerStrokeWidth);
        pointerStrokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Clockwise distance from start to end: start 135 and end 45 give (360 - 90) % 360 = 270, and
     * start 270 with end 269.9 gives 359.9. A non-positive result is treated as a full 360-degree
     * circle.
     */
    private void updateSweepAngle() {
        sweepAngle = (360 - (startAngle - endAngle)) % 360;
        if (sweepAngle <= 0) {
            sweepAngle = 360;
        }
    }

    /**
     * Wraps negative differences: start 270 and pointer 30 give -240, which becomes 120.
     */
    private void updateProgressAngle() {
        progressAngle = (pointerAngle - startAngle);
        progressAngle = progressAngle < 0 ? (360 + progressAngle) : progressAngle;
    }

    private void updatePointerAngle() {
        // The float cast avoids integer division, and progress above max is clamped to the end of
        // the sweep. For example, progress 25, max 100, sweep 270 and start 135 give 0.25 * 270 +
        // 135 = 202.5 degrees.
        float angle = (float) progress / max;
        angle = progress > max ? 1f : angle;
        pointerAngle = angle * sweepAngle + startAngle;
        pointerAngle %= 360;
    }

    /**
     * Places the pointer at the end of the progress arc. When getPosTan fails, as on an empty
     * progress path, it falls back to the start of the track.
     */
    private void updatePointerPosition() {
        PathMeasure pathMeasure = new PathMeasure(progressPath, false);
        if (!pathMeasure.getPosTan(pathMeasure.getLength(), pointerPosition, null)) {
            new PathMeasure(trackPath, false).getPosTan(0, pointerPosition, null);
        }
    }

    /**
     * Both paths are rebuilt each time with the same bounds and start angle, so the progress arc
     * always overlays the start of the track.
     */
    private void updatePaths() {
        trackPath = new Path();
        trackPath.addArc(arcBounds, startAngle, sweepAngle);

        progressPath = new Path();
        progressPath.addArc(arcBounds, startAngle, progressAngle);
    }

    private void updateBounds() {
        arcBounds.set(-radiusX, -radiusY, radiusX, radiusY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paths are built around the origin, so the canvas origin is moved to the view centre
        // before drawing.
        canvas.translate(getWidth() / 2, getHeight() / 2);

        canvas.drawPath(trackPath, circlePaint);
        canvas.drawPath(progressPath, progressPaint);
        // The outline ring around the pointer is drawn only while pointerPressed is set.
        if (pointerPressed) {
            canvas.drawCircle(pointerPosition[0], pointerPosition[1], pointerRadius + pointerHaloWidth + pointerStrokeWidth / 2, pointerStrokePaint);
        }

        // The bitmap is chosen by comparing the raw progress with 99, whatever max is.
        if(progressDrawableBitmap != null && progress<=99) {
            canvas.drawBitmap(progressDrawableBitmap, -(progressDrawableBitmap.getWidth() / 2), -(progressDrawableBitmap.getHeight() / 2), null);
        }
        if (completedBitmap != null && progress>99)
        {
            canvas.drawBitmap(completedBitmap,-(completedBitmap.getWidth()/ 2),-(completedBitmap.getHeight()/2),null);
        }
        // A new Paint is created on every draw, sized by the badge_text dimension.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(getResources().getDimension(R.dimen.badge_text));
        drawLabel(canvas, p, text);
    }

    /**
     * Centres the label horizontally, with its baseline one and a half text heights above the view
     * centre; null text draws nothing.
     */
    private void drawLabel(Canvas canvas,Paint paint, String text) {
        if (text == null)
            return;
        Rect bounds = new Rect();
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, 0, -(bounds.height() * 1.5f), paint);
    }   

    /**
     * Derives the value from the current angles rather than from the field: max 100, progressAngle
     * 67.5 and sweep 270 round to 25.
     */
    public int getProgress() {
        int progress;
        progress = Math.round(max * progressAngle / sweepAngle);
        return progress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /**
     * A value equal to the current one returns without notifying, and so does a value equal to the
     * target of an animation still running; any other running animation is cancelled first.
     */
    public void updateProgress(final int progress, boolean fromUser) {
        if (this.progress == progress)
            return;
        else if (animator != null && animator.isRunning() && animatedTargetProgress == progress)
            return;
        if (animator != null) {
            animator.cancel();
            animatedTargetProgress = 0;
        }
        // User-originated changes animate from 0, not from the current value, up to the target
        // over one second, recomputing and redrawing on each frame.
        if (fromUser) {
            animatedTargetProgress = progress;
            animator = ValueAnimator.ofInt(0, progress);
            animator.setDuration(1000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    CircularSeekBar.this.progress = val;
                    recalculate();
                    invalidate();
                    // The listener is told only when the final value is reached, with fromUser
                    // passed as false, and the pending target is then cleared.
                    if (val == progress) {
                        if (listener != null)
                            listener.onProgressChanged(CircularSeekBar.this, progress, false);
                        animatedTargetProgress = 0;
                    }
                }
            });
            animator.start();
        }
        else {
            // The immediate path stores the value, notifies the listener, then rebuilds the
            // geometry and redraws.
            this.progress = progress;
            if (listener != null)
                listener.onProgressChanged(CircularSeekBar.this, progress, false);
            recalculate();
            invalidate();
        }
    }

    /**
     * The inverse of updatePointerAngle: stores an absolute angle and converts its distance from
     * the start back to the max scale.
     */
    private void setProgressBasedOnAngle(float angle) {
        pointerAngle = angle;
        updateProgressAngle();
        progress = Math.round(max * progressAngle / sweepAngle);
    }

    /**
     * The order matters: the pointer angle needs the sweep, the progress angle needs the pointer
     * angle, the paths need the bounds and both angles, and the pointer position needs the
     * finished paths.
     */
    private void recalculate() {
        updateSweepAngle();
        updatePointerAngle();
        updateProgressAngle();
        updateBounds();
        updatePaths();
        updatePointerPosition();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        if (keepSquare) {
            int min = Math.min(width, height);
            setMeasuredDimension(min, min);
        }
        else {
            setMeasuredDimension(width, height);
        }
        // Leaves room for the stroke, the pointer and 1.5 times its outline. At density 1 with
        // default sizes and width 200 this gives 100 - 3 - 7 - 3 = 87. The radii come from the
        // unsquared width and height and are made equal afterwards when keepSquare is set.
        radiusY = height / 2f - strokeWidth - pointerRadius - pointerStrokeWidth * 1.5f;
        radiusX = width / 2f - strokeWidth - pointerRadius - pointerStrokeWidth * 1.5f;
        // Caps each radius by maxHeight or maxWidth less similar margins.
        if (constrainToView) {
            if (maxHeight - strokeWidth - pointerRadius - pointerStrokeWidth < radiusY)
                radiusY = maxHeight - strokeWidth - pointerRadius - pointerStrokeWidth * 1.5f;
            if (maxWidth - strokeWidth - pointerRadius - pointerStrokeWidth < radiusX)
                radiusX = maxWidth - strokeWidth - pointerRadius - pointerStrokeWidth * 1.5f;
        }
        if (keepSquare)
            radiusX = radiusY = Math.min(radiusY, radiusX);
        // Builds the paths that onDraw relies on.
        recalculate();
    }

    private void init(AttributeSet attrs, int defStyle) {
        // defStyleRes is 0, and the typed array is recycled before the paints are built from the
        // fields it filled.
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs,(AppStyleables.Styleable.CircularSeekBar), defStyle, 0);
        readAttributes(typedArray);
        typedArray.recycle();
        initPaints();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only max, progress, the colors and the two alphas are saved; angles, sizes, text and
        // bitmaps come from the attributes again when the view is recreated.
        Parcelable parcelable = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("PARENT", parcelable);
        bundle.putInt("MAX", max);
        bundle.putInt("PROGRESS", progress);
        bundle.putInt("mCircleColor", circleColor);
        bundle.putInt("mCircleProgressColor", circleProgressColor);
        bundle.putInt("mPointerColor", pointerColor);
        bundle.putInt("mPointerHaloColor", pointerHaloColor);
        bundle.putInt("mPointerHaloColorOnTouch", pointerHaloColorOnTouch);
        bundle.putInt("mPointerAlpha", pointerAlpha);
        bundle.putInt("mPointerAlphaOnTouch", pointerAlphaOnTouch);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState. The paints are rebuilt so the restored
        // colors apply, and the geometry is recomputed from the restored progress.
        Bundle bundle = (Bundle) state;
        Parcelable parcelable = bundle.getParcelable("PARENT");
        super.onRestoreInstanceState(parcelable);
        max = bundle.getInt("MAX");
        progress = bundle.getInt("PROGRESS");
        circleColor = bundle.getInt("mCircleColor");
        circleProgressColor = bundle.getInt("mCircleProgressColor");
        pointerColor = bundle.getInt("mPointerColor");
        pointerHaloColor = bundle.getInt("mPointerHaloColor");
        pointerHaloColorOnTouch = bundle.getInt("mPointerHaloColorOnTouch");
        pointerAlpha = bundle.getInt("mPointerAlpha");
        pointerAlphaOnTouch = bundle.getInt("mPointerAlphaOnTouch");
        initPaints();
        recalculate();
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }


    /**
     * The color setters update their paint and redraw without rebuilding the paths.
     */
    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        circlePaint.setColor(this.circleColor);
        invalidate();
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleProgressColor(int circleProgressColor) {
        this.circleProgressColor = circleProgressColor;
        progressPaint.setColor(this.circleProgressColor);
        invalidate();
    }

    public int getCircleProgressColor() {
        return circleProgressColor;
    }

    public void setPointerColor(int pointerColor) {
        this.pointerColor = pointerColor;
        pointerPaint.setColor(this.pointerColor);
        invalidate();
    }

    public int getPointerColor() {
        return pointerColor;
    }

    public void setPointerHaloColor(int pointerHaloColor) {
        this.pointerHaloColor = pointerHaloColor;
        pointerHaloPaint.setColor(this.pointerHaloColor);
        invalidate();
    }

    public int getPointerHaloColor() {
        return pointerHaloColor;
    }

    /**
     * Values outside 0..255 are ignored, and only the halo paint takes the new alpha.
     */
    public void setPointerAlpha(int alpha) {
        if (alpha >= 0 && alpha <= 255) {
            pointerAlpha = alpha;
            pointerHaloPaint.setAlpha(pointerAlpha);
            invalidate();
        }
    }

    public int getPointerAlpha() {
        return pointerAlpha;
    }

    public void setPointerAlphaOnTouch(int pointerAlphaOnTouch) {
        // Values outside 0..255 are ignored.
        if (pointerAlphaOnTouch >= 0 && pointerAlphaOnTouch <= 255) {
            this.pointerAlphaOnTouch = pointerAlphaOnTouch;
        }
    }

    public int getPointerAlphaOnTouch() {
        return pointerAlphaOnTouch;
    }

    public void setCircleFillColor(int circleFillColor) {
        this.circleFillColor = circleFillColor;
        circleFillPaint.setColor(this.circleFillColor);
        invalidate();
    }

    public int getCircleFillColor() {
        return circleFillColor;
    }


    /**
     * A non-positive max is ignored. If the new max does not exceed progress, progress resets to 0
     * and the listener is told before the geometry is rebuilt: progress 50 with setMax(50) gives
     * 0.
     */
    public void setMax(int max) {
        if (max > 0) {
            if (max <= progress) {
                progress = 0;
                if (listener != null)
                    listener.onProgressChanged(this, progress, false);
            }
            this.max = max;
            recalculate();
            invalidate();
        }
    }

    public synchronized int getMax() {
        return max;
    }

    /**
     * Called from updateProgress and setMax, and fromUser is false in every such call.
     */
    public interface OnSeekBarChangeListener {

        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

    }
}
