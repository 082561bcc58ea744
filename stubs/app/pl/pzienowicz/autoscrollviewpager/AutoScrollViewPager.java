// Stand-in for pl.pzienowicz.autoscrollviewpager.AutoScrollViewPager (no registry serves it). Only
// the members LoginActivity calls.
package pl.pzienowicz.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager that moves to the next page every interval while started. After the last page it
 * wraps to page 0: the plain behaviour, and the login screen's 100 pages take over six minutes to
 * get there.
 */
public class AutoScrollViewPager extends ViewPager {

    public static final long DEFAULT_INTERVAL = 1500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long interval = DEFAULT_INTERVAL;
    private boolean borderAnimation = true;
    private boolean autoScrolling = false;
    private DurationScroller scroller;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            if (autoScrolling)
                handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
        setUpScroller();
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpScroller();
    }

    /**
     * The first move comes one interval after the start; starting twice keeps one schedule.
     */
    public void startAutoScroll() {
        autoScrolling = true;
        handler.removeCallbacks(nextPage);
        handler.postDelayed(nextPage, interval);
    }

    public void stopAutoScroll() {
        autoScrolling = false;
        handler.removeCallbacks(nextPage);
    }

    /**
     * A running schedule restarts with the new interval.
     */
    public void setInterval(long interval) {
        this.interval = interval;
        if (autoScrolling)
            startAutoScroll();
    }

    /**
     * Whether the jump from the last page back to page 0 is animated.
     */
    public void setBorderAnimation(boolean borderAnimation) {
        this.borderAnimation = borderAnimation;
    }

    /**
     * Stretches the animation of each page change by this factor.
     */
    public void setScrollDurationFactor(double factor) {
        if (scroller != null)
            scroller.factor = factor;
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() <= 1)
            return;
        int next = getCurrentItem() + 1;
        if (next >= adapter.getCount()) {
            setCurrentItem(0, borderAnimation);
        } else {
            setCurrentItem(next, true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScrolling)
            startAutoScroll();
    }

    /**
     * ViewPager keeps its Scroller private; the scroll duration is only reachable by swapping it.
     * Without it the pager still moves, at ViewPager's own speed.
     */
    private void setUpScroller() {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            scroller = new DurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
            field.set(this, scroller);
        } catch (Exception e) {
            scroller = null;
        }
    }

    private static class DurationScroller extends Scroller {
        double factor = 1;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
