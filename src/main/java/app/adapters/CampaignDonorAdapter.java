/*
 * Shows a list of members as rows with a name, a profile picture, an admin action label and three
 * tap targets, and passes each tap to one DonorActionListener. The caller supplies the member
 * list, an auth token and a listener. setDonors swaps the list and addDonors appends to the
 * current one, and both redraw every row. onCreateViewHolder inflates item_campaign_donor into a
 * DonorViewHolder, and onBindViewHolder fills it from the Member at that position, loading the
 * picture through Glide with the token sent as an authorization header.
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

public class CampaignDonorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	@SuppressWarnings("unused")
	private static final String TAG = CampaignDonorAdapter.class.getSimpleName();

	private final Context context;
	private final int layoutMode;
	private final String authToken;
	private List<Member> donors;

	private DonorActionListener listener;
	
	public CampaignDonorAdapter(Context context , List<Member> donors , int layoutMode , String authToken) {
		this.context = context;
		this.donors = donors;
		this.layoutMode = layoutMode;
		this.authToken = authToken;
	}

	/**
	 * Appends into the list object the adapter already holds, which is the caller's list from the
	 * constructor or setDonors. That list must therefore be modifiable, and the caller sees it
	 * grow.
	 */
	public void addDonors(List<Member> donors) {
		
		this.donors.addAll(donors);
		
		notifyDataSetChanged();
	}

	@NonNull
	@Override
	public DonorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_campaign_donor, parent, false);
		return new DonorViewHolder(view);
	}

	public void setDonors(List<Member> donors) {
		
		this.donors = donors;
		
		notifyDataSetChanged();
	}

	public void setListener(DonorActionListener listener) {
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
		DonorViewHolder viewHolder = (DonorViewHolder) holder;

		final Member member = donors.get(position);

		viewHolder.titleText.setText(member.getUsername());

		// The label follows the member's current role: an admin gets remove_admin, anyone else
		// gets make_admin.
		if(member.isAdmin())
			viewHolder.actionText.setText(context.getString(R.string.remove_admin));
		else
			viewHolder.actionText.setText(context.getString(R.string.make_admin));

		// Each handler captures this row's member, and setListener must have been called before a
		// row can be tapped.
		viewHolder.charitiesBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onCharitiesClick(member);
			}
		});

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

		// A null or empty image path hides the icon instead of loading anything. Otherwise the URL
		// is BASE_URL, then GET_PROFILE_IMAGE, then the path, joined with no separator added, so a
		// path "p.png" is appended right after the two constants.
		if(member.getImageUrl() != null && !member.getImageUrl().equalsIgnoreCase("")) {

			String fullImageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + member.getImageUrl();

			// The stored token goes out under the AppConstants.AUTHORIZATION header, and a
			// spinning progress drawable stands in as the placeholder until Glide delivers the
			// image.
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
	 * Callbacks for the three tap targets in a row; each one receives the Member that the row was
	 * bound to.
	 */
	public interface DonorActionListener {

		void onCharitiesClick(Member member);
		void onAccept(Member member);
		void onReject(Member member);

	}

	public class DonorViewHolder extends RecyclerView.ViewHolder {
		
		RelativeLayout background;
		LinearLayout charitiesBackground;

		LinearLayout rejectLayout;
		LinearLayout acceptLayout;

		CustomFontTextView titleText;
		CustomFontTextView lastDonatedText;
		CustomFontTextView actionText;

		CircleImageView icon;

		@SuppressLint("CutPasteId")
		public DonorViewHolder(View v) {
			super(v);
			
			charitiesBackground = v.findViewById(R.id.llCharitiesBackground);

			actionText = v.findViewById(R.id.tvAction);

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
