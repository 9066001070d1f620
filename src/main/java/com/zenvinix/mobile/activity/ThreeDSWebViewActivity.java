/*
 * Runs card verification in an embedded WebView and reports the outcome to whoever started it.
 * onCreate picks one of three modes from the launch intent. With a "sessionId" extra it loads a
 * verification page built from the intent's extras straight away. With "addForeignCard" it queues
 * a USD hosted-session job. Otherwise it waits for the user to pick a card type, and
 * initiateCardVerification queues a local-currency job for that type. Job results come back as
 * EventBus events on the main thread while the activity is started, and they load a URL or show an
 * error dialog. The page ends the flow by navigating to a zenvinix: URL, whose result is returned
 * either directly or, after a fee reload, through returnThreeDSResult.
 */
package com.zenvinix.mobile.activity;

import app.config.AppConstants;
import app.events.AmexSessionEvent;
import app.events.NamePairD;
import app.events.OrderedPair;
import app.jobs.AddAmexHostedSessionJob;
import app.jobs.AddCardInitJob;
import app.jobs.ReloadFeesJob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ThreeDSWebViewActivity extends BaseActivity implements BaseActivity.TabSelectionListener {

    private WebView webView;
    /**
     * These default to empty strings so that a missing or null extra adds an empty query value to
     * the URL built in onCreate instead of the text "null".
     */
    private String sessionId = "", transactionId = "", orderId = "";
    /**
     * Set from the "result" query parameter of the zenvinix: URL, then compared with
     * AppConstants.SUCCESS or sent back as the "result" extra.
     */
    private String result = "";
    private LinearLayout topLayout;
    private AppCompatCheckBox tokenizationCheckBox;
    private CustomFontTextView tokenizationInfoView;
    private LinearLayout backButtonLayout;
    private AppCompatRadioButton visaMasterRadioButton;
    private AppCompatRadioButton amexRadioButton;
    private RadioGroup cardTypeGroup;
    private LinearLayout visaMasterLogosLayout;
    private LinearLayout amexLogosLayout;
    private LinearLayout visaMasterCargillsLogosLayout;
    private CustomFontTextView noticeText;
    private LinearLayout radioButtonsLayout;
    /**
     * Decides which URL onCreate loads and is passed into the jobs it queues; it changes only
     * through a non-zero "type" extra or initiateCardVerification.
     */
    private int threeDsType = 0;
    /**
     * Read only in the default mode; when true, returnThreeDSResult opens PaymentResultActivity
     * instead of returning a result to the caller.
     */
    private boolean isFromManageScreen = false;
    private boolean isFromDashboardAddCard = false;
    private boolean isFromManagePaymentMethods = false;
    /**
     * When true, the zenvinix: completion calls returnThreeDSResult directly instead of first
     * waiting for a fee reload.
     */
    private boolean isAddingForeignCard = false;

    /**
     * Converts the WebView's SslCertificate into a java.security Certificate by saving it to a
     * Bundle and parsing the bytes stored under "x509-certificate". Returns null when those bytes
     * are absent or cannot be parsed, and logs the parse failure.
     */
    public static Certificate toX509Certificate(SslCertificate sslCertificate) {
        final Bundle bundle = SslCertificate.saveState(sslCertificate);
        final byte[] bytes = bundle.getByteArray("x509-certificate");
        if (bytes == null) {
            return null;
        } else {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
                return cert;
            } catch (CertificateException e) {
                Log.e(TAG, "exception", e);
            }
        }
        return null;
    }

    /**
     * Shows the loading indicator and queues ReloadFeesJob. The NamePairD handler later hides the
     * indicator and calls returnThreeDSResult, so the result is reported only after that event
     * arrives.
     */
    private void requestReloadFees() {
        showLoading();
        jobManager.addJobInBackground(new ReloadFeesJob(1));
    }

    /**
     * Runs on every card-type change. It blanks the WebView so the previous type's page does not
     * stay visible, swaps the logo rows and the notice text, and queues AddCardInitJob for
     * Visa/Master or an LKR AddAmexHostedSessionJob for Amex. The loading indicator stays up until
     * an event handler hides it.
     */
    private void initiateCardVerification() {
        showLoading();
        if (visaMasterRadioButton.isChecked()) {
            webView.loadUrl("about:blank");
            visaMasterLogosLayout.setVisibility(View.VISIBLE);
            amexLogosLayout.setVisibility(View.GONE);
            threeDsType = AppConstants.THREE_DS_TYPE_NORMAL;
            noticeText.setText(getString(R.string.add_card_3ds_verification_notice_lkr));
            jobManager.addJobInBackground(new AddCardInitJob(threeDsType, "1"));
        } else {
            webView.loadUrl("about:blank");
            visaMasterLogosLayout.setVisibility(View.GONE);
            amexLogosLayout.setVisibility(View.VISIBLE);
            threeDsType = AppConstants.THREE_DS_TYPE_AMEX_CARD_LOCAL;
            noticeText.setText(getString(R.string.add_card_3ds_verification_notice_lkr_amex));
            jobManager.addJobInBackground(new AddAmexHostedSessionJob(threeDsType, "LKR", "", "", "", "", "", "0", 3));

        }
    }

    /**
     * Parses the raw resource as a single X.509 certificate and returns null if parsing fails. The
     * finally block closes the stream on both paths and only logs a failure to close.
     */
    public static Certificate loadPinnedCertificate(int id, Context context) {
        InputStream caInput = context.getResources().openRawResource(id);
        Certificate ca = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ca = cf.generateCertificate(caInput);

        } catch (CertificateException e) {
            Log.e(TAG, "exception", e);
            return null;

        } finally {
            try {
                caInput.close();
            } catch (IOException e) {
                Log.e(TAG, "exception", e);
            }
        }
        return ca;
    }

    /**
     * In manage-screen mode, a success opens PaymentResultActivity with request code 233, the
     * transaction id and the origin flags, and any other result shows the failure dialog; this
     * activity stays open in both cases. In every other case the raw result goes back as RESULT_OK
     * with a "result" extra, so the caller has to read that extra to tell success from failure.
     */
    private void returnThreeDSResult() {
        Log.d(TAG, "threedsSuccessCheck1: " + isFromManageScreen);
        if (isFromManageScreen) {
            Log.d(TAG, "threedsSuccessCheck2: " + isFromManageScreen);
            if (result.equalsIgnoreCase(AppConstants.SUCCESS)) {
                Log.d(TAG, "threedsSuccessCheck3: " + isFromManageScreen);
                Intent intent = new Intent(ThreeDSWebViewActivity.this, PaymentResultActivity.class);
                intent.putExtra("SUCCESS", true);
                intent.putExtra("transactionId", transactionId);
                intent.putExtra("IS_FROM_ADD_CARD", true);
                intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                intent.putExtra("isFromDashboardAddCard", isFromDashboardAddCard);
                intent.putExtra("isAddingForeignCard", isAddingForeignCard);
                intent.putExtra("fromManagePaymentMethods", isFromManagePaymentMethods);
                startActivityForResult(intent, 233);
            } else {
                showErrorDialog(ThreeDSWebViewActivity.this, null, getString(R.string.add_card_3ds_failed_error),
                        getResources().getString(R.string.ok), null, null,
                        true, 0, false, 0, false);
            }
        } else {
            Log.d(TAG, "threedsSuccessCheck4: " + isFromManageScreen);
            Intent data = new Intent();
            data.putExtra("result", result);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void setTabSelected(boolean isSelected) {

    }

    /**
     * On success it appends the event's session id to a hosted-session base URL and loads it. The
     * Amex base is used only when the Amex radio is checked; both other branches use the
     * Visa/Master base. Any other status shows the generic error dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAMEXHostedSessionWebJobCompletedEvent(AmexSessionEvent event) {
        hideLoading();
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            Log.d(TAG, "sessionId" + event.getSessionId());
            Log.d(TAG, "transactionId" + event.getTransactionId());
            Log.d(TAG, "orderId" + event.getOrderId());
            String url;
            if (visaMasterRadioButton.isChecked()) {
                url = AppConstants.BASE_URL_ADD_VISA_MASTER_CARD_HOSTED_SESSION + "?sessionId=" + event.getSessionId();
                Log.d(TAG, "url:" + url);
            } else if (amexRadioButton.isChecked()) {
                url = AppConstants.BASE_URL_ADD_AMEX_HOSTED_SESSION + "?sessionId=" + event.getSessionId();
                Log.d(TAG, "url:" + url);
            } else {
                // Anything else falls back to Visa/Master
                url = AppConstants.BASE_URL_ADD_VISA_MASTER_CARD_HOSTED_SESSION + "?sessionId=" + event.getSessionId();
                Log.d(TAG, "url:" + url);
            }
            webView.loadUrl(url);
        } else {
            showErrorDialog(ThreeDSWebViewActivity.this, null, getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null,
                    true, 0, false, 0, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED; the back row
     * below does the same.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_three_ds_webview);
        radioButtonsLayout = findViewById(R.id.llRadioButtons);
        visaMasterCargillsLogosLayout = findViewById(R.id.llVisaMasterLogosCargills);
        noticeText = findViewById(R.id.tv3DSNotice);
        amexLogosLayout = findViewById(R.id.llAmex);
        visaMasterLogosLayout = findViewById(R.id.llVisaMasterLogos);
        visaMasterRadioButton = findViewById(R.id.rbVisaOrMaster);
        cardTypeGroup = findViewById(R.id.rgCardType);
        amexRadioButton = findViewById(R.id.rbAmex);
        // Each card-type change restarts verification for the new type and unchecks the consent
        // box. Through the checkbox listener set further down, that hides the WebView again, so
        // the user must consent before the new page is visible.
        cardTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                initiateCardVerification();
                tokenizationCheckBox.setChecked(false);
            }
        });
        tokenizationInfoView = findViewById(R.id.tvTokenizationInfo);
        tokenizationCheckBox = findViewById(R.id.checkbox);
        topLayout = findViewById(R.id.llTop);
        webView = findViewById(R.id.webView);
        backButtonLayout = findViewById(R.id.llBack);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // The wide viewport and overview mode make the page fit the screen width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        // The client scrolls back to the top when a page finishes, on every resource request and
        // on every navigation, so each verification step opens at its top.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.scrollTo(0, 0);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // On any SSL error, the server certificate is compared with the certificate
                // bundled as R.raw.gts_r4. If they are equal the load proceeds; otherwise the
                // superclass handler runs, and its default cancels the load.
                SslCertificate sslCertificate = error.getCertificate();
                Certificate pinnedCert = loadPinnedCertificate(R.raw.gts_r4, ThreeDSWebViewActivity.this);
                Certificate serverCert = toX509Certificate(sslCertificate);
                if ((pinnedCert.equals(serverCert))) {
                    handler.proceed();
                } else {
                    Log.d(TAG, "pinnedCert Failed server: " + serverCert.getPublicKey());
                    Log.d(TAG, "pinnedCert Failed error: " + error.toString());
                    super.onReceivedSslError(view, handler, error);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // This callback runs off the main thread, so the scroll is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.scrollTo(0, 0);
                    }
                });
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false for any other URL lets the WebView load it itself.
                Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                webView.scrollTo(0, 0);
                // Pages signal completion by navigating to a zenvinix: URL. Its "result" query
                // parameter is kept in the field that returnThreeDSResult and the sessionId branch
                // report back, and returning true stops the WebView from trying to load that
                // scheme.
                if (url.startsWith("zenvinix:")) {
                    Uri uri = Uri.parse(url);
                    result = uri.getQueryParameter("result");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // In sessionId mode the result goes straight back to the caller.
                            // Otherwise isAddingForeignCard chooses between reporting now and
                            // requesting a fee reload first, after which the NamePairD handler
                            // reports.
                            if (getIntent().hasExtra("sessionId")) {
                                Intent data = new Intent();
                                data.putExtra("result", result);
                                setResult(Activity.RESULT_OK, data);
                                finish();
                            } else {
                                if (isAddingForeignCard) {
                                    returnThreeDSResult();
                                } else {
                                    requestReloadFees();
                                }
                            }
                        }
                    });
                    return true;
                }
                return false;
            }
        });
        // Chooses the mode: sessionId takes precedence over addForeignCard, and neither extra
        // means the card-type picker flow.
        if (getIntent().hasExtra("addForeignCard") || getIntent().hasExtra("sessionId")) {
            if (getIntent().hasExtra("sessionId")) {
                topLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                visaMasterCargillsLogosLayout.setVisibility(View.GONE);
                if (getIntent().getStringExtra("sessionId") != null)
                    sessionId = getIntent().getStringExtra("sessionId");
                if (getIntent().getStringExtra("transactionId") != null)
                    transactionId = getIntent().getStringExtra("transactionId");
                if (getIntent().getStringExtra("orderId") != null)
                    orderId = getIntent().getStringExtra("orderId");
                // A missing "type" extra or a value of 0 keeps the current threeDsType. If the
                // type matches none of the four constants below, no page is loaded.
                if (getIntent().getIntExtra("type", 0) != 0)
                    threeDsType = getIntent().getIntExtra("type", 0);

                String url;
                if (threeDsType == AppConstants.THREE_DS_TYPE_NORMAL) {
                    // For example, sessionId "S1", transactionId "T1" and orderId "O1" give
                    // BASE_URL_3DS_WEB_LOCAL + "?sessionId=S1&transactionId=T1&orderId=O1", with
                    // the values appended exactly as received.
                    url = AppConstants.BASE_URL_3DS_WEB_LOCAL + "?sessionId=" + sessionId + "&transactionId=" + transactionId + "&orderId=" + orderId;
                    Log.d(TAG, "load url THREE_DS_TYPE_NORMAL: " + url);
                    webView.loadUrl(url);
                } else if (threeDsType == AppConstants.THREE_DS_TYPE_SMH_UTILITY_BILL) {
                    url = AppConstants.BASE_URL_3DS_WEB_LOCAL_UTIL + "?sessionId=" + sessionId + "&transactionId=" + transactionId + "&orderId=" + orderId;
                    Log.d(TAG, "load url THREE_DS_TYPE_SMH: " + url);
                    webView.loadUrl(url);
                } else if (threeDsType == AppConstants.THREE_DS_TYPE_SMH) {
                    url = AppConstants.BASE_URL_3DS_WEB_FOREIGN + "?sessionId=" + sessionId + "&transactionId=" + transactionId + "&orderId=" + orderId;
                    Log.d(TAG, "load url THREE_DS_TYPE_SMH: " + url);
                    webView.loadUrl(url);
                } else if (threeDsType == AppConstants.THREE_DS_TYPE_AMEX_CARD_LOCAL) {
                    url = AppConstants.BASE_URL_3DS_WEB_LOCAL_AMEX + "?sessionId=" + sessionId + "&transactionId=" + transactionId + "&orderId=" + orderId;
                    Log.d(TAG, "load url THREE_DS_TYPE_AMEX_CARD_LOCAL: " + url);
                    webView.loadUrl(url);
                }
            } else {
                // addForeignCard mode hides the card-type radios, shows the combined logo row, and
                // keeps the WebView hidden until consent is checked. Meanwhile it queues a USD
                // hosted-session job using the intent's type.
                topLayout.setVisibility(View.VISIBLE);
                tokenizationCheckBox.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                visaMasterLogosLayout.setVisibility(View.GONE);
                amexLogosLayout.setVisibility(View.GONE);
                visaMasterCargillsLogosLayout.setVisibility(View.VISIBLE);
                radioButtonsLayout.setVisibility(View.GONE);
                noticeText.setText(getString(R.string.add_card_3ds_verification_notice));
                if (getIntent().getIntExtra("type", 0) != 0) {
                    threeDsType = getIntent().getIntExtra("type", 0);
                }
                jobManager.addJobInBackground(new AddAmexHostedSessionJob(threeDsType, "USD", "", "", "", "", "", "0", 1));
            }
        } else {
            // Default mode: each flag is true only when its extra is present and true. No job is
            // queued here; nothing loads until the user picks a card type.
            isFromManageScreen = getIntent().hasExtra("fromManageScreen") ? getIntent().getBooleanExtra("fromManageScreen", false) : false;
            Log.d(TAG, "fromManageScreenCheck1: " + isFromManageScreen);
            if (getIntent().hasExtra("isFromDashboardAddCard") && getIntent().getBooleanExtra("isFromDashboardAddCard", false)) {
                isFromDashboardAddCard = true;
            }
            if (getIntent().hasExtra("fromManagePaymentMethods") && getIntent().getBooleanExtra("fromManagePaymentMethods", false)) {
                isFromManagePaymentMethods = true;
            }
            topLayout.setVisibility(View.VISIBLE);
            tokenizationCheckBox.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            visaMasterLogosLayout.setVisibility(View.GONE);
            amexLogosLayout.setVisibility(View.GONE);
            visaMasterCargillsLogosLayout.setVisibility(View.GONE);
            noticeText.setText(getString(R.string.add_card_3ds_verification_notice_lkr));
        }

        tokenizationCheckBox.setText(getResources().getString(R.string.i_do_hearby_give_permission_to_tokenize_card_details));
        // Only the WebView's visibility follows the consent box. A page can load while the box is
        // unchecked and is shown once the box is checked.
        tokenizationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (tokenizationCheckBox.isChecked()) {
                    webView.setVisibility(View.VISIBLE);
                } else {
                    webView.setVisibility(View.GONE);
                }
            }
        });

        // The whole info text is colored and underlined so that it reads as a link; tapping it
        // opens TokenizationInfoActivity.
        String tokenizationInfoText = getResources().getString(R.string.cc_tokenization_info_2);
        SpannableString spannableInfoText = new SpannableString(tokenizationInfoText);
        spannableInfoText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_color_blue)),
                0, tokenizationInfoText.length(), 0);
        spannableInfoText.setSpan(new UnderlineSpan(), 0, tokenizationInfoText.length(), 0);
        SpannableStringBuilder stored = new SpannableStringBuilder();
        stored.append(spannableInfoText);
        tokenizationInfoView.setText(stored, TextView.BufferType.SPANNABLE);

        tokenizationInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ThreeDSWebViewActivity.this, TokenizationInfoActivity.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Hides the indicator that requestReloadFees showed and reports the stored result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetReloadFeesWebJobCompletedEventAddCard(NamePairD response) {
        hideLoading();
        returnThreeDSResult();
    }

    /**
     * The pair's first value is the status. On success a non-null second value is a URL to load. A
     * null URL shows the default error, and an empty one returns with no page and no dialog; for
     * example ("SUCCESS", "") just hides the loading indicator. On failure, a non-empty second
     * value is used as the dialog message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInitiateSampathAddCardWebJobCompletedEvent(OrderedPair response) {
        hideLoading();
        final String message;
        if (response.getFirst().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (response.getSecond() != null) {
                if (!response.getSecond().equalsIgnoreCase("")) {
                    webView.loadUrl(response.getSecond());
                }
                return;
            }
            message = getString(R.string.default_error_message);
        } else if (response.getSecond() != null && !response.getSecond().equalsIgnoreCase("") && response.getSecond() != null) {
            message = response.getSecond();
        } else {
            message = getString(R.string.default_error_message);
        }

        showErrorDialog(ThreeDSWebViewActivity.this, null, message,
                getResources().getString(R.string.ok), null, null,
                true, 0, false, 0, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Any exception from register is swallowed, for example the one EventBus throws when this
     * subscriber is already registered. onStop unregisters, so events posted while the activity is
     * stopped do not reach these handlers.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
            //ignore
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
