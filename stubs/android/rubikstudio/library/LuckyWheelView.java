// A stand-in for the wheel library's LuckyWheelView (rubikstudio.library), which no registry here serves:
// written from its callers. It draws one coloured segment per item with its topText (item 0 at the top,
// the others clockwise), and startLuckyWheelWithTargetIndex turns the wheel `round` full turns plus what
// brings the target item to the top, then tells the listener the index.
package rubikstudio.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import rubikstudio.library.model.LuckyItem;

public class LuckyWheelView extends View {

    public interface LuckyRoundItemSelectedListener {
        void LuckyRoundItemSelected(int index);
    }

    private List<LuckyItem> items = new ArrayList<>();
    private int round = 1;
    private boolean touchEnabled = true;
    private LuckyRoundItemSelectedListener listener;
    private final Paint segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public LuckyWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(List<LuckyItem> data) {
        items = data;
        invalidate();
    }

    public void setRound(int round) {
        this.round = round;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setLuckyRoundItemSelectedListener(LuckyRoundItemSelectedListener listener) {
        this.listener = listener;
    }

    public void startLuckyWheelWithTargetIndex(final int index) {
        float sweep = 360f / items.size();
        float start = getRotation() % 360f;
        float end = 360f * round + (360f - index * sweep) % 360f;
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "rotation", start, end);
        animator.setDuration(1000L * round);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.LuckyRoundItemSelected(index);
                }
            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items.isEmpty()) {
            return;
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy);
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float sweep = 360f / items.size();
        for (int i = 0; i < items.size(); i++) {
            LuckyItem item = items.get(i);
            segmentPaint.setColor(item.color);
            canvas.drawArc(bounds, -90f - sweep / 2f + i * sweep, sweep, true, segmentPaint);
            canvas.save();
            canvas.rotate(i * sweep, cx, cy);
            canvas.drawText(item.topText, cx, cy - radius * 0.75f, textPaint);
            canvas.restore();
        }
    }
}
