/*
 * Feeds the splash screen's slider with slides that are appended one at a time. Each bind picks a
 * bundled banner drawable by the slide's id and then sets the slide's title and description text.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.model.SplashSlide;

import com.zenvinix.mobile.R;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class SplashSliderAdapter extends SliderViewAdapter<SliderBannerHolder> {

    private final Context context;

    /**
     * Slides are kept in the order they were added; that order is the slider's order.
     */
    private List<SplashSlide> slides = new ArrayList<>();

    public SplashSliderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    /**
     * Each addition redraws the slider at once, so adding several slides redraws once per slide.
     */
    public void addSlide(SplashSlide slide) {
        slides.add(slide);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(SliderBannerHolder holder, int position) {
        SplashSlide splashSlide = slides.get(position);
        // Ids 1 and 2 show splash images 1 and 2, id 3 shows image 4 and id 4 shows image 3. Any
        // other id sets no image, so the view keeps whatever it last showed.
        if (splashSlide.getSlideId() == 1) {
            holder.bannerImage.setImageDrawable(context.getDrawable(R.drawable.new_splash_1));
        }
        if (splashSlide.getSlideId() == 2) {
            holder.bannerImage.setImageDrawable(context.getDrawable(R.drawable.new_splash_2));
        }
        if (splashSlide.getSlideId() == 3) {
            holder.bannerImage.setImageDrawable(context.getDrawable(R.drawable.new_splash_4));
        }
        if (splashSlide.getSlideId() == 4) {
            holder.bannerImage.setImageDrawable(context.getDrawable(R.drawable.new_splash_3));
        }

        // Return values are not used
        splashSlide.getSlideId();
        splashSlide.getSlideId();
        splashSlide.getSlideId();

        holder.titleText.setText(splashSlide.getTitle());

        holder.descriptionText.setText(splashSlide.getDescription());

    }

    @Override
    public SliderBannerHolder onCreateViewHolder(ViewGroup parent) {
        // The layout is inflated without a parent, and the holder is built around its root view.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_slider_layout_item, null);
        return new SliderBannerHolder(inflate);
    }
}
