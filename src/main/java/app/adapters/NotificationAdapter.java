/*
 * Lists notifications, held as JSON objects in one JSONArray, showing a localized title, a
 * relative date, a clock time and a checkbox state for each. addNotification appends without
 * refreshing, while clearNotifications replaces the array and refreshes. setSelectedItems swaps
 * the set of checked entries, matched by their "id" field, also without refreshing. Taps on the
 * row or its content area report onNotificationClick, and taps on the checkbox report
 * onCheckToggled, to the NotificationListener that setListener must supply first.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.CryptoUtils;

import com.zenvinix.mobile.R;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final FragmentManager fragmentManager;
    private JSONArray notifications = new JSONArray();
    private NotificationListener listener;
    private static final String TAG = NotificationAdapter.class.getSimpleName();
    private boolean selectionMode = false;
    private final int language;
    /**
     * Checked entries; only their "id" values are compared with the notifications.
     */
    private JSONArray selectedItems = new JSONArray();

    /**
     * context must be an AppCompatActivity, otherwise the cast throws ClassCastException.
     */
    public NotificationAdapter(Context context, int lan) {
        this.context = context;
        this.language = lan;
        this.fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();

    }
    public void addNotification(JSONObject item) {
        notifications.put(item);
    }

    public void clearNotifications() {
        this.notifications = new JSONArray();
        notifyDataSetChanged();
    }
    public JSONArray getNotifications() {
        return this.notifications;
    }
    /**
     * Returns an empty JSONObject instead of throwing when index is out of range or the entry is
     * not an object.
     */
    public JSONObject getNotification(int index){
        try {
            return notifications.getJSONObject(index);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_item_leaderboard_item, parent, false);
        return new NotificationViewHolder(v);

    }

    public void setListener(NotificationListener listener) {
        this.listener = listener;
    }
    public void setSelectedItems(JSONArray selectedItems){
        this.selectedItems = selectedItems;
    }

    @Override
    public int getItemCount() {
        return notifications.length();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        NotificationViewHolder notificationHolder = (NotificationViewHolder) holder;
        // Clears the texts, the checkbox image and all three listeners before parsing. If a
        // missing key then stops the bind with JSONException, the recycled row shows blank and
        // inert instead of another notification's data.
        notificationHolder.titleText.setText("");
        notificationHolder.messageText.setText("");
        notificationHolder.timeText.setText("");
        notificationHolder.checkBox.setImageDrawable(context.getDrawable(R.drawable.ic_checkbox_unchecked));
        notificationHolder.contentBackground.setOnClickListener(null);
        notificationHolder.itemBackground.setOnClickListener(null);
        notificationHolder.checkBox.setOnClickListener(null);
        try {
            JSONObject notification = notifications.getJSONObject(position);
            notificationHolder.contentBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNotificationClick(notification, position);
                }
            });
            // The English texts are read first and must exist even when another language is
            // chosen; 16 switches to the Si keys and 17 to the Ta keys.
            String message = notification.getString("messageEn");
            String title = notification.getString("titleEn");
            if(this.language == 16){
                title = notification.getString("titleSi");
                message = notification.getString("messageSi");
            }else if (this.language == 17){
                title = notification.getString("titleTa");
                message = notification.getString("messageTa");
            }
            // An empty title, or the text "null" that getString returns for a JSON null, falls
            // back to the message.
            if(title.length() <= 0||title.equalsIgnoreCase("null")){
                title = message;
            }
            Spanned text = Html.fromHtml(title);
            notificationHolder.titleText.setText(text);
            Typeface customFontBold;
            // recordStatus 1 gives a bold title and any other value a regular one. A missing or
            // null recordStatus uses the Arial font.
            if (notification.has("recordStatus") && !notification.isNull("recordStatus")) {
                customFontBold = notification.getInt("recordStatus") == 1 ? ResourcesCompat.getFont(context, R.font.jakartasans_bold) : ResourcesCompat.getFont(context, R.font.jakartasans_regular);
                notificationHolder.titleText.setTypeface(customFontBold);
            } else {
                customFontBold = ResourcesCompat.getFont(context, R.font.arial_regular);
                notificationHolder.titleText.setTypeface(customFontBold);
            }
            // createdDate feeds both the relative day text in messageText and the "hh:mm a" time,
            // a 12-hour clock with an AM/PM marker.
            Date createdDate = CryptoUtils.toDate(notification.getLong("createdDate"));
            Calendar now = Calendar.getInstance();
            now.setTime(new Date());
            Calendar start = Calendar.getInstance();
            start.setTime(createdDate);
            String date = CryptoUtils.getRelativeDateText(now, start, context);
            notificationHolder.messageText.setText(date);
            notificationHolder.timeText.setText(CryptoUtils.formatDate(notification.getLong("createdDate"), "hh:mm a"));

            // The checkbox is hidden on every bind, but its image still reflects selection. Each
            // bind scans selectedItems linearly and stops at the first matching id.
            notificationHolder.checkBox.setVisibility(View.GONE);
            notificationHolder.checkBox.setImageDrawable(context.getDrawable(R.drawable.ic_checkbox_unchecked));
            for(int i = 0; i < this.selectedItems.length(); i++){
                JSONObject selectedItem = selectedItems.getJSONObject(i);
                if(notification.getInt("id") == selectedItem.getInt("id")){
                    notificationHolder.checkBox.setImageDrawable(context.getDrawable(R.drawable.ic_checkbox_checked));
                    break;
                }
            }
            notificationHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                                                               @Override
                                                               public void onClick(View v) {
                                                                   listener.onCheckToggled(notification);
                                                               }
                                                           }
            );
            // The whole row and its content area both lead to the same onNotificationClick with
            // the bind-time position.
            notificationHolder.itemBackground.setOnClickListener(new View.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(View v) {
                                                                         listener.onNotificationClick(notification, position);
                                                                     }
                                                                 }
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText, messageText,timeText;
        private final LinearLayout itemBackground;
        private final AppCompatImageView checkBox;
        private final LinearLayout contentBackground;

        public NotificationViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.tvTitle);
            messageText = view.findViewById(R.id.messageTv);
            timeText = view.findViewById(R.id.timeTv);
            itemBackground = view.findViewById(R.id.item_bg);
            checkBox = view.findViewById(R.id.ivCheckBox);
            contentBackground = view.findViewById(R.id.llBackground);
        }

    }
    public interface NotificationListener{
        void onNotificationClick(JSONObject item,int index);
        void onCheckToggled(JSONObject item);
    }

}
