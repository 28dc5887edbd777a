/*
 * Draws five stars in a row and keeps a whole-number mark set by touch. onMeasure takes the star
 * size from the resolved height and asks for a width of five stars plus four gaps. onDraw rebuilds
 * one star path at that size and stamps it at each slot, filled for slots below the mark and
 * outlined for the rest. Touch down or move maps the x position to a slot and redraws only when
 * the mark changes; getIntStarMark reads the mark.
 */
package cn.com.en.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of five stars; tapping or dragging over star n sets the mark to n. The mark starts at 0
 * (not rated).
 */
public class StarBar extends View {

    private static final int STAR_COUNT = 5;
    private static final int FILLED_COLOR = 0xFFFFC107;
    private static final int EMPTY_COLOR = 0xFF9E9E9E;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStar = new Path();
    private final float mGap;
    private final float mDefaultSize;
    private float mStarSize;
    private int mStarMark;

    public StarBar(Context context) {
        this(context, null);
    }

    public StarBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are dp scaled to pixels: at density 2 the default star is 64 px and the gap 16 px.
        mDefaultSize = 32 * density;
        mStarSize = mDefaultSize;
        mGap = 8 * density;
        mPaint.setStrokeWidth(2 * density);
    }

    public int getIntStarMark() {
        return mStarMark;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) mDefaultSize, heightMeasureSpec);
        // The star size follows the height actually granted, so a taller layout gives bigger
        // stars; the wanted width is derived from it, for example 5*64 + 4*16 = 384 px at density
        // 2.
        mStarSize = height;
        int width = resolveSize((int) (STAR_COUNT * mStarSize + (STAR_COUNT - 1) * mGap), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        buildStar(mStarSize / 2f);
        for (int i = 0; i < STAR_COUNT; i++) {
            boolean filled = i < mStarMark;
            mPaint.setColor(filled ? FILLED_COLOR : EMPTY_COLOR);
            mPaint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.save();
            canvas.translate(i * (mStarSize + mGap) + mStarSize / 2f, mStarSize / 2f);
            canvas.drawPath(mStar, mPaint);
            canvas.restore();
        }
    }

    // Five-pointed star of outer radius r around (0, 0), first point up.
    private void buildStar(float r) {
        mStar.reset();
        for (int i = 0; i < 10; i++) {
            // Even indices are outer tips at 0.9 r and odd ones inner corners at 0.38 r, so the
            // tips stay inside the slot; the angle steps 36 degrees from -90, which puts the first
            // tip straight up.
            double radius = i % 2 == 0 ? r * 0.9 : r * 0.38;
            double angle = Math.PI * i / 5 - Math.PI / 2;
            float x = (float) (radius * Math.cos(angle));
            float y = (float) (radius * Math.sin(angle));
            if (i == 0) {
                mStar.moveTo(x, y);
            } else {
                mStar.lineTo(x, y);
            }
        }
        mStar.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Each slot spans one star plus the gap after it: with 64 px stars and 16 px gaps,
                // x = 170 gives 170 / 80 = 2, so mark 3. The clamp holds touches left of the bar
                // or past its end within 1 to 5, so a touch never sets the mark back to 0.
                int mark = (int) (event.getX() / (mStarSize + mGap)) + 1;
                mark = Math.max(1, Math.min(STAR_COUNT, mark));
                if (mark != mStarMark) {
                    mStarMark = mark;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Returning true on DOWN keeps the gesture in this view; UP only reports the click
                // to click listeners and accessibility.
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
