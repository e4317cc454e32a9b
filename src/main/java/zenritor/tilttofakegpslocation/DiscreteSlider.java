package zenritor.tilttofakegpslocation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.etiennelawlor.discreteslider.library.utilities.DisplayUtility;

/**
 * A horizontal slider with ten evenly spaced tick marks between its paddings. A drag settles on
 * the nearest tick, and the listener hears the zero-based index of the selected tick.
 */
public class DiscreteSlider extends View {

    public interface OnDiscreteSliderChangeListener {
        void onPositionChanged(int position);
    }

    private int tickMarkCount = 10;
    private float tickMarkRadius;
    private int position;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnDiscreteSliderChangeListener onDiscreteSliderChangeListener;

    public DiscreteSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        tickMarkRadius = DisplayUtility.dp2px(context, 6);
    }

    public void setOnDiscreteSliderChangeListener(OnDiscreteSliderChangeListener listener) {
        onDiscreteSliderChangeListener = listener;
    }

    public int getTickMarkCount() {
        return tickMarkCount;
    }

    public float getTickMarkRadius() {
        return tickMarkRadius;
    }

    /**
     * Positions are hundredths of a tick, so tick i is set with i * 100. The listener hears it too.
     */
    public void setPosition(int position) {
        this.position = position / 100;
        invalidate();
        if (onDiscreteSliderChangeListener != null) {
            onDiscreteSliderChangeListener.onPositionChanged(this.position);
        }
    }

    // the first tick's centre stands one radius inside the left padding, the last one's likewise
    private float getTickX(int index) {
        float first = getPaddingLeft() + tickMarkRadius;
        float last = getWidth() - getPaddingRight() - tickMarkRadius;
        return first + index * (last - first) / (tickMarkCount - 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float interval = (getTickX(tickMarkCount - 1) - getTickX(0)) / (tickMarkCount - 1);
        int index = Math.round((event.getX() - getTickX(0)) / interval);
        index = Math.max(0, Math.min(tickMarkCount - 1, index));
        if (index != position) {
            setPosition(index * 100);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(getResources().getColor(R.color.grey_400));
        paint.setStrokeWidth(tickMarkRadius / 2);
        canvas.drawLine(getTickX(0), y, getTickX(tickMarkCount - 1), y, paint);
        for (int i = 0; i < tickMarkCount; i++) {
            canvas.drawCircle(getTickX(i), y, tickMarkRadius, paint);
        }
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        canvas.drawCircle(getTickX(position), y, tickMarkRadius * 2, paint);
    }
}
