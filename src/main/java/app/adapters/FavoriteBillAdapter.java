/*
 * Lists saved favourite bills held as JSON objects. addBills appends objects to the internal
 * array, and each bind shows the alias (or "n/a") and the account number and hides the type label.
 * A tap on the row and a tap on the delete control both reach AccountListener.onItemClicked as a
 * FavoriteAction carrying the bill and its position. The tag value tells the two apart.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConstants;
import app.listeners.AccountListener;
import app.model.FavoriteAction;

public class FavoriteBillAdapter extends RecyclerView.Adapter<FavoriteBillAdapter.FavoriteViewHolder> {

  private static final String TAG = FavoriteBillAdapter.class.getSimpleName();
  Context context;

  private JSONArray bills;
  private AccountListener listener;
  private final SharedPreferences prefs;

  public FavoriteBillAdapter(Context context) {
    this.context = context;
    prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
    // Starts empty so getItemCount is 0 until addBills is called.
    bills = new JSONArray();
  }

  @Override
  public void onBindViewHolder(FavoriteViewHolder holder, final int position) {
    try {
      // A bill without "accountNumber" throws here, and the row's text and handlers are cleared.
      final JSONObject bill = bills.getJSONObject(position);
      String number = bill.getString("accountNumber");
      String name = "n/a";
      // A missing alias or a JSON null alias shows "n/a". For example,
      // {"accountNumber":"123","alias":null} shows "n/a" and "123".
      if (bill.has("alias") && !bill.isNull("alias")) {
        name = bill.getString("alias");
      }
      if (bill.has("transferType")) {
        // The value is read and discarded. A transferType that cannot be read as an int throws,
        // and the catch then clears the row.
        bill.getInt("transferType");
      }
      holder.nameText.setText(name);
      holder.numberText.setText(number);
      holder.typeText.setVisibility(View.GONE);

      holder.itemLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          FavoriteAction action = new FavoriteAction();
          action.setObject(bill);
          // The position is the one at bind time, so it is only current while the row has not been
          // rebound.
          action.setPosition(position);
          // Tag 1 marks a tap on the row; tag 2 below marks a tap on the delete control.
          action.setTag(1);
          listener.onItemClicked(action);
        }
      });

      holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          FavoriteAction action = new FavoriteAction();
          action.setObject(bill);
          action.setPosition(position);
          action.setTag(2);
          listener.onItemClicked(action);
        }
      });

    } catch (JSONException e) {
      e.printStackTrace();
      holder.nameText.setText("");
      holder.numberText.setText("");
      holder.typeText.setVisibility(View.GONE);
      holder.itemLayout.setOnClickListener(null);
      holder.deleteLayout.setOnClickListener(null);
    }
  }

  @Override
  public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bills_favorite_item, parent, false);
    return new FavoriteViewHolder(view);
  }

  /**
   * The argument must be a JSONArray, or the cast throws ClassCastException, which is not caught.
   * An element that is not an object stops the loop, and earlier elements stay added. The adapter
   * is not notified, so the caller must refresh it.
   */
  public void addBills(Object bills) {
    try {
      JSONArray content = (JSONArray) bills;
      for (int i = 0; i < content.length(); i++) {
        this.bills.put(content.getJSONObject(i));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void setListener(AccountListener listener) {
    this.listener = listener;
  }

  @Override
  public int getItemCount() {
    // Shows one row per JSON element; the null check returns 0 when there is no array.
    return bills != null ? bills.length() : 0;
  }

  public class FavoriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView numberText;
    private final TextView nameText;
    private final RelativeLayout deleteLayout;
    private final RelativeLayout itemLayout;
    private final TextView typeText;

    public FavoriteViewHolder(View abstractView) {
      super(abstractView);

      numberText = abstractView.findViewById(R.id.numberTv);
      nameText = abstractView.findViewById(R.id.nameTv);
      deleteLayout = abstractView.findViewById(R.id.rlDelete);
      itemLayout = abstractView.findViewById(R.id.itembg);
      typeText = abstractView.findViewById(R.id.tvType);
    }

    @Override
    public void onClick(View v) {


    }
  }
}
