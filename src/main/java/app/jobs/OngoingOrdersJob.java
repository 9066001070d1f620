/*
 * Fetches one page of ongoing orders, filtered by a search string, using the stored access token,
 * and decrypts the reply before parsing it. Each element of the reply's data array becomes an
 * OngoingOrder built from its cart summary, its order items and its cancel-remaining time. The
 * whole list is posted in a SlotList event with the server's status. Every other outcome posts a
 * SlotList with a null list and ERROR, INVALID_TOKEN or TEMPORARILY_UNAVAILABLE. An expired token
 * gets one refresh followed by a rerun of onRun.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.SlotList;
import app.cart.CartSummary;
import app.cart.OngoingOrder;
import app.cart.OrderItem;
import app.events.AuthRefreshCompletedEvent;

public class OngoingOrdersJob extends BaseJob {
	 
    private static final String TAG = "OngoingOrdersJob";
    /**
     * One counter per class, shared by every instance; each constructor takes the next value as
     * its own id.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int instanceId;
    /**
     * Incremented on each entry into onRun, including the rerun after a refresh, which limits
     * token refreshes to one per job.
     */
    private int attempts;
	private final int page;
	private final String search;
	private long timestamp;
		
	public OngoingOrdersJob(
			int page, 
			String search
			) {
		super();
		instanceId = jobCounter.incrementAndGet();
		this.page = page;
		this.search = search;
		this.timestamp = timestamp;
	}
	
	@Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
		// A job whose id is no longer the latest returns silently, so when page requests are
		// queued quickly, only the last one built posts a result.
		if (jobCounter.get() != 0 && instanceId != jobCounter.get()) return;
        attempts++;
        try{
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // page is appended as a decimal number. URLEncoder throws NullPointerException on
            // null, so a null search reaches the outer catch and posts ERROR.
            String url = AppConstants.BASE_URL + AppConstants.GET_MARKETPLACE_GET_ONGOING_ORDERS 
					+ "?page=" + page
					+ "&search=" + URLEncoder.encode(search, kotlin.text.Charsets.UTF_8.name());

			// A missing token is sent as an empty Authorization value. The whole body is decrypted
			// before the outage marker is looked for.
			String responseBody = CryptoUtils.decrypt(client.newCall(new okhttp3.Request.Builder()
					.addHeader(AppConstants.AUTHORIZATION,
                            sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build()).execute().body().string());
			
			// A null result from decrypt is reported as ERROR before any parsing.
			if(responseBody == null){
				org.greenrobot.eventbus.EventBus.getDefault().post(new SlotList(AppConstants.ERROR, null));
				return;
			}
			if(!responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
				// This inner catch covers JSON parsing and prints a stack trace. The outer catch
				// handles network and decrypt failures without one.
				try{
					JSONObject rootObj = new JSONObject(responseBody);
					ArrayList<OngoingOrder> ongoingOrderList = new ArrayList<>();
					
					if (rootObj.has("status") && rootObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
						
						String statusCode = rootObj.getString("status");
						
						// An empty data array still counts as success and posts an empty list, not
						// null.
						JSONArray ongoingOrderArray = rootObj.getJSONArray("data");
						
						for(int i=0 ; i<ongoingOrderArray.length() ; i++){
							JSONObject parentOrderObj = ongoingOrderArray.getJSONObject(i);
							JSONObject cartObj = parentOrderObj.getJSONObject("cart");
							JSONArray orderItemsArray = parentOrderObj.getJSONArray("items");
							// cart, items and orderCancelRemainingTime are required. If any
							// element lacks one, the getter throws and the whole page is reported
							// as ERROR rather than skipping that order.
							long orderCancelRemainingTime = parentOrderObj.getLong("orderCancelRemainingTime");
							
							CartSummary cartSummary = new CartSummary().fromJson(cartObj);
							ArrayList<OrderItem> orderItemsList = new ArrayList<>();
							
							// For example, a data array of 2 orders holding 3 and 1 items yields 2
							// OngoingOrder objects with 3 and 1 OrderItem objects, kept in reply
							// order.
							for(int j=0; j<orderItemsArray.length(); j++){
							
								Iterator<String> keyIterator = orderItemsArray.getJSONObject(j).keys();
								while (keyIterator.hasNext()) {
									String key = keyIterator.next();
								}
			
								orderItemsList.add(new OrderItem().fromJson(orderItemsArray.getJSONObject(j)));
							}
							ongoingOrderList.add(new OngoingOrder(cartSummary, orderItemsList, orderCancelRemainingTime));
						}						
						// statusCode keeps the server's casing, because the success test above
						// ignores case.
						org.greenrobot.eventbus.EventBus.getDefault().post(new SlotList(statusCode, ongoingOrderList));
						return;
						
					} else if (rootObj.has("error") && rootObj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {            //TOKEN HAS EXPIRED
						if (attempts < 2) {
							AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
							if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
								// The rerun raises attempts to 2. A second invalid-token reply
								// therefore skips this branch and posts ERROR.
								onRun();
								return;
							}
							org.greenrobot.eventbus.EventBus.getDefault().post(new SlotList(AppConstants.INVALID_TOKEN, null));
							return;
						}
						org.greenrobot.eventbus.EventBus.getDefault().post(new SlotList(AppConstants.ERROR, null));
						return;
					}
					// Any JSON reply that is neither a success nor an invalid-token error is
					// posted as ERROR with no list.
					org.greenrobot.eventbus.EventBus.getDefault().post(new SlotList(AppConstants.ERROR, null));
					return;	
				} catch (Exception e){
					e.printStackTrace();
					org.greenrobot.eventbus.EventBus.getDefault().post(new SlotList(AppConstants.ERROR, null));
					return;
				}
			}
			org.greenrobot.eventbus.EventBus.getDefault().post(new SlotList(AppConstants.TEMPORARILY_UNAVAILABLE, null));		
			
		}catch (Exception e){
			// Network and decrypt failures end here as ERROR, without the outage or token
			// handling.
			org.greenrobot.eventbus.EventBus.getDefault().post(new SlotList(AppConstants.ERROR, null));
		}
	}
	
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Every Exception is already caught inside onRun, so this hook is reached only by
        // throwables that are not Exceptions.
        return null;
    }

}
