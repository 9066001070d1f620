// Stand-in for autoimageslider (smarteist) com.smarteist.autoimageslider.SliderView (unserved): a ViewPager with a page indicator and timed auto-cycling.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.smarteist.autoimageslider.IndicatorView.PageIndicatorView;

public class SliderView extends FrameLayout {

    private final ViewPager pager;
    private final PageIndicatorView indicator;
    private SliderViewAdapter<?> adapter;
    private SliderAnimations transformAnimation = SliderAnimations.SIMPLETRANSFORMATION;
    private int scrollTimeInSec = 2;
    private boolean autoCycle;
    private boolean cycling;
    private int sliderAnimationDuration;
    private long indicatorAnimationDuration;

    private final Runnable cycleStep = new Runnable() {
        @Override
        public void run() {
            if (!cycling) {
                return;
            }
            int count = adapter == null ? 0 : adapter.getCount();
            if (count > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % count, true);
            }
            postDelayed(this, scrollTimeInSec * 1000L);
        }
    };

    private final DataSetObserver countObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            indicator.setCount(adapter.getCount());
        }
    };

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pager = new ViewPager(context);
        pager.setId(generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new PageIndicatorView(context);
        int margin = (int) (12 * context.getResources().getDisplayMetrics().density);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = margin;
        addView(indicator, lp);
        indicator.setCount(0);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setSelected(position);
            }
        });
    }

    public void setSliderAdapter(SliderViewAdapter<?> sliderAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(countObserver);
        }
        adapter = sliderAdapter;
        pager.setAdapter(sliderAdapter);
        if (sliderAdapter != null) {
            sliderAdapter.registerDataSetObserver(countObserver);
            indicator.setCount(sliderAdapter.getCount());
            indicator.setSelected(pager.getCurrentItem());
        }
    }

    public int getCurrentPagePosition() {
        return pager.getCurrentItem();
    }

    public void setIndicatorVisibility(boolean visibility) {
        indicator.setVisibility(visibility ? VISIBLE : GONE);
    }

    public void setSliderTransformAnimation(SliderAnimations animation) {
        transformAnimation = animation;
    }

    public void setScrollTimeInSec(int time) {
        scrollTimeInSec = time;
    }

    public void setAutoCycle(boolean autoCycle) {
        this.autoCycle = autoCycle;
        if (!autoCycle) {
            stopAutoCycle();
        }
    }

    public void setSliderAnimationDuration(int duration) {
        sliderAnimationDuration = duration;
    }

    public void setIndicatorAnimationDuration(long duration) {
        indicatorAnimationDuration = duration;
    }

    /** Moves to the next page every scrollTimeInSec seconds while the view is attached. */
    public void startAutoCycle() {
        removeCallbacks(cycleStep);
        cycling = true;
        postDelayed(cycleStep, scrollTimeInSec * 1000L);
    }

    public void stopAutoCycle() {
        cycling = false;
        removeCallbacks(cycleStep);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoCycle();
        super.onDetachedFromWindow();
    }
}
