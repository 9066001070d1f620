/*
 * Shows a list of saved bill favourites, held as JSON objects in one JSONArray, and binds each
 * entry's account number, name and product type into an inflated bills_favorite_item row. addItems
 * appends the objects of a response array and clearItems starts a fresh array. Neither tells
 * RecyclerView about the change, so the caller must call a notify method afterwards. A tap on a
 * row or on its delete area is wrapped in a FavoriteAction with tag 1 or 2 and handed to the
 * AccountListener, which setListener must supply before any row is clicked.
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
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model.FavoriteAction;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import app.listeners.AccountListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillsFavoriteAdapter2 extends RecyclerView.Adapter<BillsFavoriteAdapter2.FavoriteViewHolder> {

    Context context;
    /**
     * Entries in display order; getItemCount and onBindViewHolder both index into this array by
     * adapter position.
     */
    private JSONArray items;
    private static final String TAG = BillsFavoriteAdapter2.class.getSimpleName();
    private AccountListener listener;
    private final SharedPreferences prefs;

    /**
     * Starts with an empty array, so getItemCount is 0 until addItems runs.
     */
    public BillsFavoriteAdapter2(Context context) {
        this.context = context;
        prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        items = new JSONArray();
    }
    /**
     * Does not call notifyDataSetChanged, so rows already on screen stay until the caller notifies
     * the adapter.
     */
    public void clearItems() {
        this.items = new JSONArray();
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteViewHolder holder, int position) {
        // A missing accountNumber throws JSONException here and skips the rest of the bind, so a
        // recycled row keeps its previous text and click listeners.
        try {
            JSONObject favorite = items.getJSONObject(position);
            String accountNumber = favorite.getString("accountNumber");
            // Defaults apply when optional keys are absent. The name shows "n/a" when its key is
            // missing or JSON null. Product type 0 matches none of the branches below, so the type
            // label keeps whatever text it had.
            String accountName = "n/a";
            int productType = 0;
            if(favorite.has("accountName") && !favorite.isNull("accountName"))
                accountName  = favorite.getString("accountName");
            if(favorite.has("productType")){
                productType = favorite.getInt("productType");
            }
            holder.nameText.setText(accountName);
            holder.numberText.setText(accountNumber);
            // Product type codes are grouped into labels: for example 6 or 7 give the electricity
            // string, and every code from 8 through 12 gives the postpaid string. Codes not listed
            // leave the label unchanged.
            if(productType == 1||productType == 4||productType== 2||productType== 3){
                holder.typeText.setText(context.getString(R.string.telephone));
            }else if(productType == 5){
                holder.typeText.setText(context.getString(R.string.water));
            }else if(productType == 6||productType == 7){
                holder.typeText.setText(context.getString(R.string.electricity));
            }else if(productType == 8||productType == 9||productType == 11){
                holder.typeText.setText(context.getString(R.string.postpaid));
            }else if(productType == 10||productType == 12){
                holder.typeText.setText(context.getString(R.string.postpaid));
            }else if(productType == 15||productType == 14||productType == 13){
                holder.typeText.setText(context.getString(R.string.broadband));
            }else if(productType == 18||productType == 17||productType == 16){
                holder.typeText.setText(context.getString(R.string.tv));
            }else if(productType == 20){
                holder.typeText.setText(context.getString(R.string.insurance));
            }else if(productType == 19){
                holder.typeText.setText(context.getString(R.string.rider));
            }else if(productType == 22){
                // For type 22 a 16-digit number such as "1234567812345678" starts its masked form
                // with "1234****". An account number shorter than four characters makes substring
                // throw StringIndexOutOfBoundsException, which the JSONException catch does not
                // handle.
                holder.typeText.setText(context.getString(R.string.credit_card));
                // show only the first four and the last four digits of the card
                holder.numberText.setText(accountNumber.substring(0,4) + "****" + CryptoUtils.lastCharacters(accountNumber,4));
            }
            // The type label is hidden on every row, after whichever branch above set its text.
            holder.typeText.setVisibility(View.GONE);
            // Both listeners capture the favorite object and the position as they were at bind
            // time. Tag 1 marks a row tap and tag 2 a delete tap.
            holder.itemBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavoriteAction favoriteAction = new FavoriteAction();
                    favoriteAction.setObject(favorite);
                    favoriteAction.setPosition(position);
                    favoriteAction.setTag(1);
                    listener.onItemClicked(favoriteAction);
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavoriteAction favoriteAction = new FavoriteAction();
                    favoriteAction.setObject(favorite);
                    favoriteAction.setPosition(position);
                    favoriteAction.setTag(2);
                    listener.onItemClicked(favoriteAction);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @NonNull
    @Override
    public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bills_favorite_item, parent, false);
        return new FavoriteViewHolder(view);
    }

    /**
     * response must be a JSONArray; any other type throws ClassCastException, which is not caught.
     * Elements are appended after the current items. An element that is not a JSON object stops
     * the loop there, and the ones added before it stay.
     */
    public void addItems(Object response){
        try {
            JSONArray array = (JSONArray)response;
            for(int i = 0; i < array.length(); i++){
                items.put(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void setListener(AccountListener listener){
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items!=null?items.length():0;
    }

    public class FavoriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView numberText,nameText,typeText;
        private final RelativeLayout itemBackground,deleteButton;

        public FavoriteViewHolder(View view) {
            super(view);
            numberText = view.findViewById(R.id.numberTv);
            nameText = view.findViewById(R.id.nameTv);
            itemBackground = view.findViewById(R.id.itembg);
            typeText = view.findViewById(R.id.tvType);
            deleteButton = view.findViewById(R.id.rlDelete);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
