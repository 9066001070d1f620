/*
 * Displays session rows built from PaymentDetails, and a row can be tapped only when its code
 * reads AVAILABLE. addSessions appends to an in-memory list. onBindViewHolder fills each row's
 * labels and turns the image URL field into the shown time through CryptoUtils.parse. Taps on
 * enabled rows go to the SessionSelectListener, and rows with any other code are dimmed and
 * disabled.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model.PaymentDetails;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.SessionViewHolder> {
	public interface SessionSelectListener{
		void onSessionSelected(PaymentDetails session);
	}
	private static final String TAG = SessionAdapter.class.getSimpleName();
	private final SharedPreferences prefs;
	private List<PaymentDetails> sessions;
	private SessionSelectListener listener;
	Context context;

	public SessionAdapter(Context context) {
		this.context = context;
		prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
		// The list starts empty, so getItemCount and addSessions work before any sessions arrive.
		sessions = new ArrayList<>();
	}

	@Override
	public void onBindViewHolder(final SessionViewHolder holder, int position) {
		// Any failure while binding is only logged, which can leave this row showing a mix of new
		// and recycled values.
		try{
			final PaymentDetails session = sessions.get(position);

			String timeString = session.getImageUrl();
			// This stays empty when parsing fails, so the time label is blanked rather than left
			// showing a recycled row's text.
			String decodedTimeString = "";
			try {
				decodedTimeString = CryptoUtils.parse(timeString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.getDateView().setText(session.getMainLabel());
			holder.getDayView().setText(session.getHintText());
			// For example, a status of 12 shows as "ACTIVE PATIENTS - 12".
			holder.getReferenceView().setText("ACTIVE PATIENTS - "+session.getStatus());
			holder.getAvailableNumberView().setText("Available # "+session.getCount());
			holder.getStatusView().setText(session.getCode());
			holder.getTimeView().setText(decodedTimeString);


			// Matching ignores case, so "available" also enables the row. A null code is treated
			// as not available.
			if("AVAILABLE".equalsIgnoreCase(session.getCode())){
				// Both branches set enabled and alpha, so a recycled holder never keeps the state
				// of its previous row.
				holder.getItemBackground().setEnabled(true);
				holder.getItemBackground().setAlpha(1.0f);
				holder.getItemBackground().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The session is captured per bind, so a tap reports the row this holder
						// was last bound to. setListener must be called first, because there is no
						// null check.
						listener.onSessionSelected(session);
					}
				});
				holder.getItemBackground().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onSessionSelected(session);
					}
				});
			}else{
				// Taps on a disabled view do not reach its click listener, so a listener left from
				// an earlier bind of this holder does not fire.
				holder.getItemBackground().setEnabled(false);
				holder.getItemBackground().setAlpha(0.5f);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doctor_sessions_book_now, parent, false);
		return new SessionViewHolder(v);
	}

	/**
	 * Appends without notifying the adapter, so the caller must refresh it. A null list throws
	 * inside the try and adds nothing.
	 */
	public void addSessions(List<PaymentDetails> sessionList) {
		try{
			for(int i = 0;i<sessionList.size();i++){
				sessions.add(sessionList.get(i));
			}

		}catch (Exception e){e.printStackTrace();}
	}
	
	public void setListener(SessionSelectListener unreadServicesListener){
		this.listener = unreadServicesListener;
	}

	@Override
	public int getItemCount() {
		return sessions != null ? sessions.size() : 0;
	}

	/**
	 * Looks up each row view once, when the holder is created, so binding only calls the getters.
	 */
	public class SessionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		private final CustomFontTextView dateView;
		private final CustomFontTextView timeView;
		private final CustomFontTextView dayView;
		private final CustomFontTextView referenceView;
		private final CustomFontTextView statusView;
		private final RelativeLayout itemBackground;
		private final CustomFontTextView availableNumberView;
		private final CustomFontTextView availableTimeView;
		private final AppCompatImageView arrowView;
		private final LinearLayout contentLayout;

		public SessionViewHolder(View view) {
			super(view);
			dateView = view.findViewById(R.id.tvDate);
			timeView = view.findViewById(R.id.tvTime);
			dayView = view.findViewById(R.id.tvDay);
			referenceView = view.findViewById(R.id.tvReference);
			statusView = view.findViewById(R.id.tvStatus);
			itemBackground = view.findViewById(R.id.itembg);
			availableNumberView = view.findViewById(R.id.tvAvailableNumber);
			availableTimeView = view.findViewById(R.id.tvAvailableTime);
			arrowView = view.findViewById(R.id.ivArrow);
			contentLayout = view.findViewById(R.id.llContent);
		}

		RelativeLayout getItemBackground() {
			return itemBackground;
		}

		CustomFontTextView getAvailableNumberView() {
			return availableNumberView;
		}

		CustomFontTextView getDateView() {
			return dateView;
		}

		CustomFontTextView getDayView() {
			return dayView;
		}

		CustomFontTextView getReferenceView() {
			return referenceView;
		}

		CustomFontTextView getStatusView() {
			return statusView;
		}

		CustomFontTextView getTimeView() {
			return timeView;
		}

		@Override
		public void onClick(View v) {
		}
	}
}
