/*
 * Holds the views of one slide in the splash slider, namely its banner image, title, description
 * and root view, for SplashSliderAdapter to fill.
 */
package app.adapters;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.smarteist.autoimageslider.SliderViewAdapter;

class SliderBannerHolder extends SliderViewAdapter.ViewHolder {

    AppCompatImageView bannerImage;

    CustomFontTextView descriptionText;

    CustomFontTextView titleText;
    /**
     * Keeps the whole inflated item so an adapter can reach the slide's root view directly.
     */
    View rootView;

    public SliderBannerHolder(View itemView) {
        super(itemView);
        bannerImage = itemView.findViewById(R.id.ivBanner);
        descriptionText = itemView.findViewById(R.id.tvDescription);
        titleText = itemView.findViewById(R.id.tvTitle);
        rootView = itemView;
    }
}
