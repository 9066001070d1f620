/*
 * Shows members as rows with a name, a profile picture and accept and reject buttons, and passes
 * each tap to one JoinRequestListener. setDonors replaces the list and addDonors appends to it,
 * and each is followed by a full redraw. onCreateViewHolder inflates item_campaign_join_request,
 * and onBindViewHolder fills the row from the Member at that position. Pictures load through Glide
 * with the stored auth token attached as an authorization header.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.config.AppConstants;
import app.model3.Member;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class CampaignJoinRequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	@SuppressWarnings("unused")
	private static final String TAG = CampaignJoinRequestAdapter.class.getSimpleName();

	private final Context context;
	private final int layoutMode;
	private final String authToken;
	private List<Member> donors;

	private JoinRequestListener listener;
	
	public CampaignJoinRequestAdapter(Context context , List<Member> donors , int layoutMode , String authToken) {
		this.context = context;
		this.donors = donors;
		this.layoutMode = layoutMode;
		this.authToken = authToken;
	}

	/**
	 * Appends into the list the adapter holds, which is the one given to the constructor or
	 * setDonors, so that list must be modifiable and the caller's copy grows too.
	 */
	public void addDonors(List<Member> donors) {
		
		this.donors.addAll(donors);
		
		notifyDataSetChanged();
	}

	@NonNull
	@Override
	public JoinRequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_campaign_join_request, parent, false);
		return new JoinRequestViewHolder(view);
	}

	public void setDonors(List<Member> donors) {
		
		this.donors = donors;
		
		notifyDataSetChanged();
	}

	public void setListener(JoinRequestListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return donors.size();
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder , int position) {

		// Marking the holder non-recyclable keeps RecyclerView from reusing it for another
		// position while the flag is set.
		holder.setIsRecyclable(false);
		JoinRequestViewHolder viewHolder = (JoinRequestViewHolder) holder;

		final Member member = donors.get(position);

		viewHolder.titleText.setText(member.getUsername());

		// The accept and reject handlers capture this row's member, so setListener has to be
		// called before any row is tapped.
		viewHolder.acceptLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onAccept(member);
			}
		});

		viewHolder.rejectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onReject(member);
			}
		});

		// A null or empty path hides the icon. Otherwise the URL is built as BASE_URL, then
		// GET_PROFILE_IMAGE, then the member's path, with no separator inserted between them.
		if(member.getImageUrl() != null && !member.getImageUrl().equalsIgnoreCase("")) {

			String fullImageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + member.getImageUrl();

			// The stored token is sent under the AppConstants.AUTHORIZATION header, and a spinning
			// progress drawable is shown until the image arrives.
			GlideUrl imageRequest = new GlideUrl(fullImageUrl , new LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION , authToken).build());
			CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
			circularProgressDrawable.setStrokeWidth(8f);
			circularProgressDrawable.setCenterRadius(10f);
			circularProgressDrawable.start();

			Glide
					.with(context)
					.load(imageRequest)
					.apply(new RequestOptions()
							.placeholder(circularProgressDrawable))
					.into(viewHolder.icon);

		} else {
			viewHolder.icon.setVisibility(View.GONE);
		}
	}

	/**
	 * Both callbacks receive the Member that the tapped row was bound to.
	 */
	public interface JoinRequestListener {

		void onAccept(Member member);
		void onReject(Member member);

	}

	public class JoinRequestViewHolder extends RecyclerView.ViewHolder {
		
		RelativeLayout background;

		LinearLayout rejectLayout;
		LinearLayout acceptLayout;

		CustomFontTextView titleText;
		CustomFontTextView lastDonatedText;

		CircleImageView icon;

		@SuppressLint("CutPasteId")
		public JoinRequestViewHolder(View v) {
			super(v);

			acceptLayout = v.findViewById(R.id.llAccept);
			rejectLayout = v.findViewById(R.id.llReject);

			titleText = v.findViewById(R.id.tvTitle);
			titleText = v.findViewById(R.id.tvTitle);
			icon = v.findViewById(R.id.ivIcon);
			background = v.findViewById(R.id.llBackground);
			lastDonatedText = v.findViewById(R.id.tvLastDonatedDate);
		}
	}
}
