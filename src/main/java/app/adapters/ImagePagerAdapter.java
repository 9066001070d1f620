/*
 * Feeds a ViewPager with one page per JSONObject in the image list. A page whose object lacks
 * "imageName" becomes an upload slot that reports taps through onImageSelected. Otherwise the
 * editable flag chooses between a remote image loaded with Glide using the stored authorization
 * header and a local file decoded from the same name with a remove button. Because getItemPosition
 * returns POSITION_NONE, each notifyDataSetChanged rebuilds every page, so setImages, setEditable
 * and setAuthorization take effect once the caller notifies.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.viewpager.widget.PagerAdapter;

import app.config.AppConstants;
import app.config.CryptoUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.zenvinix.mobile.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePagerAdapter extends PagerAdapter {
    private static final String TAG = ImagePagerAdapter.class.getSimpleName();
    private final Context context;
    private ArrayList<JSONObject> images = new ArrayList<>();
    private boolean canRemove = false;
    private boolean editable = false;
    private String authorization = "";

    public interface ImagePickerListener {
        void onImageSelected(JSONObject image);
        void onImageOpened(String link);
        void onImageRemoved(int position);
    }
    private ImagePickerListener listener;

    public ImagePagerAdapter(Context context) {
        this.context = context;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the layout returned by instantiateItem, so removing it undoes the addView
        // made there.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reports that no existing page keeps its place, so on each data change the ViewPager
        // destroys every page and instantiates it again.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater mLayoutInflater = (LayoutInflater) LayoutInflater.from(context);
        ViewGroup layout = (ViewGroup) mLayoutInflater.inflate(R.layout.item_classifieds_image_picker, container, false);
        // PagerAdapter leaves adding the page to the container to instantiateItem; destroyItem
        // removes it again.
        container.addView(layout);
        View view = layout;
        final JSONObject image = images.get(position);

        AppCompatImageView shopImageIv = view.findViewById(R.id.ivShopImage);
        LinearLayout fullImageLl = view.findViewById(R.id.llIvFullShopImage);
        LinearLayout removeImageLl = view.findViewById(R.id.llRemove);

        final AppCompatImageView fullImageIv = view.findViewById(R.id.ivFullShopImage);

        if (image.has("imageName")) {
            if (isEditable()) {
                // A failure to read imageName or to start the load is swallowed, leaving the page
                // without its image.
                try {
                    if (image.has("imageName")) {
                        fullImageLl.setVisibility(View.VISIBLE);
                        // E.g. an imageName of "a.jpg" is requested from BASE_URL followed by
                        // GET_PROFILE_IMAGE and then "classified-images/a.jpg".
                        final String url = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + "classified-images/" + image.getString("imageName");
                        // The authorization value is read when the page is built, so
                        // setAuthorization must run before the pages are instantiated.
                        GlideUrl request = new GlideUrl(url,
                                new LazyHeaders.Builder()
                                        .addHeader(AppConstants.AUTHORIZATION, authorization)
                                        .build());
                        // A spinning progress drawable is shown until Glide finishes loading.
                        CircularProgressDrawable progressDrawable = new CircularProgressDrawable(context);
                        progressDrawable.setStrokeWidth(8f);
                        progressDrawable.setCenterRadius(10f);
                        progressDrawable.start();
                        RequestOptions options = new RequestOptions()
                                .placeholder(progressDrawable);
                        Glide.with(context)
                                .load(request)
                                .apply(options)
                                .into(fullImageIv);
                        fullImageIv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onImageOpened(url);
                            }
                        });
                    } else {
                        fullImageIv.setVisibility(View.VISIBLE);
                        fullImageIv.setImageDrawable(context.getResources().getDrawable(R.drawable.default_product_image));
                    }
                } catch (Exception e) {}
                // In the editable branch the remove button stays hidden; the non-editable branch
                // below shows it.
                removeImageLl.setVisibility(View.GONE);
            } else {
                fullImageLl.setVisibility(View.VISIBLE);
                removeImageLl.setVisibility(View.VISIBLE);
                removeImageLl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the page index is reported, so the listener must map it back to its
                        // own list.
                        listener.onImageRemoved(position);
                    }
                });
                shopImageIv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_checkmark));
                try {
                    fullImageIv.setImageBitmap(CryptoUtils.loadBitmap("file:///" + image.getString("imageName")));
                } catch (JSONException ignored) { }
            }
        } else {
            fullImageLl.setVisibility(View.GONE);
            removeImageLl.setVisibility(View.GONE);
            // Upload slot: both overlays are hidden, and a tap on the image area hands the raw
            // JSONObject to the listener.
            LinearLayout imageLl = view.findViewById(R.id.llShopImage);
            imageLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onImageSelected(image);
                }
            });
            shopImageIv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upload_image));
        }

        return layout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the inflated layout itself
        // as the page key.
        return view == object;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setAuthorization(String authorizationToken) {
        this.authorization = authorizationToken;
    }

    public void setImages(ArrayList<JSONObject> fileList) {
        // Stored by reference without notifying; the pager shows the new list only after
        // notifyDataSetChanged.
        this.images = fileList;
    }

    public void setCanRemove(boolean canRemoveImage) {
        this.canRemove = canRemoveImage;
    }

    public void setListener(ImagePickerListener listener) {
        this.listener = listener;
    }
}
