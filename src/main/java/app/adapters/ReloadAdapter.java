/*
 * Shows reload amount tiles in a RecyclerView and highlights the tile at selectedPosition. In each
 * ItemInfo the key holds the amount times 100, an order of -1 marks the custom-value tile, and a
 * usable value names a background image that Glide fetches with the access token from shared
 * preferences. setItems and setSelectedPosition only store their argument and notify nothing, so
 * the caller must refresh the list afterwards. A tap builds a FavoriteAction with the item, its
 * position and the whole amount and hands it to the AccountListener, and the adapter itself does
 * not move the selection.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import app.config.AppConstants;
import app.listeners.AccountListener;
import app.model.FavoriteAction;
import app.model.ItemInfo;

import java.util.List;

public class ReloadAdapter extends RecyclerView.Adapter<ReloadAdapter.ReloadViewHolder> {

    private static final String TAG = ReloadAdapter.class.getSimpleName();

    Context context;
    /**
     * Null until setItems runs; getItemCount reports 0 in that case, so the adapter can be
     * attached before data arrives.
     */
    private List<ItemInfo> items;

    private AccountListener listener;

    /**
     * Opened from the application instance rather than the passed context, and read again on every
     * image load so the current access token is used.
     */
    private final SharedPreferences preferences;
    /**
     * Index of the highlighted tile, changed only by the constructor and setSelectedPosition.
     */
    private int selectedPosition;

    /**
     * Public constructor
     * @param context activity context
     */
    public ReloadAdapter(Context context,int selectedPosition) {

        this.context = context;
        this.selectedPosition = selectedPosition;

        preferences = PayMasterApplication
                .getInstance()
                .getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public ReloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_reload, parent, false);
        return new ReloadViewHolder(view);
    }

    /**
     * Method to set items from list
     *
     * @param items argument as Object
     */
    public void setItems(Object items) {
        // The cast checks only that the argument is a List; each element is cast to ItemInfo when
        // onBindViewHolder reads it, so a list of other objects fails there. No change is notified
        // here.
        this.items = (List<ItemInfo>) items;
    }

    /**
     * Set selection list listener to the adapter
     *
     * @param listener selection list listener
     */
    public void setListener(AccountListener listener) {
        this.listener = listener;
    }

    public ItemInfo getSelectedItem() {
        // Needs setItems to have run and selectedPosition to lie inside the list, otherwise get
        // throws.
        return items.get(selectedPosition);
    }

    @Override
    public void onBindViewHolder(@NonNull ReloadViewHolder holder, int position) {
        ItemInfo item = items.get(position);

        // The key is parsed as a double, divided by 100 and truncated to an int: "150000" shows
        // 1500 and "12345" shows 123. This runs for the custom tile too, so every key must parse
        // as a number or Double.valueOf throws.
        double amount = Double.valueOf(item.getKey()) / 100;
        holder.priceText.setText(String.valueOf((int) amount));

        // Holders here are reused, so the previous row's image is cleared before this row decides
        // whether to load one.
        holder.backgroundImage.setImageDrawable(null);

        //set texts and colors
        if (item.getOrder() != -1) {
            // setTextSize takes sp, so an amount tile draws the number at 37sp while the custom
            // tile shows its label text at 22sp instead of an amount.
            holder.currencyText.setText(R.string.lkr);
            holder.priceText.setText(String.valueOf((int) (Double.valueOf(item.getKey()) / 100)));
            holder.priceText.setTextSize(37);
        } else {
            holder.currencyText.setText(R.string.custom);
            holder.priceText.setText(R.string.value);
            holder.priceText.setTextSize(22);
        }

        // A selected amount tile without an image gets white text, the selected background and the
        // check icon; a selected tile with an image keeps the deselected colours and shows the
        // image with a green border instead; a selected custom tile looks deselected.
        if (selectedPosition == position) {
            if (item.getOrder() != -1) {
                holder.priceText.setTextColor(context.getResources().getColor(R.color.colorWhite));
                holder.currencyText.setTextColor(context.getResources().getColor(R.color.colorWhite70));

                // A value counts as an image name only if it is non-null, non-empty and not the
                // literal text "null".
                if (item.getValue() != null && item.getValue().length() > 0 && !item.getValue().equals("null")) {
                    holder.priceText.setTextColor(context.getResources().getColor(R.color.colorTextBlue100));
                    holder.currencyText.setTextColor(context.getResources().getColor(R.color.colorTextBlue70));
                    holder.backgroundLayout.setBackground(context.getResources().getDrawable(R.drawable.adapter_background_deselected));
                    holder.checkIcon.setVisibility(View.GONE);

                    // background image
                    if (item.getValue() != null && item.getValue().length() > 0 && !item.getValue().equals("null")) {
                        holder.backgroundImage.setVisibility(View.VISIBLE);
                        // The 10px green border marks the selected tile with an image; the
                        // unselected branch sets it back to 0 because holders are reused.
                        holder.backgroundImage.setBorderWidth(10);
                        holder.backgroundImage.setBorderColor(context.getResources().getColor(R.color.colorGreen70));
                        // The image URL is BASE_URL plus GET_PROFILE_IMAGE plus the item's value,
                        // with the stored access token sent as the Authorization header, or an
                        // empty string if none is stored.
                        GlideUrl request = new GlideUrl(AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + item.getValue(),
                                new LazyHeaders.Builder()
                                        .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                                        .build());
                        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
                        circularProgressDrawable.setStrokeWidth(8f);
                        circularProgressDrawable.setCenterRadius(10f);
                        circularProgressDrawable.start();

                        // load background image
                        Glide.with(context)
                                .load(request)
                                .apply(new RequestOptions()
                                        .placeholder(circularProgressDrawable))
                                .into(holder.backgroundImage);
                    }
                } else {
                    holder.backgroundLayout.setBackground(context.getResources().getDrawable(R.drawable.adapter_background));
                    holder.checkIcon.setVisibility(View.VISIBLE);
                    holder.backgroundImage.setVisibility(View.GONE);
                    holder.backgroundImage.setBackground(null);

                }
            } else {
                holder.checkIcon.setVisibility(View.GONE);
                holder.backgroundLayout.setBackground(context.getResources().getDrawable(R.drawable.adapter_background_deselected));
                holder.priceText.setTextColor(context.getResources().getColor(R.color.colorTextBlue100));
                holder.currencyText.setTextColor(context.getResources().getColor(R.color.colorTextBlue70));

            }
            // Raises the selected tile above the others; the unselected branch resets elevation to
            // 0 for reused holders.
            holder.itemLayout.setElevation(8);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
            holder.backgroundLayout.setBackground(context.getResources().getDrawable(R.drawable.adapter_background_deselected));
            holder.priceText.setTextColor(context.getResources().getColor(R.color.colorTextBlue100));
            holder.currencyText.setTextColor(context.getResources().getColor(R.color.colorTextBlue70));


            // background image
            if (item.getValue() != null && item.getValue().length() > 0 && !item.getValue().equals("null")) {
                holder.backgroundImage.setVisibility(View.VISIBLE);
                // Clears any selection border left from an earlier bind of this holder.
                holder.backgroundImage.setBorderWidth(0);
                GlideUrl request = new GlideUrl(AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + item.getValue(),
                        new LazyHeaders.Builder()
                                .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                                .build());
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
                circularProgressDrawable.setStrokeWidth(8f);
                circularProgressDrawable.setCenterRadius(10f);
                circularProgressDrawable.start();

                // load background image
                Glide.with(context)
                        .load(request)
                        .apply(new RequestOptions()
                                .placeholder(circularProgressDrawable))
                        .into(holder.backgroundImage);
            } else {
                holder.backgroundImage.setVisibility(View.GONE);
                holder.backgroundImage.setBackground(null);
            }
            // Resets the elevation a previous selected bind may have set.
            holder.itemLayout.setElevation(0);
        }

        //set on click action
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // create favorite action for selected reload item

                FavoriteAction fav_item = new FavoriteAction();
                // The action carries the item_background view id, the item, the bound position and
                // the amount computed as in the price text, so key 150000 gives "1500".
                fav_item.setView(R.id.item_background);
                fav_item.setObject(item);
                fav_item.setPosition(position);
                fav_item.setAmount(String.valueOf((int) (Double.valueOf(item.getKey()) / 100)));

                // setListener must have been called before the first tap.
                listener.onItemClicked(fav_item);
            }

        });

    }

    @Override
    public int getItemCount() {

        // A null list counts as empty, so the RecyclerView shows nothing until setItems is called.
        return items != null ? items.size() : 0;
    }

    public class ReloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView currencyText;
        private final TextView priceText;

        private final RelativeLayout itemLayout;
        private final AppCompatImageView checkIcon;
        private final RelativeLayout backgroundLayout;
        private final RoundedImageView backgroundImage;

        public ReloadViewHolder(View view) {

            super(view);

            currencyText = view.findViewById(R.id.currency_tv);
            priceText = view.findViewById(R.id.priceTv);
            itemLayout = view.findViewById(R.id.reloadAdapterRl);
            checkIcon = view.findViewById(R.id.checkedItemCiv);
            backgroundLayout = view.findViewById(R.id.view_bg);
            backgroundImage = view.findViewById(R.id.background_image_iv);
        }

        @Override
        public void onClick(View v) {
        }

    }

    /**
     * Method to set the selected position
     *
     * @param position
     */
    public void setSelectedPosition(int position) {
        // Only stores the index; the caller must notify the adapter so the old and new tiles are
        // redrawn.
        this.selectedPosition = position;
    }

}
