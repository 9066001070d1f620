/*
 * Lists saved favourites, each one a JSONObject, and turns touches on a row into tap or long-press
 * callbacks. The mode given at construction picks, for all rows, which JSON keys fill the name and
 * number lines (1 to 6); any other mode leaves both lines as inflated. A press is timed from
 * ACTION_DOWN to ACTION_UP through two shared timestamp fields. The listener then receives a
 * FavouriteSelection built from the item's JSON text and its position. The context must be an
 * AppCompatActivity, since the constructor casts it.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.model.FavouriteSelection;

import java.util.ArrayList;

import org.json.JSONObject;

public class FavouriteBillAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = FavouriteBillAdapter.class.getSimpleName();


    private int mode;
    private ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Shared by all rows: set on any row's ACTION_DOWN and read on ACTION_UP to time the press.
     */
    private long touchDownTime;
    private long touchUpTime = 0;

    private FavouriteActionListener listener;

    public interface FavouriteActionListener {
        void onItemTap(FavouriteSelection item);
        void onItemLongPress(FavouriteSelection item);
    }


    private final Context context;
    private final FragmentManager fragmentManager;

    public FavouriteBillAdapter(Context context, int mode){
        this.context = context;
        this.mode = mode;
        this.fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();
    }

    /**
     * Appends without notifying RecyclerView, so new rows show only after a later notify. After
     * setItems, this appends into the list the caller passed in.
     */
    public void addItems(ArrayList<JSONObject> items){
        this.items.addAll(items);
    }

    public void clearItems(){
        // A new list is assigned instead of clearing the old one, so a list handed in through
        // setItems is left as it was.
        this.items = new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FavouriteBillAdapter.FavouriteViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bill_favourite_item, parent, false);
        return new FavouriteBillAdapter.FavouriteViewHolder(view);
    }

    public void setItems(ArrayList<JSONObject> items){
        this.items = items;
        notifyDataSetChanged();
    }

    public void setListener(FavouriteActionListener listener){
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final FavouriteViewHolder viewHolder = (FavouriteViewHolder) holder;
        // Holders are not recycled, so each bound row keeps its own views and touch listener.
        viewHolder.setIsRecyclable(false);

        // position is captured for the touch listener as the index at bind time; it is not updated
        // if rows move without a rebind.
        final JSONObject favourite = items.get(position);


        try {

            // A required key that is missing makes getString throw, which jumps to the catch and
            // skips the touch listener for that row.
            if(mode == 1){

                String mobileNumber = favourite.getString("mobileNumber");
                String name = favourite.getString("name");

                viewHolder.nameView.setText(name);
                viewHolder.numberView.setText(mobileNumber);
            }else if(mode == 2){

                String stbNumber = favourite.getString("accountNumber");
                String stbName = "n/a";

                // Falls back to "n/a" when the key is absent or JSON null.
                if(favourite.has("accountName") && !favourite.isNull("accountName")) {
                    stbName = favourite.getString("accountName");
                }

                viewHolder.nameView.setText(stbName);
                viewHolder.numberView.setText(stbNumber);
            }else if(mode == 3){

                String accountNumber = favourite.getString("accountNumber");
                String accHolderName = "";

                // A missing type stays 0 and falls through to the last case.
                int type = 0;

                        if(favourite.has("type")){
                                type = favourite.getInt("type");
                        }


                // Type picks both the name key and a suffix on the number: type 2 with
                // accountNumber "123" shows the alias and "123 (B2B)". Any value other than 1 to 3
                // leaves the name empty and appends " (N/A)".
                if(type==1){
                    accHolderName = favourite.getString("nickName");
                    accountNumber += " (SM2SL)";
                }else if(type == 2){
                    accHolderName = favourite.getString("alias");
                    accountNumber += " (B2B)";
                }else if(type == 3){
                    accHolderName = favourite.getString("accountName");
                    accountNumber += " (B2C)";
                }else{
                    accountNumber += " (N/A)";
                }


                viewHolder.nameView.setText(accHolderName);
                viewHolder.numberView.setText(accountNumber);
            }else if(mode == 4){

                // Both keys are required here; getString throws when alias is missing.
                String accountNumber = favourite.getString("accountNumber");
                String alias = favourite.getString("alias");


                String displayName = alias;
                if(favourite.has("alias") && !favourite.isNull("alias")){
                    displayName = favourite.getString("alias");
                }

                viewHolder.nameView.setText(displayName);
                viewHolder.numberView.setText(accountNumber);
            }else if(mode == 5){

                String accountNumber = favourite.getString("accountNumber");
                String accountName = "n/a";

                if(favourite.has("accountName") && !favourite.isNull("accountName")){
                    accountName = favourite.getString("accountName");
                }

                viewHolder.nameView.setText(accountName);
                viewHolder.numberView.setText(accountNumber);
            }else if(mode == 6){

                // Mode 6 takes the number from beneficiaryAccountNumber and the name from
                // nickName, with "n/a" as the fallback.
                String accountNumber = favourite.getString("beneficiaryAccountNumber");
                String accountName = "n/a";

                if(favourite.has("nickName") && !favourite.isNull("nickName")){
                    accountName = favourite.getString("nickName");
                }

                viewHolder.nameView.setText(accountName);
                viewHolder.numberView.setText(accountNumber);
            }



            viewHolder.background.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Every event returns true, so the row consumes the whole gesture and the
                    // view's own click handling is never reached.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchDownTime = System.currentTimeMillis();

                            return true;

                        case MotionEvent.ACTION_UP:
                            // Example: down at 1000 ms and up at 1600 ms gives 600, a long press
                            // with tag 2; up at 1400 ms gives 400, a tap with tag 1. A press of
                            // exactly 500 ms counts as a tap.
                            touchUpTime = System.currentTimeMillis();

                            // a press held longer than 500 ms counts as a long press
                            if (touchUpTime - touchDownTime > 500) {


                                FavouriteSelection item = new FavouriteSelection();
                                // The listener gets the item as JSON text, not the object itself,
                                // along with its position and the tag.
                                item.setObject(favourite.toString());
                                item.setPosition(position);
                                item.setTag(2);
                                listener.onItemLongPress(item);

                            } else {

                                FavouriteSelection item = new FavouriteSelection();
                                item.setObject(favourite.toString());
                                item.setPosition(position);
                                item.setTag(1);
                                listener.onItemTap(item);
                            }

                            return true;
                    }

                    return true;
                }
            });

        }catch (Exception e){
            // Any exception during binding is only logged with its message, so a bad item shows
            // partly filled and has no touch listener.
            Log.d(TAG, "FavAdapter1: " + e.getMessage());
        }
    }




    /**
     * Holds the name line, the number line and the touchable row background from
     * bill_favourite_item.
     */
    public class FavouriteViewHolder extends RecyclerView.ViewHolder {


        CustomFontTextView nameView, numberView;
        LinearLayout background;


        public FavouriteViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvName);
            numberView = itemView.findViewById(R.id.tvNumber);
            background = itemView.findViewById(R.id.llBackground);

        }
    }



}
