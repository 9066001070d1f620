/*
 * Holds the app's shared literal values as public static fields of one class with no methods. The
 * values fall into groups: server path fragments and full base addresses, keys for stored settings
 * and screen extras, reply codes that responses are compared against, regular expressions for
 * input checks, and integer or string codes for requests, products, transactions, menus and push
 * screens. Nothing here runs logic; other code reads a field and compares or concatenates its
 * value. Fields marked final with a literal are compile-time constants that the Java compiler
 * copies into each reading class, so a change needs those classes rebuilt; fields without final
 * are ordinary static fields read at run time and can be reassigned by any code. Several different
 * names hold the same value, so a test by value cannot tell those names apart.
 */
package app.config;

/**
 * Serves only as a namespace: every member is a public static field and there is no method, so
 * code reads AppConstants.SUCCESS and similar through the class name; the compiler still supplies
 * a public no-argument constructor, but an instance would carry no state of its own because static
 * fields belong to the class.
 */
public class AppConstants {

    /**
     * Key text equals the field name, while APP_TIMEOUT_ENABLED further down holds the separate
     * text timeout_enabled, so the two fields name different stored entries.
     */
    public static final String APP_TIMEOUT = "APP_TIMEOUT";
    /**
     * Reply codes from here on are matched by exact, case-sensitive text, so a reply of
     * User_Created does not equal USER_CREATED under String.equals; most of these fields are not
     * final, so their values are read at run time rather than inlined.
     */
    public static String USER_CREATED = "user_created";

    /**
     * Case differs within this group: FAILED is upper case while SUCCESS, NO_DATA and ERROR are
     * lower case, so "failed".equals(FAILED) is false; ERROR_ALL_CAPS further down holds the
     * upper-case ERROR as a separate value.
     */
    public static String FAILED = "FAILED";
    public static String SUCCESS= "success";
    public static String NO_DATA= "no_data";
    public static String ERROR= "error";
    public static String UPDATE_APP= "update_app";
    public static String INVITED_USER_CREATED= "invited_user_created";
    /**
     * LIMIT_EXCEEDED holds the same text as the lower-case field limit_exceeded further down, so a
     * reply of limit_exceeded matches both names.
     */
    public static String LIMIT_EXCEEDED= "limit_exceeded";
    public static String MAX_ATTEMPT_EXCEEDED= "max_attempt_exceeded";
    public static String PROCEED= "proceed";
    /**
     * Starts with a space, so appending it puts a gap before the mark: "Send 100" + QUESTION gives
     * "Send 100 ?".
     */
    public static String QUESTION= " ?";
    /**
     * The value reverses the word order of the field name (expired_promo_code), and
     * PROMOTION_UPCOMING below does the same, so a search for the reply text must use the value,
     * not the field name.
     */
    public static String PROMOTION_EXPIRED= "expired_promo_code";
    public static String PROMOTION_UPCOMING= "upcoming_promo_code";
    public static String PROMO_CODE_ALREADY_APPLIED= "promo_code_already_applied";
    public static String INVALID_PROMO_CODE= "invalid_promo_code";
    /**
     * Upper case unlike most neighbours, so it never equals a lower-case invalid_request reply
     * under String.equals.
     */
    public static String INVALID_REQUEST= "INVALID_REQUEST";
    public static String TOKEN_EXPIRED= "token_expired";
    public static String INVALID_PIN= "invalid_pin";
    public static String PAYMENT_REQUEST_REJECTED= "payment_request_rejected";
    public static String OUT_OF_SERVICE= "out_of_service";
    /**
     * Codes here describe why a reload or payment request stops; each is compared whole, so a
     * reply that only contains one of these texts inside a longer message does not match under
     * equals.
     */
    public static String ONGOING_RELOAD_REQUEST_FOUND= "ongoing_reload_request_found";

    /**
     * Final, so its literal is copied into reading classes at compile time and cannot be
     * reassigned, unlike the non-final reply codes around it.
     */
    public static final String DUPLICATE_RELOAD= "duplicate_reload";
    /**
     * The value is postpaid_mobile_number, not the field name, so a check against the reply has to
     * use this constant or that exact string.
     */
    public static final String POSTPAID_TRIED_ON_PREPAID= "postpaid_mobile_number";
    public static String M_CASH_DISABLED= "m_cash_disabled";
    /**
     * A reply code held in one long lower-case string; only the full text matches under equals.
     */
    public static String CARD_GOT_BILLED_PAYMENT_DID_NOT_GO_THROUGH= "card_got_billed_payment_did_not_go_through";
    /**
     * INSUFFICIENT_FUNDS and DECLINED are upper case, so they match only upper-case reply codes,
     * unlike the lower-case codes around them.
     */
    public static String INSUFFICIENT_FUNDS= "INSUFFICIENT_FUNDS";
    public static String DECLINED= "DECLINED";
    public static String INVALID_AMOUNT= "invalid_amount";
    /**
     * Holds the same text as INVALID_ACCOUNT_NUMBER further down, so either field matches the same
     * reply; INVALID_UTIL_ACC_NUMBER is a different code because its value has utility_ inside.
     */
    public static String INVALID_ACC_NUMBER= "invalid_account_number";
    public static String INVALID_UTIL_ACC_NUMBER= "invalid_utility_account_number";
    /**
     * The field name says credits but the value says balance; only the value matters when
     * comparing.
     */
    public static String CUSTOMER_DOES_NOT_HAVE_ENOUGH_CREDITS = "customer_does_not_have_enough_balance";
    public static String DAILY_GIFT_BONUS_NOT_AVAILABLE= "daily_gift_bonus_not_available";
    /**
     * CARD_INVALID is final while CARD_VALID further down is not, so only this one is inlined into
     * reading classes.
     */
    public static final String CARD_INVALID = "card_invalid";
    public static String CHALLENGE_PAYMENT = "challenge_payment";
    /**
     * Final reply code matched by its exact lower-case text.
     */
    public static final String MOBILE_NUMBER_OR_DEVICE_ID_BLACKLISTED= "mobile_number_or_device_id_blacklisted";

    /**
     * Matches exactly eight decimal digits, with ^ and $ anchoring both ends: "12345678" passes,
     * while "1234567", "123456789" and "1234 5678" fail. String.matches needs a whole-input match
     * anyway; with Pattern.find the anchors stop a match inside a longer string.
     */
    public static final String MOBILE_NO_REGEX = "^[0-9]{8}$";
    /**
     * Accepts ten characters: one 0, one 7, then eight digits, so "0700000000" passes and
     * "0800000000" fails at the second character. The {1}+ form is the possessive quantifier of
     * java.util.regex; each possessive part here takes exactly one character and never needs to
     * give one back, so it accepts the same strings as plain {1}.
     */
    public static final String FULL_MOBILE_NO_REGEX = "^[0]{1}+[7]{1}+[0-9]{8}$";
    /**
     * Accepts a 0 followed by any nine digits, ten characters in all, so it admits every string
     * the pattern above admits and more: "0110000000" passes here but fails above.
     */
    public static final String FULL_MOBILE_NO_REGEX_NEW = "^[0]{1}+[0-9]{9}$";
    /**
     * Accepts 81 followed by eight digits, ten characters in all, e.g. "8100000000"; a leading 0
     * fails, so it covers a different written form from the two patterns above.
     */
    public static final String FULL_MOBILE_NO_REGEX_NEW_2 = "^[8]{1}+[1]{1}+[0-9]{8}$";
    /**
     * Matches a single digit from 0 to 9; "12" fails because of the end anchor.
     */
    public static final String FIRST_DIGIT_AMOUNT_REGEX = "^[0-9]{1}$";
    /**
     * Like the pattern above but without 0: "5" passes, "0" fails, and "10" fails because it is
     * two characters long.
     */
    public static final String SECOND_DIGIT_AMOUNT_REGEX = "^[1-9]{1}$";

    /**
     * Path fragments that start with a slash and carry their /v2 version inside the literal, so
     * they are separate routes from the unversioned card gateway paths further down.
     */
    public static String CARGILLS_MPG_3DS_V2 = "/v2/mpg/cargills/3ds";
    public static String CARGILLS_MPG_SESSION_V2 = "/v2/mpg/cargills/session";

    /**
     * Ends with a slash, so an object name is appended without one: the bucket address plus
     * "a.png" gives one separator, while "/a.png" would give two.
     */
    public static String BASE_URL_BUCKET = "https://s3.ap-southeast-1.amazonaws.com/example-dev.images/";
    /**
     * Both link bases end with a slash, so an identifier appended directly becomes the last path
     * segment.
     */
    public static String BRANCH_MARKETPLACE_BASE_URL = "https://links.wallet-service.example/marketplace/";
    public static String BRANCH_CLASSIFIEDS_BASE_URL = "https://links.wallet-service.example/classifieds/";

    /**
     * Has no trailing slash, while path constants such as OAUTH_TOKEN_API start with one, so
     * BASE_URL + OAUTH_TOKEN_API puts exactly one slash between the two parts.
     */
    public static String BASE_URL = "https://live.wallet-service.example/api";
    /**
     * The same address as BASE_URL plus a trailing slash; appending a path that begins with a
     * slash to this one gives a double slash, so it fits paths written without a leading slash.
     */
    public static String BASE_URL2 = "https://live.wallet-service.example/api/";

    /**
     * Card payment path fragment, joined to a base address by the caller.
     */
    public static String MPG_PUT_PAY_BY_CARD = "/mpg/transaction/pay/card";

    /**
     * Server path fragments, each starting with a slash; version markers such as /v8 and /v4 are
     * part of the literal, so pointing a call at another server version means editing the string
     * here.
     */
    public static String OAUTH_TOKEN_API = "/oauth/token";
    public static String REGISTER_USER_API = "/users/register/v8";
    public static String VERIFY_USER_API = "/users/verify/v8";
    public static String GET_PRODUCTS = "/products";
    public static String GET_PACKAGES = "/packages/v4";
    public static String GET_PAYMENT_PACKAGES = "/app/payment_packages";

    /**
     * Account listing path with /v3 at the end; a different version is a different route.
     */
    public static String GET_ALL_USER_BANK_ACCOUNTS = "/users/me/accounts/v3";
    public static String MT_OTP_VERIFY = "/fund/transfer/otp/verify";
    /**
     * POST_RTP_REQUEST and GET_RTP_REQUEST hold the same path, as do the two SM2SL fields below,
     * so only the HTTP method the caller uses separates the requests.
     */
    public static String POST_RTP_REQUEST = "/rtp/request";
    public static String GET_RTP_REQUEST = "/rtp/request";
    public static String POST_SM2SL_REQUEST = "/sm2sl/request";
    public static String GET_SM2SL_REQUEST = "/sm2sl/request";
    /**
     * Version /v2 sits at the front of this path, unlike the suffix versions above.
     */
    public static String POST_SMH_PAY_LINK_SEND = "/v2/smh/paylink/send";

    /**
     * Paths for the signed-in user's own data, mostly under /me segments, each joined to a base
     * address.
     */
    public static String MY_RELOADS_API = "/reloads/me/requests";
    public static String WALLET_BALANCE_API = "/wallet/me/balance/v2";
    public static String MY_FRIENDS_API = "/users/me/friends";
    public static String MY_TOP_UPS_API = "/wallet/me/deposits";
    public static String GET_HISTORY_CATEGORIES = "/transaction/history/categories";
    public static String GET_MERCHANT_OPTIONS = "/qr/merchants";

    /**
     * Rooted at /me rather than /users/me, like GET_HISTORY below, so the two families cannot
     * share one prefix.
     */
    public static String GET_HISTORY_FOR_CATEGORY_TYPE = "/me/transactionhistory";

    /**
     * Leaderboard paths: last week, current and the user's own position are three separate routes.
     */
    public static String GET_LAST_WEEK_LEADERBOARD_API = "/leaders/last_week";
    public static String GET_LEADERBOARD_API = "/leaders/now";
    public static String GET_LEADERBOARD_POSITION_API = "/leaders/me";
    public static String GET_HISTORY = "/me/history";

    /**
     * Purchase path for reloads; POST_MOBILE_BILL_PAYMENT further down holds /reload, a different
     * route.
     */
    public static String RELOADS_API = "/purchase";
    public static String GET_RELOAD_FEES = "/reload/fees";

    /**
     * Final twin of INVALID_ACC_NUMBER with the same text, so "invalid_account_number".equals on
     * either field gives true.
     */
    public static final String INVALID_ACCOUNT_NUMBER = "invalid_account_number";
    /**
     * The lower-case field name stays as it is; its value is the same text as the name.
     */
    public static String invalid_recipient = "invalid_recipient";
    /**
     * Key whose value equals its name, like the other upper-case keys in this class.
     */
    public static String CARDS_LIST_UPDATED = "CARDS_LIST_UPDATED";
    public static String SHOULD_UPDATE = "should_update";
    /**
     * Type codes held as strings, DATA "1" and VOICE "2", so they are compared as strings:
     * "1".equals(1) is false because the argument is boxed to an Integer, not a String.
     */
    public static final String VOICE = "2";
    public static final String DATA = "1";

    /**
     * Puts the version /v5 at the front of the path, the opposite of REGISTER_USER_API's suffix.
     */
    public static String PROFILE_API = "/v5/users/me";
    public static String GET_TAndC = "/app/tac";
    public static String GET_APP_FOCUS = "/app/focus";
    /**
     * Storage key names whose values repeat the field names; they name where tokens are kept, not
     * the tokens themselves.
     */
    public static String REFRESH_TOKEN = "REFRESH_TOKEN";
    public static String ACCESS_TOKEN = "ACCESS_TOKEN";
    /**
     * The standard HTTP request header name for credentials; HTTP treats header names without
     * regard to case, so the capital A does not change how a server reads it.
     */
    public static String AUTHORIZATION = "Authorization";
    /**
     * Names of two stored-settings files or groups, each equal to its field name.
     */
    public static String PAYMASTER_TRANSACTION_SHARED_PREF = "PAYMASTER_TRANSACTION_SHARED_PREF";
    public static String PAYMASTER_SHARED_PREF = "PAYMASTER_SHARED_PREF";
    /**
     * Stored-data keys whose values equal their names.
     */
    public static String TELCO_NAME = "TELCO_NAME";
    public static String REFERRAL_CODE = "REFERRAL_CODE";

    /**
     * Holds the same path as GET_MONEY_TRANSFER_POINTS_BALANCE further down, so both fields
     * address one server route.
     */
    public static String SUBMIT_REQUEST = "/wallet/me/funds/transfer/refund/balance";
    /**
     * Key whose value equals its name, marked final unlike its neighbours.
     */
    public static final String IS_CUSTOM_VALUE_RELOAD = "IS_CUSTOM_VALUE_RELOAD";
    public static String USER_MOBILE_NUMBER = "USER_MOBILE_NUMBER";
    public static String LATEST_SAVED_RELOAD_PACKAGE = "LATEST_SAVED_RELOAD_PACKAGE";
    /**
     * Distinct lower-case balance keys; REFUNDED, ACCOUNT_REFUNDED and CARD_REFUNDED texts overlap
     * as substrings, so contains() on refunded_money_balance would match all three while equals
     * tells them apart.
     */
    public static final String REFUNDED_MONEY_BALANCE = "refunded_money_balance";
    public static final String ACCOUNT_REFUNDED_MONEY_BALANCE = "account_refunded_money_balance";
    public static final String CARD_REFUNDED_MONEY_BALANCE = "card_refunded_money_balance";
    public static final String WALLET_BALANCE = "wallet_balance";
    public static final String PAYMASTER_POINTS_BALANCE = "paymaster_points_balance";
    /**
     * The field says RELOADED but the value begins reload_, so lookups must use the constant
     * rather than a string built from the name.
     */
    public static final String RELOADED_AMOUNT_IN_POINTS = "reload_amount_in_points";
    /**
     * Lower-case key, matched by exact text.
     */
    public static String IS_LOYALTY = "is_loyalty";

    /**
     * Generic status key in lower case, different from the upper-case status texts such as FAILED.
     */
    public static String STATUS = "status";
    /**
     * Profile update paths under /users/me; PUSH_TOKEN_API carries its own /v6 suffix.
     */
    public static String UPDATE_PROFILE_IMAGE_API = "/users/me/image";
    public static String UPDATE_LANGUAGE_API = "/users/me/language";
    public static String PROFILE_NAME_API = "/users/me/name";
    public static String PUSH_TOKEN_API = "/users/me/push_token/v6";
    /**
     * Key names for the push token id, country code and PIN entries.
     */
    public static String PUSH_TOKEN_ID = "push_token_id";
    public static String COUNTRY_CODE = "COUNTRY_CODE";
    public static String USER_PIN = "USER_PIN";

    /**
     * Keys and screen names used as plain text; PROFILE_FRAGMENT keeps the mixed case of its
     * value.
     */
    public static String PUSH_TYPE = "PUSH_TYPE";
    public static String PROFILE_FRAGMENT = "ProfileFragment";

    /**
     * Lower-case screen key.
     */
    public static String PAY_ACTIVITY = "pay_activity";

    /**
     * Verification keys come in pairs, VERIFICATION_SECRET with VERIFICATION_SECRET_TEMP and
     * USER_MOBILE_NUMBER with USER_MOBILE_NUMBER_TEMP, each value equal to its name, so the
     * temporary and settled entries never share a key.
     */
    public static String VERIFICATION_CODE_LENGTH = "verification_code_length";
    public static String VERIFICATION_SECRET = "VERIFICATION_SECRET";
    public static String VERIFICATION_SECRET_TEMP = "VERIFICATION_SECRET_TEMP";
    public static String USER_MOBILE_NUMBER_TEMP = "USER_MOBILE_NUMBER_TEMP";
    /**
     * Name and value spell OPT, so stored data is found only through this exact text.
     */
    public static String OPT_MSG_CONTENT = "OPT_MSG_CONTENT";
    public static String EMAIL_ADDRESS = "EMAIL_ADDRESS";
    /**
     * File-name suffixes with width and height between asterisks: M is 1600 by 800 and L is 2400
     * by 1200, both exactly 2 to 1 with L 1.5 times M, while S is 1050 by 520, a little wider than
     * 2 to 1.
     */
    public static String SCREEN_SIZE_S = "*1050*520.png";
    public static String SCREEN_SIZE_M = "*1600*800.png";
    public static String SCREEN_SIZE_L = "*2400*1200.png";
    /**
     * Card memory keys; IS_CARD_REMEMBERED and REMEMBERED_MY_CARD hold different texts, so they
     * are two separate entries.
     */
    public static String IS_CARD_REMEMBERED = "is_card_remembered";
    public static String REMEMBERED_MY_CARD = "remember_my_card";
    public static String USER_CARD_NAME = "user_card_name";
    /**
     * Final key whose value equals its name.
     */
    public static final String SHOW_ADD_CARD_OPTION = "SHOW_ADD_CARD_OPTION";
    /**
     * Paging starts at 1, not 0, so the first page request carries 1 and the second 2; a
     * zero-based loop index i maps to page i + DEFAULT_PAGE_INDEX.
     */
    public static int DEFAULT_PAGE_INDEX = 1;

    /**
     * Parameter names in the spelling the receiving side expects, some camelCase and some
     * snake_case; PAYMENT_TYPE holds productType, not paymentType, so the field name is no guide
     * to the text sent.
     */
    public static String BTN_TITLE = "btn_title";
    public static String AMOUNT = "amount";
    public static String RANDOM_AMOUNT = "random_amount";
    public static String PRODUCT_ID = "productId";
    public static String PAYMENT_TYPE = "productType";
    /**
     * PAYMENT_ID is upper case while its neighbours are camelCase, so its key text differs in
     * style from the rest of this group.
     */
    public static String PAYMENT_ID = "PAYMENT_ID";
    public static String ACCOUNT_OR_MOBILE_NUMBER = "accountOrMobileNumber";
    public static String PROMO_CODE = "promoCode";
    public static String CURRENCY = "currency";
    /**
     * Key names for push-opened state and payment options, each equal to its field name.
     */
    public static String PUSH_OPENED = "PUSH_OPENED";
    public static final String USER_PAYMENT_OPTIONS = "USER_PAYMENT_OPTIONS";
    /**
     * Lower-case action names, each matched by exact text.
     */
    public static String OPEN_URL = "open_url";
    public static String PURCHASE_PRODUCT = "purchased_product";
    public static String TOP_UP = "top_up";
    public static String INVITE = "invite";
    /**
     * Non-final counterpart of CARD_INVALID above.
     */
    public static String CARD_VALID = "card_valid";

    /**
     * Upper-case reply code, matched by exact text.
     */
    public static String ACQUIRER_SYSTEM_ERROR = "ACQUIRER_SYSTEM_ERROR";

    /**
     * Final key whose value equals its name.
     */
    public static final String USER_ID = "USER_ID";


    /**
     * Notification keys; IN_APP_NOTIFICATIONS is lower case while the others are upper case.
     */
    public static final String IN_APP_NOTIFICATIONS = "in_app_notifications";
    public static String NOTIFICATION_OPENED = "NOTIFICATION_OPENED";
    /**
     * NOTIFICATED_RECIEVED keeps this spelling in both name and value;
     * PROMO_LIST_NOTIFICATED_RECIEVED is a separate key that adds a prefix.
     */
    public static String NOTIFICATED_RECIEVED = "NOTIFICATED_RECIEVED";
    public static String PROMO_LIST_NOTIFICATED_RECIEVED = "PROMO_LIST_NOTIFICATED_RECIEVED";
    public static final String RESPONSE_RESOLVE_STR = "jrebmd!189Wpq.f\"8xUzcA@nuy";
    /**
     * Account-number validation path, joined to a base address.
     */
    public static String VALIDATE_ACCOUNT = "/validate/account_number";
    /**
     * Lower-case key, unlike the upper-case REMEMBER_ keys that follow.
     */
    public static String RELOADED_NUMBERS = "reloaded_numbers";
    /**
     * One storage key per remembered-number list, one list per bill or service type; each value
     * equals its field name except REMEMBER_DISHTV_NUMBERS below.
     */
    public static String REMEMBER_PREPAID_NUMBERS = "REMEMBER_PREPAID_NUMBERS";
    public static String REMEMBER_POSTPAID_NUMBERS = "REMEMBER_POSTPAID_NUMBERS";
    public static String REMEMBER_LECO_NUMBERS = "REMEMBER_LECO_NUMBERS";
    public static String REMEMBER_CEB_NUMBERS = "REMEMBER_CEB_NUMBERS";
    public static String REMEMBER_WATER_BILL_NUMBERS = "REMEMBER_WATER_BILL_NUMBERS";
    public static String REMEMBER_SLT_BILL_NUMBERS = "REMEMBER_SLT_BILL_NUMBERS";
    public static String REMEMBER_CDMA_BILL_NUMBERS = "REMEMBER_CDMA_BILL_NUMBERS";
    public static String REMEMBER_LANKA_BELL_BILL_NUMBERS = "REMEMBER_LANKA_BELL_BILL_NUMBERS";
    public static String REMEMBER_DTV_BILL_NUMBERS = "REMEMBER_DTV_BILL_NUMBERS";
    /**
     * The value is REMEMBER_DISHTV_BILL_NUMBERS, which differs from the field name, so data saved
     * under this key is found only through this constant or that exact text.
     */
    public static String REMEMBER_DISHTV_NUMBERS = "REMEMBER_DISHTV_BILL_NUMBERS";

    /**
     * Remembered-number keys for further service types; values equal names.
     */
    public static String REMEMBER_DIALOG_4G_NUMBERS = "REMEMBER_DIALOG_4G_NUMBERS";
    public static String REMEMBER_DIALOG_BROADBAND_NUMBERS = "REMEMBER_DIALOG_BROADBAND_NUMBERS";
    public static String REMEMBER_DIALOG_CDMA_NUMBERS = "REMEMBER_DIALOG_CDMA_NUMBERS";
    public static String REMEMBER_CREDIT_CARD_NUMBERS = "REMEMBER_CREDIT_CARD_NUMBERS";

    /**
     * Lower-case keys for order, transaction and session ids.
     */
    public static String ORDER_ID = "order_id";

    public static String TRANSACTION_ID = "transaction_id";
    public static String SESSION_ID = "session_id";
    /**
     * Upper-case key for a stored check status, while INVALID_TOKEN is a lower-case reply code.
     */
    public static String ROOT_CHECK_STATUS = "ROOT_CHECK_STATUS";
    public static String INVALID_TOKEN = "invalid_token";

    /**
     * Keys that each hold a last seen id, one for earnings and one for top-ups, kept apart so the
     * two lists are tracked separately.
     */
    public static String MY_EARNINGS_LAST_ID = "my_earnings_last_id";
    public static String MY_TOPUPS_LAST_ID = "my_topups_last_id";

    /**
     * Lower-case keys and codes matched by exact text.
     */
    public static String FRIENDS_JOINED = "friends_joined";
    public static String POINTS_EARNED = "points_earned";
    public static String HAS_EARNED_POINTS = "has_earned_points";
    public static String CELEBRATION = "celebration";
    public static String BLACKLISTED = "blacklisted";
    /**
     * TOKENIZED and NOT_TOKENIZED differ only by the not_ prefix; contains("tokenized") would
     * match both, while equals tells them apart.
     */
    public static String TOKENIZED = "tokenized";
    public static String NOT_TOKENIZED = "not_tokenized";


    /**
     * Upper-case reply code.
     */
    public static String TIMED_OUT = "TIMED_OUT";
    /**
     * Card check and save paths; CHECK_CC_API ends in /v2 while CHECK_FOREIGN_CC_API has no
     * version, so they are separate routes.
     */
    public static String CHECK_CC_API = "/cc/check/v2";
    public static String CHECK_FOREIGN_CC_API = "/foreign/cc/check";
    public static String ADD_ACCOUNT_SELFIE_UPLOAD = "/jp/image/upload";
    public static String CARD_TOKEN_API = "/card_token/save";
    public static String CARD_DEFAULT_STATUS_UPDATE_API = "/card_tokens/default/update";
    public static String GET_PP_LIST = "/pp/purchase/list";
    /**
     * MIN_RETRY_COUNT 2 and MAX_RETRY_COUNT 3 bound a number of tries; LONG_DELAY_MILLIS 5000 is 5
     * seconds and SHORT_DELAY_MILLIS 2000 is 2 seconds, so three waits of the long delay add up to
     * 15 seconds and three of the short delay to 6 seconds.
     */
    public static int MIN_RETRY_COUNT = 2;
    public static int MAX_RETRY_COUNT = 3;
    public static int LONG_DELAY_MILLIS = 5000;
    public static int SHORT_DELAY_MILLIS = 2000;
    /**
     * Cashback and fee paths; GET_CUSTOM_AMOUNT_CASHBACKS and POST_CUSTOM_AMOUNT_CASHBACKS_NEW are
     * different routes, not one route with two methods.
     */
    public static String GET_CUSTOM_AMOUNT_CASHBACKS = "/packages/custom/cashback";
    public static String POST_CUSTOM_AMOUNT_CASHBACKS_NEW = "/customamount/cashback";
    public static String GET_BUY_POINTS_CASHBACK = "/pp/purchase/cashback";
    public static String GET_PP_FEES_LIST = "/pp/purchase/fees";
    /**
     * The path spells toup, so the server route is matched by this exact text.
     */
    public static String GET_PB_TOPUP_FEES = "/user/pb/toup/fees";
    /**
     * Keys for codes, product lists and allowed lists; values equal names.
     */
    public static String AFFILIATION_CODE = "AFFILIATION_CODE";
    public static final String ALL_PRODUCTS = "ALL_PRODUCTS";
    public static String ALLOWED_TELCOS = "ALLOWED_TELCOS";
    public static final String ALLOWED_NUMBER_LIST = "ALLOWED_NUMBER_LIST";
    /**
     * Upper-case ERROR, separate from the lower-case ERROR near the top: equals tells them apart,
     * equalsIgnoreCase would not.
     */
    public static String ERROR_ALL_CAPS = "ERROR";
    /**
     * Lower-case keys for a network name, in-app credit balance, a countdown time and two ids.
     */
    public static final String TELCO = "telco";
    public static final String INAPP_CREDIT_BALANCE = "in_app_credit_balance";
    public static String COUNT_DOWN_TIME = "count_down_time";
    public static final String ADVERTISEMENT_ID = "advertisement_id";
    public static final String CAMPAIGN_ID = "campaign_id";
    /**
     * Commission balance and withdrawal paths, joined to a base address.
     */
    public static String INFLUENCER_COMMISSION_BALANCE_API = "/wallet/me/influencer/commission/balance";
    public static String POST_WITHDRAW_INFLUENCER_COMMISSION_API = "/users/influencer/withdraw";


    /**
     * Reply code and key; the first is lower case, the second equals its name.
     */
    public static final String INSUFFICIENT_COMMISSION_BALANCE = "insufficient_commission_balance";
    public static final String SAVED_SURPRISE_CASHBACKS = "SAVED_SURPRISE_CASHBACKS";
    /**
     * Key whose value equals its name.
     */
    public static String IS_INITIAL_LAUNCH = "IS_INITIAL_LAUNCH";

    /**
     * Keys for push data and two stored arrays.
     */
    public static final String PUSH_INTENT_DATA = "push_intent_data";
    public static final String BUY_POINTS_CASHBACK_ARRAY = "BUY_POINTS_CASHBACK_ARRAY";
    public static final String CUSTOM_AMOUNT_CASHBACKS_ARRAY = "CUSTOM_AMOUNT_CASHBACKS_ARRAY";

    /**
     * Card challenge paths: the single and bulk variants differ in their last segments, and
     * POST_CHALLENGE_DEFAULT_API further down is a third check3ds route.
     */
    public static String POST_CHALLENGE_API = "/cc/check3ds/v3";
    public static String POST_CHALLENGE_BULK_API = "/cc/check3ds/bulk/reload";
    /**
     * Lower-case key text, separate from APP_TIMEOUT at the top.
     */
    public static String APP_TIMEOUT_ENABLED = "timeout_enabled";

    /**
     * Upper-case keys here equal their names; INVALID_GRANT, INVALID_PASSWORD and
     * RETURNING_USER_NEW_DEVICE hold lower-case reply codes and GET_REQUEST_FORGOT_PASSWORD holds
     * a path.
     */
    public static String USER_EMAIL = "USER_EMAIL";
    public static String USER_EMAIL_VERIFIED = "USER_EMAIL_VERIFIED";
    public static String USER_ENTERED_PASSWORD = "USER_ENTERED_PASSWORD";
    public static String USER_SECURITY_OPTION = "USER_SECURITY_OPTION";
    public static String DEFAULT_SECURITY_OPTION = "DEFAULT_SECURITY_OPTION";
    public static String INVALID_GRANT = "invalid_grant";
    /**
     * Final keys for the sign-out timer reset and its stored value.
     */
    public static final String RESET_SIGNOUT_TIMER = "RESET_SIGNOUT_TIMER";
    public static final String AUTO_SIGNOUT_TIMER_VALUE = "AUTO_SIGNOUT_TIMER_VALUE";
    public static String IS_FROM_FORGOT_PASSWORD = "IS_FROM_FORGOT_PASSWORD";
    /**
     * Forgot-password request path ending in /v2; POST_RESET_FORGOT_PASSWORD further down is the
     * matching reset route.
     */
    public static String GET_REQUEST_FORGOT_PASSWORD = "/users/me/forgot_password/request/v2";
    public static String INVALID_PASSWORD = "invalid_password";
    public static String RETURNING_USER_NEW_DEVICE = "returning_user_new_device";

    /**
     * Full page addresses rather than paths, so they are used as they stand instead of being
     * joined to BASE_URL; local and foreign pages are separate files.
     */
    public static String BASE_URL_3DS_WEB_LOCAL = "https://3ds.wallet-service.example/pm_local_3ds.html";
    public static String BASE_URL_3DS_WEB_FOREIGN = "https://3ds.wallet-service.example/pm_foreign_3ds.html";

    /**
     * Further complete page addresses, each naming its own page file.
     */
    public static String BASE_URL_3DS_WEB_LOCAL_PAY = "https://3ds.wallet-service.example/pm_local_3ds_dev.html";
    public static String BASE_URL_3DS_WEB_LOCAL_AMEX = "https://3ds.wallet-service.example/pm_amex_local_3ds_dev.html";
    public static String BASE_URL_3DS_WEB_LOCAL_UTIL = "https://3ds.wallet-service.example/pm_local_util_3ds.html";

    /**
     * Hosted checkout page addresses for adding a card, complete like the pages above.
     */
    public static String BASE_URL_ADD_VISA_MASTER_CARD_HOSTED_SESSION = "https://3ds.wallet-service.example/pm_hosted_checkout_cargills.html";
    public static String BASE_URL_ADD_AMEX_HOSTED_SESSION = "https://3ds.wallet-service.example/pm_hosted_checkout.html";


    /**
     * Final path for a hosted card session, carrying /v3 at the front.
     */
    public static final String POST_AMEX_HOSTED_SESSION = "/v3/mpg/add-card/hosted-checkout";

    /**
     * Key whose value equals its name.
     */
    public static String IS_BIRTHDAY = "IS_BIRTHDAY";


    /**
     * Transaction type held as the string "24", so it is compared as a string, like the product
     * type strings below.
     */
    public static final String TRANSACTION_TYPE_CHALLENGE_PAYMENT = "24";
    /**
     * Product types for this flow are the negative strings -2011 to -2014; across the class the
     * negative codes run from -2001 to -2014 without a repeat (donations -2001 to -2003, shop and
     * product -2004 and -2005, marketplace -2006 and -2007, classifieds -2008 to -2010), plus the
     * separate loan fee code -9.
     */
    public static final String PRODUCT_TYPE_EWA_REGISTRATION_DETAILS_SUBMITTED = "-2011";
    public static final String PRODUCT_TYPE_EWA_REQUESTED = "-2012";
    public static final String PRODUCT_TYPE_EWA_REGISTRATION_REQUEST_APPROVED = "-2013";
    public static final String PRODUCT_TYPE_EWA_REGISTRATION_REQUEST_ACTIVATE_USER = "-2014";
    /**
     * Paths for one feature family, each starting with the same /ewa prefix.
     */
    public static String GET_EWA_UPLOAD_IMAGE = "/ewa/image/upload";
    public static String POST_EWA_REGISTRATION = "/ewa/employee/registration";
    public static String GET_EWA_USER_DETAILS = "/ewa/employee";
    public static String GET_EWA_EMPLOYEE_PENDING_REGISTRATIONS = "/ewa/employee/pending";
    public static String GET_EWA_EMPLOYEE_REGISTERED_USERS = "/ewa/employee/registered";
    public static String POST_EWA_APPROVE_REGISTRATION_REQUEST = "/ewa/employee/approve";
    public static String POST_EWA_REJECT_REGISTRATION_REQUEST = "/ewa/employee/reject";
    public static String GET_EWA_REJECT_REASONS = "/ewa/employee/reject/reasons";
    public static String GET_EWA_FEE = "/ewa/withdraw/fee";
    public static String POST_EWA_WITHDRAW = "/ewa/withdraw";
    public static String POST_EWA_EMPLOYEE_DEACTIVATE = "/ewa/employee/deactivate";
    public static String POST_EWA_EMPLOYEE_ACTIVATE = "/ewa/employee/activate";
    public static String GET_EWA_EMPLOYEE_HISTORY = "/ewa/employee/history";
    /**
     * Holds a {username} template segment whose braces are literal text, so the caller replaces
     * them before sending: a user named abc gives /ewa/employee/abc/history.
     */
    public static String GET_EWA_EMPLOYEE_HISTORY_FOR_USERNAME = "/ewa/employee/{username}/history";
    /**
     * Template with {id}: id 7 gives /ewa/company/7.
     */
    public static String GET_EWA_COMPANY_DETAILS = "/ewa/company/{id}";
    public static String GET_EWA_CURRENT_MONTH_STATS = "/ewa/stats";
    public static String GET_EWA_DEACTIVATE_REASONS = "/ewa/employee/deactivate/reasons";

    /**
     * Lower-case key for a one-time dialog flag.
     */
    public static String IS_FIRST_RELOAD_SENT_DIALOG_SHOWN = "is_first_reload_sent_dialog_shown";

    /**
     * Chart data path, separate from the transaction chart paths further down.
     */
    public static String GET_CHART_DATA_API = "/view/charts";

    /**
     * GET_CLASSIFIEDS_ALL_POSTINGS and GET_CLASSIFIEDS_LANDING_MY_POSTINGS below hold the same
     * path, and the /all suffix marks the landing list as a separate route.
     */
    public static String GET_CLASSIFIEDS_ALL_POSTINGS = "/classified/listings";
    public static String GET_CLASSIFIEDS_LANDING_ALL_POSTINGS = "/classified/listings/all";
    public static String GET_CLASSIFIEDS_CATEGORIES = "/classified/categories";
    public static String GET_CLASSIFIEDS_MY_POSTINGS_ALL = "/classified/me/listings/all";
    public static String GET_CLASSIFIEDS_MY_POSTINGS = "/classified/me/listings";
    /**
     * Bulk package paths: packages for sale and packages already bought are two routes.
     */
    public static String GET_CLASSIFIEDS_BULK_POSTING_PACKAGES = "/classified/bulk/packages";
    public static String GET_CLASSIFIEDS_PURCHASED_BULK_POSTING_PACKAGES = "/classified/bulk/purchases";
    public static String GET_CLASSIFIEDS_LANDING_MY_POSTINGS = "/classified/listings";
    public static String POST_CLASSIFIED = "/classified";
    /**
     * Sits among classified paths but addresses the voucher payment route.
     */
    public static String PUT_VOUCHER_RELOAD = "/voucher/pay";

    /**
     * Appointment and booking paths sharing the /ech prefix.
     */
    public static String GET_APPOINTMENTS= "/ech/appointments";
    public static String GET_APPOINTMENTS_RECHANNEL= "/ech/appointment/rechannel";
    public static String POST_CREATE_BOOKING= "/ech/booking/create";
    public static String GET_HOSPITALS= "/ech/hospitals";
    public static String GET_SEARCH_RESULTS= "/ech/doctors";
    public static String GET_SPECIALIZATIONS= "/ech/specializations";

    /**
     * The QR product type is "140" while the QR product id here is "37" and PRODUCT_ID_QR_PAY
     * further down is 51, so type and id are different numbers held in different types.
     */
    public static final String PRODUCT_TYPE_QR_PAY= "140";
    public static final String PRODUCT_TYPE_QR_PRODUCT_ID= "37";
    /**
     * QR list and QR history paths; the history path sits under /me.
     */
    public static String GET_QR_LIST= "/qr/list";
    public static String GET_QR_PAYMENTS_HISTORY= "/me/qr/collection";
    /**
     * Further /ech paths for doctors, ratings and sessions.
     */
    public static String GET_DOCTORS= "/ech/activedoctorlist";
    public static String GET_DOCTORS_RATING= "/ech/doctor/rate";
    public static String GET_APPOINTMENT_RATE= "/ech/appointment/rate";
    public static String GET_DOCTORS_SESSIONS= "/ech/doctorsessions";
    public static String POST_CONFIRM_AND_PAY= "/ech/booking/complete";
    /**
     * Eligibility path under /users/me, unlike the /ech paths above.
     */
    public static String GET_ECH_ELIGIBILITY= "/users/me/echappointment/eligibility";
    /**
     * Lower-case settings key for a service fee.
     */
    public static String ECHANNELLING_SERVICE_FEE = "echannelling_consumer_service_fee";


    /**
     * Key text for a background service channel id.
     */
    public static String BACKGROUND_SERVICE_CHANNEL_ID = "background_service_channel_location_service_id";
    /**
     * Loan paths under /users/loan and /users/loans; singular and plural prefixes are different
     * routes.
     */
    public static String GET_BANKS = "/users/loan/banks";
    public static String POST_ACCEPT_LOAN_OFFER = "/users/loan/offer/accept";
    public static String POST_REJECT_LOAN_OFFER = "/users/loan/offer/reject";
    public static String GET_LOAN_REJECT_REASONS = "/users/loan/reject/reasons";
    public static String GET_ALL_LOANS = "/users/loans";
    /**
     * Deleted accounts and deleted cards are two separate list routes.
     */
    public static String GET_ALL_DELETED_ACCOUNTS = "/users/accounts/deleted";
    public static String GET_ALL_DELETED_CARDS = "/users/cards/deleted";
    public static String GET_LOAN_PAY_TO_BANK_ACCOUNTS = "/users/loan/deposit/bank/details";
    public static String GET_JOBS = "/profile/jobs";
    public static String GET_INAPP_LOANS = "/users/loans/inapp";

    /**
     * GET_LOAN_FOR_ID has no trailing slash, unlike the medicine paths ending in a slash further
     * down, so an id added to it needs its own separator: "/users/loan" + "/" + 5 gives
     * /users/loan/5.
     */
    public static String GET_LOAN_FOR_ID = "/users/loan";
    public static String POST_LOAN_EDIT = "/users/loan/edit";

    /**
     * The in-app loan path, separate from the bank loan path above.
     */
    public static String GET_IN_APP_LOAN_FOR_ID = "/users/loan/inapp";

    /**
     * Agreement, terms and conditions list are three loan document routes.
     */
    public static String GET_LOAN_AGREEMENT = "/users/loan/agreement";
    public static String GET_LOAN_TERMS_AND_CONDITIONS = "/users/loan/terms";
    public static String GET_LOAN_TERMS_AND_CONDITIONS_LIST = "/users/loan/conditions";

    //Payment Methods
    public static final String USER_SHOW_CARD_PAYMENTS = "USER_SHOW_CARD_PAYMENTS";
    /**
     * With USER_SHOW_CARD_PAYMENTS above, five keys, each holding whether one payment source is
     * shown; each value equals its name.
     */
    public static final String USER_SHOW_BANK_ACCOUNT_PAYMENTS = "USER_SHOW_BANK_ACCOUNT_PAYMENTS";
    public static final String USER_SHOW_BANK_PP_PAYMENTS = "USER_SHOW_BANK_PP_PAYMENTS";
    public static final String USER_SHOW_BANK_IN_APP_PAYMENTS = "USER_SHOW_BANK_IN_APP_PAYMENTS";
    public static final String USER_SHOW_BANK_IN_LOYALTY_PAYMENTS = "USER_SHOW_BANK_IN_LOYALTY_PAYMENTS";

    //Add Payment Methods
    public static String MANAGE_ACCOUNTS_ENABLED = "manage_accounts_enabled";
    /**
     * Localized keys come in threes ending in _en, _si and _ta, and the three values differ only
     * in that suffix.
     */
    public static String ADD_ACCOUNT_RANDOM_AMOUNT_TEXT_EN = "add_account_random_amount_text_en";
    public static String ADD_ACCOUNT_RANDOM_AMOUNT_TEXT_SI = "add_account_random_amount_text_si";
    public static String ADD_ACCOUNT_RANDOM_AMOUNT_TEXT_TA = "add_account_random_amount_text_ta";
    /**
     * The values begin paymaster_points_ while the fields say PP_, so a search by the field prefix
     * does not find the stored key.
     */
    public static String PP_MIN_AMOUNT = "paymaster_points_min";
    public static String PP_MAX_AMOUNT = "paymaster_points_max";
    public static String PP_AMOUNT_PKGS = "paymaster_points_pkgs";
    /**
     * Switch keys for adding a card, a second card type and accounts; each value equals the
     * lower-case name.
     */
    public static String ADD_CARD_ENABLED = "add_card_enabled";
    public static String ADD_CARGILLS_CARD_ENABLED = "add_cargills_card_enabled";

    public static String ADD_ACCOUNTS_ENABLED = "add_accounts_enabled";
    /**
     * Insurance keys: INSURANCE_PREMIUIM_PA holds insurance_premium_pa and
     * INSURANCE_PA_PLATFORM_FEE holds insurance_pa_service_fee, so value and field name differ.
     */
    public static String INSURANCE_VEHICLE_TERMS = "insurance_vehicle_terms";
    public static String INSURANCE_COMMISSION_PA = "insurance_commission_pa";
    public static String INSURANCE_PREMIUIM_PA = "insurance_premium_pa";
    public static String INSURANCE_PA_POLICY_FEE = "insurance_pa_policy_fee";
    public static String INSURANCE_PA_PLATFORM_FEE = "insurance_pa_service_fee";

    /**
     * Guide image keys in the three-language pattern.
     */
    public static String IN_APP_GUIDE_IMAGE_URL_EN = "in_app_guide_image_url_en";
    public static String IN_APP_GUIDE_IMAGE_URL_SI = "in_app_guide_image_url_si";
    public static String IN_APP_GUIDE_IMAGE_URL_TA = "in_app_guide_image_url_ta";

    /**
     * Disabled-message keys in the three-language pattern.
     */
    public static String IN_APP_DISABLED_MESSAGE_EN = "in_app_disabled_message_en";
    public static String IN_APP_DISABLED_MESSAGE_SI = "in_app_disabled_message_si";
    public static String IN_APP_DISABLED_MESSAGE_TA = "in_app_disabled_message_ta";

    /**
     * INSURANCE_MOTOR_PLATFORM_FEE holds insurance_motor_service_fee, the same naming gap as the
     * personal accident fee key above.
     */
    public static String INSURANCE_MOTOR_POLICY_FEE = "insurance_motor_policy_fee";
    public static String INSURANCE_MOTOR_PLATFORM_FEE = "insurance_motor_service_fee";

    //Dashboard
    public static final String DASHBOARD_USER_STATE = "DASHBOARD_USER_STATE";
    /**
     * With DASHBOARD_USER_STATE above, four final keys for dashboard state, each equal to its
     * name.
     */
    public static final String DASHBOARD_HAS_EXPLORED = "DASHBOARD_HAS_EXPLORED";
    public static final String DASHBOARD_HAS_RECENT_ACTIVITIES = "DASHBOARD_HAS_RECENT_ACTIVITIES";
    public static final String DASHBOARD_PAYMENT_METHODS_ADDED = "DASHBOARD_PAYMENT_METHODS_ADDED";

    /**
     * Dashboard and card list paths; GET_USER_CARDS carries /v2 at the front.
     */
    public static String GET_USER_DASHBOARD = "/users/dashboard";
    public static String GET_USER_CARDS = "/v2/users/me/cards";
    public static String GET_USER_FOREIGN_CARDS = "/users/me/foreign/cards";
    /**
     * DELETE_DASHBOARD_RECENT and GET_DASHBOARD_RECENT further down share this path, separated
     * only by the HTTP method.
     */
    public static String DELETE_DASHBOARD_RECENT = "/me/transactions/recent";
    /**
     * Key whose value equals its name.
     */
    public static String UPDATE_DASHBOARD_BALANCES = "UPDATE_DASHBOARD_BALANCES";

    /**
     * English slider keys follow new_ui_slider_N_title_en and new_ui_slider_N_desc_en for N from 1
     * to 4.
     */
    public static String SLIDER1_TITLE = "new_ui_slider_1_title_en";
    public static String SLIDER2_TITLE = "new_ui_slider_2_title_en";
    public static String SLIDER3_TITLE = "new_ui_slider_3_title_en";
    public static String SLIDER4_TITLE = "new_ui_slider_4_title_en";

    public static String SLIDER1_DESCRIPTION = "new_ui_slider_1_desc_en";
    public static String SLIDER2_DESCRIPTION = "new_ui_slider_2_desc_en";
    public static String SLIDER3_DESCRIPTION = "new_ui_slider_3_desc_en";
    public static String SLIDER4_DESCRIPTION = "new_ui_slider_4_desc_en";

    /**
     * The second set repeats the pattern with _si.
     */
    public static String SLIDER1_TITLE_SI = "new_ui_slider_1_title_si";
    public static String SLIDER2_TITLE_SI = "new_ui_slider_2_title_si";
    public static String SLIDER3_TITLE_SI = "new_ui_slider_3_title_si";
    public static String SLIDER4_TITLE_SI = "new_ui_slider_4_title_si";

    public static String SLIDER1_DESCRIPTION_SI = "new_ui_slider_1_desc_si";
    public static String SLIDER2_DESCRIPTION_SI = "new_ui_slider_2_desc_si";
    public static String SLIDER3_DESCRIPTION_SI = "new_ui_slider_3_desc_si";
    public static String SLIDER4_DESCRIPTION_SI = "new_ui_slider_4_desc_si";

    /**
     * Third-language titles keep the new_ui_slider_N_title_ta pattern.
     */
    public static String SLIDER1_TITLE_TA = "new_ui_slider_1_title_ta";
    public static String SLIDER2_TITLE_TA = "new_ui_slider_2_title_ta";
    public static String SLIDER3_TITLE_TA = "new_ui_slider_3_title_ta";
    public static String SLIDER4_TITLE_TA = "new_ui_slider_4_title_ta";

    /**
     * These descriptions use registration_slider_N_description_ta, unlike the three sets above, so
     * a key built from the new_ui_slider_N_desc_ pattern with _ta does not match these values.
     */
    public static String SLIDER1_DESCRIPTION_TA = "registration_slider_1_description_ta";
    public static String SLIDER2_DESCRIPTION_TA = "registration_slider_2_description_ta";
    public static String SLIDER3_DESCRIPTION_TA = "registration_slider_3_description_ta";
    public static String SLIDER4_DESCRIPTION_TA = "registration_slider_4_description_ta";

    /**
     * QR and cash transfer paths; fee, reasons and list are separate routes under
     * /users/cash/transfers.
     */
    public static String MY_QR = "/me/qr";
    public static String GET_ALL_MONEY_TRANSFERS = "/users/cash/transfers";
    public static String GET_MONEY_TRANSFER_FEE = "/users/cash/transfers/rates";
    public static String GET_MONEY_TRANSFER_REASONS = "/users/cash/transfers/reasons";
    /**
     * Quick payment delete path, joined to a base address.
     */
    public static String DELETE_QUICKPAYMENT = "/quickPayments/delete";

    /**
     * Favourite search and favourite count paths are different routes.
     */
    public static String GET_ALL_FAVOURITES = "/favourite/search";
    public static String GET_ALL_FAVOURITES_COUNT = "/user/reload/favourite/count";
    /**
     * Reminder path for one friend; POST_REMIND_NOW further down uses the plural friends.
     */
    public static String FRIEND_REMIND = "/users/me/friend/remind";
    /**
     * Bank and branch list paths for transfers.
     */
    public static String GET_MONEY_TRANSFER_BANKS = "/fund/transfer/banks";
    public static String GET_MONEY_TRANSFER_BANK_BRANCHES = "/fund/transfer/bank/branches";
    public static String POST_MONEY_TRANSFER = "/users/cash/transfer";
    /**
     * Bill payment paths, one per bill type.
     */
    public static String PAY_WATER = "/water/bill/payment";
    public static String PAY_LANDLINE = "/landline_broadband/bill/payment";
    /**
     * Refunded money paths: account and card variants differ in their first segment.
     */
    public static String POST_ACCOUNT_REFUNDED_MONEY_PAY = "/account/refundedmoney/pay";
    public static String POST_ACCOUNT_REFUNDED_MONEY_QR_PAY = "/account/refundedmoney/pay/qr";
    public static String POST_ACCOUNT_REFUNDED_INSURANCE_PA_PAY = "/account/refundedmoney/insurance/pa/pay";
    public static String POST_CARD_REFUNDED_INSURANCE_PA_PAY = "/card/refundedmoney/insurance/pa/pay";
    /**
     * Transfer paths come in account and wallet pairs that share a prefix and differ only in the
     * last segment, .../account versus .../wallet.
     */
    public static String POST_MONEY_TRANSFER_TO_EZ_CASH = "/fund/transfer/ezcash/account";
    public static String POST_MONEY_TRANSFER_TO_ACCOUNT_BY_POINTS = "/v2/fund/transfer/wallet";
    public static String POST_MONEY_TRANSFER_TO_EZ_CASH_BY_WALLET = "/fund/transfer/ezcash/wallet";
    public static String POST_MONEY_TRANSFER_TO_M_CASH = "/fund/transfer/mcash/account";
    public static String POST_MONEY_TRANSFER_TO_M_CASH_BY_WALLET = "/fund/transfer/mcash/wallet";
    /**
     * The field name keeps the lower-case t in POSt; the path carries /v2 at the front.
     */
    public static String POSt_MONEY_TRANSFER_TO_ACCOUNT = "/v2/fund/transfer/account";

    
    /**
     * Send money paths in account and wallet pairs.
     */
    public static String POST_SEND_MONEY_BY_ACCOUNT = "/fund/transfer/individual/account";
    public static String POST_SEND_MONEY_BY_WALLET = "/fund/transfer/individual/wallet";
    /**
     * These three end in ?image_name=, so a name is appended directly as the query value:
     * CAMPAIGN_IMAGES + "a.png" gives /app/campaign/images?image_name=a.png; names with spaces or
     * & must be URL-encoded first.
     */
    public static String CAMPAIGN_IMAGES = "/app/campaign/images?image_name=";
    public static String PAYMENT_PACKAGE_IMAGES= "/app/payment_packages/images?image_name=";
    public static String ADVERTISEMENT_IMAGES = "/app/advertisement/images?image_name=";

    /**
     * PAY_SECTION_ID and MOBILE_SECTION_ID both hold 1, so a section value of 1 matches either
     * name.
     */
    public static int PAY_SECTION_ID = 1;
    public static int MOBILE_SECTION_ID = 1;
    /**
     * ELECTRICITY 2, WATER 3 and GIFT 5 match the second part of their fragment tags below:
     * PAY_FRAGMENT "1" + "." + 2 gives "1.2", the ELECTRICITY_FRAGMENT value.
     */
    public static int ELECTRICITY_SECTION_ID = 2;
    public static int GIFT_SECTION_ID = 5;
    /**
     * APARTMENT_SECTION_ID 9 has no "1.9" tag among the fragment strings below.
     */
    public static int APARTMENT_SECTION_ID = 9;
    public static int WATER_SECTION_ID = 3;

    /**
     * Fragment tags written as dotted strings; the "1.x" tags sit under PAY_FRAGMENT "1", and
     * since they are strings, "1.2" compares by text, not as the number 1.2.
     */
    public static String ELECTRICITY_FRAGMENT = "1.2";
    public static String TELEPHONE_FRAGMENT = "1.4";
    public static String WATER_FRAGMENT = "1.3";
    public static String GIFT_FRAGMENT = "1.5";

    public static String PAY_FRAGMENT = "1";
    public static String MOBILE_FRAGMENT = "1.1";


    /**
     * Top-level tags "2" to "4" continue after PAY_FRAGMENT "1".
     */
    public static String REQUEST_POINTS_FRAGMENT = "2";
    public static String SCAN_QR_FRAGMENT = "3";

    public static String MY_QR_FRAGMENT = "4";

    /**
     * Generic extra name; its value is "Key" with a capital K.
     */
    public static String INTENT_EXTRA_NAME = "Key";

    public static String PROFILE = "profile";

    /**
     * Lower-case tags for main screens, each matched by exact text.
     */
    public static String HOME_FRAGMENT = "home";
    public static String TOP_UP_POINTS_FRAGMENT = "topup";
    public static String LEADERBOARD_FRAGMENT = "leaderboard";
    public static String HISTORY_FRAGMENT = "history";
    /**
     * Favourite transfers path, joined to a base address.
     */
    public static String GET_FAVOURITE_TRANSFERS= "/favourite/transfers";

    /**
     * Integer request codes 101 to 103; the loan personal-data strings below reuse 101 to 103 as
     * text and add 104, so String.valueOf(NIC_INFO_REQUEST_CODE) equals
     * LOAN_PERSONAL_DATA_NIC_INFO.
     */
    public static int NIC_INFO_REQUEST_CODE = 101;
    public static int ADDRESS_INFO_REQUEST_CODE = 102;
    public static int SELFIE_INFO_REQUEST_CODE = 103;

    /**
     * Biller type strings: CEB "7" and LECO "6" equal PRODUCT_ID_CEB and PRODUCT_ID_LECO as text,
     * while APARTMENT and the telecom type after it both hold "9", so a lookup by "9" matches both
     * names.
     */
    public static String CEB = "7";
    public static String LECO = "6";
    public static String APARTMENT = "9";
    public static String SRILANKA_TELECOM = "9";
    public static String SRILANKA_TELECOM_CDMA = "12";
    public static String LANKA_BELL = "13";

    /**
     * Four text codes "101" to "104"; the fourth has no integer request code of the same number
     * above.
     */
    public static String LOAN_PERSONAL_DATA_NIC_INFO = "101";
    public static String LOAN_PERSONAL_DATA_ADDRESS_INFO = "102";
    public static String LOAN_PERSONAL_DATA_SELFIE_INFO = "103";
    public static String LOAN_PERSONAL_DATA_NIC_INFO_BACK = "104";

    /**
     * Consecutive codes 68 to 71, one per permission group, so each result can be routed by value.
     */
    public static int CAMERA_PERMISSION_REQUEST_CODE = 68;
    public static int STORAGE_PERMISSION_REQUEST_CODE = 69;
    public static int CONTACTS_PERMISSION_REQUEST_CODE = 70;
    public static int LOCATION_PERMISSION_REQUEST_CODE = 71;

    /**
     * Fund transfer fee path, joined to a base address.
     */
    public static String GET_FUND_TRANSFER_FEES = "/fund/transfer/fees";


    /**
     * Flags held as text: prepaid "1", postpaid "2", quick "1", not quick "0", so a stored "1"
     * means prepaid or quick depending on the field it came from.
     */
    public static String PREPAID_CONNECTION = "1";
    public static String POSTPAID_CONNECTION = "2";
    public static String IS_QUICK_PAYMENT = "1";
    public static String IS_NOT_QUICK_PAYMENT = "0";


    /**
     * Event types "1" to "3" as strings.
     */
    public static String EVENT_WEDDING = "1";
     public static String EVENT_BIRTHDAY = "2";
    public static String EVENT_OTHER = "3";

    /**
     * Image pick request code 222.
     */
    public static int PICK_IMAGE_REQUEST_CODE = 222;

    /**
     * Added is "1" and not added "0", as strings, so a stored value is compared with equals.
     */
    public static String IS_PAYMENT_METHOD_NOT_ADDED = "0";
    public static String IS_PAYMENT_METHOD_ADDED = "1";
    /**
     * Final lower-case keys.
     */
    public static final String IS_FRESH_USER= "is_fresh_user";
    public static final String IS_INTERNET_PAYMENTS_ENABLED = "is_internet_payments_enabled";

    /**
     * Keys for stored lists; QUICK_PAYMENT_LIST's value adds an S (QUICK_PAYMENTS_LIST).
     */
    public static String USER_BANK_ACCOUNTS = "USER_BANK_ACCOUNTS";
    public static String USER_CARD_DETAILS = "USER_CARD_DETAILS";
    public static String USER_FOREIGN_CARD_DETAILS = "USER_FOREIGN_CARD_DETAILS";
    public static String UTILITIES_LIST = "UTILITIES_LIST";
    public static String QUICK_PAYMENT_LIST = "QUICK_PAYMENTS_LIST";
    /**
     * Pay-by values are short codes rather than the field words: PAY_BY_POINTS is "loyalty",
     * PAY_BY_CARDS is "cc".
     */
    public static String PAY_BY_POINTS = "loyalty";
    public static String PAY_BY_CARDS = "cc";
    /**
     * Three show flags whose values equal their names, separate from the USER_SHOW_ keys above.
     */
    public static final String SHOW_PAY_BY_ACCOUNT = "SHOW_PAY_BY_ACCOUNT";
    public static final String SHOW_PAY_BY_CARD = "SHOW_PAY_BY_CARD";
    public static final String SHOW_PAY_BY_POINTS = "SHOW_PAY_BY_POINTS";

    /**
     * Keys for user name, image address and role.
     */
    public static String USER_NAME = "USER_NAME";
    public static String USER_IMAGE_URL = "USER_IMAGE_URL";
    public static String USER_ROLE = "USER_ROLE";
    /**
     * camelCase keys whose values sometimes differ from the field names:
     * INAPP_CREDIT_LOAN_ONGOING_DETAILS holds activeInAppLoanDetails and FIRST_TIME_MONEY_TRANSFER
     * holds firstTimeCashTransfer.
     */
    public static String SHOW_LOANS = "showLoans";
    public static String FIRST_TIME_INAPP_LOAN = "firstTimeInAppLoan";
    public static String SHOW_INAPP_CREDIT_LOAN = "showInAppCreditLoan";
    public static String INAPP_CREDIT_LOAN_ACTIVE = "inAppCreditLoanActive";
    public static String INAPP_CREDIT_LOAN_ONGOING_DETAILS = "activeInAppLoanDetails";
    public static String FIRST_TIME_MONEY_TRANSFER = "firstTimeCashTransfer";
    /**
     * Upper-case keys for opening two lists.
     */
    public static String OPEN_LOANS_LIST = "OPEN_LOANS_LIST";
    public static String OPEN_MONEY_TRANSFER_LIST = "OPEN_MONEY_TRANSFER_LIST";
    /**
     * Final lower-case key.
     */
    public static final String ACTION = "action";


    /**
     * History filter numbers 1 to 4 for wallet, cards, account and in-app.
     */
    public static int TRANSACTION_FILTER_WALLET = 1;

    public static int TRANSACTION_FILTER_CARDS = 2;
    public static int TRANSACTION_FILTER_ACCOUNT = 3;
    public static int TRANSACTION_FILTER_IN_APP = 4;

    /**
     * The value daily_gift_not_available is distinct from DAILY_GIFT_BONUS_NOT_AVAILABLE's
     * daily_gift_bonus_not_available; contains("daily_gift") would match both, equals only one.
     */
    public static String GIFT_NOT_AVAILABLE = "daily_gift_not_available";

    /**
     * camelCase key.
     */
    public static String SHOW_ONLY_CREDIT_CARDS = "showOnlyCreditCards";


    /**
     * Screen name text in mixed case.
     */
    public static String PAYMENT_RESULT_ACTIVITY = "PaymentResultActivity";

    /**
     * MIN_RELOAD_VALUE and MIN_RELOAD_VALUES differ only by a final S and are two separate keys.
     */
    public static String MIN_RELOAD_VALUE = "MIN_RELOAD_VALUE";
    public static String MIN_RELOAD_VALUES = "MIN_RELOAD_VALUES";
    /**
     * Rider settlement product types "39", "40" and "41" as strings, followed by buy-points "135"
     * and foreign transfer "150".
     */
    public static final String PRODUCT_TYPE_RIDER_SETTLEMENT_PICKME = "39";
    public static final String PRODUCT_TYPE_RIDER_SETTLEMENT_UBER_TAXI = "40";
    public static final String PRODUCT_TYPE_RIDER_SETTLEMENT_UBER_EATS = "41";
    public static final String PRODUCT_TYPE_BUY_PAYMASTER_POINTS = "135";
    public static final String PRODUCT_TYPE_FOREIGN_MONEY_TRANSFER = "150";
    /**
     * Image keys for the three identity images and the address image.
     */
    public static final String FRONT_NIC_IMAGE = "FRONT_NIC_IMAGE";
    public static final String BACK_NIC_IMAGE = "BACK_NIC_IMAGE";
    public static final String SELFIE_IMAGE = "SELFIE_IMAGE";
    public static final String ADDRESS_IMAGE = "ADDRESS_IMAGE";
    /**
     * Selected language key; the selected card keys below are lower case.
     */
    public static final String SELECTED_LANGUAGE = "SELECTED_LANGUAGE";
    public static String SELECTED_CARD = "selected_card";
    public static String SELECTED_CARD_ID = "selected_card_id";
    /**
     * Final key for stored fee data.
     */
    public static final String FUND_TRANSFER_FEES_DATA = "FUND_TRANSFER_FEES_DATA";

    /**
     * Integer product ids 3 to 7 and 11 to 13 equal the PRODUCT_TYPE_ strings and BILL_TYPE_
     * numbers with the same suffix, e.g. Integer.parseInt(PRODUCT_TYPE_WATER) gives 5, equal to
     * PRODUCT_ID_WATER.
     */
    public static int PRODUCT_ID_RELOAD = 1;
    public static int PRODUCT_ID_PREPAID = 3;
    public static int PRODUCT_ID_POSTPAID = 4;
    public static int PRODUCT_ID_WATER = 5;
    public static int PRODUCT_ID_LECO = 6;
    public static int PRODUCT_ID_CEB = 7;
    public static int PRODUCT_ID_DTV = 8;
    public static int PRODUCT_ID_SLT = 11;
    public static int PRODUCT_ID_CDMA = 12;
    public static int PRODUCT_ID_LANKA_BELL = 13;
    /**
     * Money transfer type "120", while PRODUCT_ID_MONEY_TRANSFER further down is 17 and
     * BILL_TYPE_MONEY_TRANSFER is 15; the three numbers belong to separate code sets.
     */
    public static final String PRODUCT_TYPE_MONEY_TRANSFER = "120";

    /**
     * Keys for the last completed in-app loan's name and identity number.
     */
    public static String USER_LOAN_FULL_NAME = "lastCompletedInAppLoanFullName";
    public static String USER_LOAN_NIC = "lastCompletedInAppLoanNic";



    /**
     * Insurance types: "113" here and "115" for third party further down, against
     * PRODUCT_ID_INSURANCE_PA 52 and PRODUCT_ID_INSURANCE_MOTOR 53.
     */
    public static final String PRODUCT_TYPE_INSURANCE_PAYMENT = "113";

    /**
     * Final path for a card selfie upload.
     */
    public static final String POST_UPLOAD_CARD_SELFIE_IMAGE = "/card/image/upload";


    /**
     * Random charge and verify paths; the verify path ends in /v2.
     */
    public static String PUT_CHARGE_RANDOM = "/cc/boc/charge/random";
    public static String PUT_VERIFY_RANDOM = "/cc/boc/charge/verify/v2";

    /**
     * Insurance list, premium and vehicle paths, each joined to a base address.
     */
    public static String GET_INSURANCE_COMPANY_LIST = "/insurance/company/list";
    public static String GET_MOTOR_INSURANCE_PREMIUM = "/insurance/vehicle/fee";
    public static String GET_VEHICLE_CATEGORIES = "/insurance/vehicle/categories";
    public static String GET_VEHICLE_USAGE = "/insurance/vehicle/usage";
    public static final String PRODUCT_TYPE_INSURANCE_PAYMENT_THIRD_PARTY = "115";
    public static String MPG_TRANSACTION_PAY_INSURANCE_MOTOR = "/mpg/transaction/insurance/thirdparty/pay";
    /**
     * Path that returns a document export for an insurance transaction.
     */
    public static String GET_INSURANCE_TRANSACTION_PDF = "/insurance/premium/export/pdf";

    //Tokenization
    public static final String IS_TOKENIZATION_INFO_SHOWN = "is_tokenization_info_shown";

    /**
     * One-time guide flags whose values repeat their names in lower case; with
     * IS_TOKENIZATION_INFO_SHOWN above there are three.
     */
    public static final String IS_ADD_CARD_GUIDE_SHOWN = "is_add_card_guide_shown";

    public static final String IS_RELOAD_GUIDE_SHOWN = "is_reload_guide_shown";


    /**
     * Dialog-seen keys: field names end in _DIALOG but values end in _viewed, e.g.
     * PAYMENT_PACKAGES_DIALOG is payment_packages_viewed.
     */
    public static final String PAYMENT_PACKAGES_DIALOG = "payment_packages_viewed";
    public static final String DASHBOARD_CAMPAIGNS_DIALOG = "dashboard_campaigns_viewed";
    public static final String REGISTRATION_CAMPAIGNS_DIALOG= "registration_campaigns_viewed";
    public static final String FRIENDS_JOINED_DIALOG= "friends_joined_viewed";
    public static final String INCOME_FROM_FRIENDS_DIALOG= "income_from_friends_viewed";

    /**
     * Final lower-case flag key.
     */
    public static final String IS_FRESH_USER_APP_FOCUS_SHOWN= "is_fresh_user_app_focus_shown";
    /**
     * Geo location path, joined to a base address.
     */
    public static String GET_APP_GEO_LOCATIONS= "/app/geo_locations";

    /**
     * Exactly twelve digits, e.g. "123456789012"; a letter anywhere or eleven digits fails.
     */
    public static final String NEW_NIC_REGEX = "^[0-9]{12}$";
    /**
     * Nine digits then one of V, v, X or x, ten characters in all: "123456789V" and "123456789x"
     * pass, "123456789" and "12345678V" fail. The possessive {9}+ gives nothing back, which
     * changes nothing here because the letter class shares no character with the digit class.
     */
    public static final String NIC_REGEX = "^[0-9]{9}+[VvXx]{1}$";

    //Dashboard Overlay
    public static  final String dashboardOverlayType = "dashboardOverlayType";
    /**
     * Keys whose values equal their camelCase names, including the three overlay message keys
     * ending En, Si and Ta.
     */
    public static  final String dashboardOverlayMessageEn = "dashboardOverlayMessageEn";
    public static  final String dashboardOverlayMessageSi = "dashboardOverlayMessageSi";
    public static  final String dashboardOverlayMessageTa = "dashboardOverlayMessageTa";
    public static  final String showDashboardOverlay = "showDashboardOverlay";
    /**
     * camelCase and snake_case keys mixed in one block; each value equals its field name.
     */
    public static  final String hasAddedAccountToReceiveMoney = "hasAddedAccountToReceiveMoney";
    public static final String contact_us_email = "contact_us_email";
    public static final String insuranceAgent = "insuranceAgent";
    public static final String area_codes = "area_codes";
    public static final String freePostAvailable = "freePostAvailable";
    public static final String ongoingInAppCredit = "ongoingInAppCredit";
    public static final String pbUser = "pbUser";

    /**
     * Marketplace and personal link keys; values equal names.
     */
    public static final String marketplaceShopRequested = "marketplaceShopRequested";
    public static final String marketplaceShopAdded = "marketplaceShopAdded";
    public static final String referrerCode = "referrerCode";
    public static final String personalizedCode = "personalizedCode";
    public static final String personalizedInviteLink = "personalizedInviteLink";
    public static final String personalizedPaymentLink = "personalizedPaymentLink";
    public static final String personalizedSM2SLPaymentLink = "personalizedSM2SLPaymentLink";
    /**
     * The field name has an is prefix but the value walletTopUpRequestEnabled does not.
     */
    public static final String isWalletTopUpRequestEnabled = "walletTopUpRequestEnabled";

    /**
     * camelCase keys for a company id and a fee switch.
     */
    public static final String ewaCompanyId = "ewaCompanyId";
    public static final String jpReloadServiceFeeEnabled = "jpReloadServiceFeeEnabled";

    /**
     * Key for a stored menu item list.
     */
    public static final String dashboardMenuItemList = "dashboardMenuItemList";

    /**
     * Key for a stored number.
     */
    public static final String ezcashNumber = "ezcashNumber";

    public static final String LIVECHAT_SUPPORT_LICENCE_NR = "LIVECHAT_LICENCE_PLACEHOLDER";
    public static final String CHATIO_SUPPORT_LICENCE_NR = "CHATIO_LICENCE_PLACEHOLDER";
    /**
     * Final key whose value equals its name.
     */
    public static final String ADD_CARD_CONTACT_NUMBER = "ADD_CARD_CONTACT_NUMBER";

    //DONATIONS
    public static final String PRODUCT_TYPE_DONATION = "-2001";
    /**
     * With PRODUCT_TYPE_DONATION above, donation product types -2001 to -2003.
     */
    public static final String PRODUCT_TYPE_CAMPAIGN_DONATION = "-2002";
    public static final String PRODUCT_TYPE_CREATE_DONATION_CAMPAIGN = "-2003";

    /**
     * Each ends in a query key with =, so the value goes straight after it: GET_CHARITIES_LIST + 2
     * gives /view/charity-list?page=2, and GET_CAMPAIGN_FROM_UNIQUE_ID + "x1" gives
     * /view/charity/campaign?unique_id=x1.
     */
    public static String GET_CHARITIES_LIST = "/view/charity-list?page=";
    public static String GET_CAMPAIGNS_LIST = "/view/campaign-list?page=";
    public static String GET_CHARITY_DETAILS_FROM_UNIQUE_ID = "/view/charity?unique_id=";
    public static String GET_CAMPAIGN_FROM_UNIQUE_ID = "/view/charity/campaign?unique_id=";

    //DONATIONS CONSUMER
    public static String POST_DONATE_FROM_BANK_ACCOUNT = "/mt/donate/charity";
    /**
     * Donation paths split by source: bank account paths start /mt, foreign card paths
     * /foreign-card.
     */
    public static String POST_DONATE_FROM_FOREIGN_CARD = "/foreign-card/donate/charity";
    public static String POST_DONATE_TO_CAMPAIGN_FROM_BANK_ACCOUNT = "/mt/donate/campaign";
    public static String POST_DONATE_TO_CAMPAIGN_FROM_FOREIGN_CARD = "/foreign-card/donate/charity/campaign";
    /**
     * Recurring donation paths; create, update and card variants are three routes.
     */
    public static String POST_RECURRING_DONATIONS_MT = "/mt/donate/charity/subscription";
    public static String POST_UPDATE_RECURRING_DONATIONS = "/donate/charity/subscription/update";
    public static String POST_RECURRING_DONATIONS_FMT = "/card/donate/charity/subscription";
    /**
     * Template path: {id} must be replaced before sending, e.g. id 12 gives
     * /charity/12/unsubscribe.
     */
    public static String POST_UNSUBSCRIBE_RECURRING_DONATION = "/charity/{id}/unsubscribe";
    //DONATIONS CAMPAIGN SPECS
    public static String GET_CAMPAIGN_DONORS = "/charity/campaign/joined";
    /**
     * Campaign donor paths; joined list and full leaderboard are separate routes.
     */
    public static String GET_CAMPAIGN_ALL_DONORS = "/charity/campaign/leaderboard";
    public static String POST_REMOVE_CAMPAIGN_DONOR = "/charity/campaign/remove/invited";
    /**
     * Same path as POST_MAKE_CAMPAIGN_USER_ADMIN further down, so both fields address one route.
     */
    public static String POST_ASSIGN_CAMPAIGN_USER_ADMIN = "/charity/campaign/assign/admin";

    //marketplace
    public static String MARKETPLACE_PRODUCT_IMAGE_PREFIX = "marketplace/";
    /**
     * Marketplace checkout "-2006" and delivered update "-2007" as strings.
     */
    public static final String PRODUCT_TYPE_MARKETPLACE_CHECKOUT = "-2006";
    public static final String PRODUCT_TYPE_MARKETPLACE_UPDATE_CONSUMER_ORDER_DELIVERED = "-2007";
    /**
     * Upper-case key for a cart mismatch reply or flag.
     */
    public static String MARKETPLACE_CART_MISMATCHED_PRODUCT = "MARKETPLACE_CART_MISMATCHED_PRODUCT";
    /**
     * Template with {id}: id 3 gives /marketplace/shopping-cart/3.
     */
    public static String GET_MARKETPLACE_ONGOING_ORDER_BY_ID = "/marketplace/shopping-cart/{id}";
    /**
     * Completed orders path; GET_MARKETPLACE_GET_ONGOING_ORDERS further down uses /checkedout.
     */
    public static String GET_MARKETPLACE_GET_PAST_ORDERS = "/marketplace/shopping-cart/completed";
    public static String POST_MARKETPLACE_CONSUMER_ONGOING_ORDER_UPDATE_ITEM_STATUS = "/marketplace/buyer/order/items/confirm";
    /**
     * Item-level and order-level confirm paths for the buyer.
     */
    public static String POST_MARKETPLACE_CONSUMER_UPDATE_ORDER_DELIVERED_STATUS = "/marketplace/buyer/order/confirm";

    //classified
    public static final String PRODUCT_TYPE_CLASSIFIEDS_POST_NEW_CLASSIFIED = "-2008";
    /**
     * Classified post, extend and bulk package types -2008 to -2010.
     */
    public static final String PRODUCT_TYPE_CLASSIFIEDS_EXTEND_POST = "-2009";
    public static final String PRODUCT_TYPE_CLASSIFIEDS_BULK_PACKAGE_PURCHASED = "-2010";
    /**
     * Notification and image upload paths for classifieds.
     */
    public static String GET_CLASSIFIED_NOTIFICATIONS = "/classified/notification";
    public static String GET_CLASSIFIED_UPLOAD_IMAGE = "/classified/image/upload";
    /**
     * Generic notification delete path.
     */
    public static String POST_DELETE_NOTIFICATIONS = "/user/notification/delete";
    /**
     * Final card delete path.
     */
    public static final String POST_DELETE_CARD = "/card/delete";
    /**
     * Shop detail, add and registration paths.
     */
    public static String GET_MARKETPLACE_SHOP_DETAILS = "/marketplace/me/shop";
    public static String POST_MARKETPLACE_ADD_NEW_SHOP = "/marketplace/shop/add";
    public static String POST_MARKETPLACE_SHOP_REGISTRATION_REQUEST = "/marketplace/shop/registration/request";
    /**
     * Final path for updating a card verification image.
     */
    public static final String POST_UPDATE_CARD_SELFIE_IMAGE = "/card/verification/image";
    public static String POST_MARKETPLACE_ADD_PRODUCT = "/marketplace/shop/product/add";
    /**
     * The GET and POST delivery-details fields share one path, separated by HTTP method.
     */
    public static String GET_MARKETPLACE_DELIVERY_DETAILS = "/marketplace/user/delivery/details";
    public static String POST_MARKETPLACE_DELIVERY_DETAILS = "/marketplace/user/delivery/details";
    /**
     * Product, category and subcategory list paths.
     */
    public static String GET_MARKETPLACE_PRODUCTS = "/marketplace/products";
    public static String GET_MARKETPLACE_CATEGORIES = "/marketplace/product/categories";
    public static String GET_MARKETPLACE_SUB_CATEGORIES = "/marketplace/product/subcategories";
    public static String GET_MARKETPLACE_FAVOURITE_PRODUCTS = "/marketplace/shop/products/favourites";
    /**
     * Both favourite paths carry {id}; the remove path adds /remove after the id, so id 4 gives
     * /marketplace/shop/product/favourite/4/remove.
     */
    public static String POST_MARKETPLACE_REMOVE_ITEM_AS_FAVOURITE = "/marketplace/shop/product/favourite/{id}/remove";
    public static String POST_MARKETPLACE_UPDATE_ITEM_AS_FAVOURITE = "/marketplace/shop/product/favourite/{id}";
    /**
     * Add-to-cart and checkout paths.
     */
    public static String POST_MARKETPLACE_ADD_PRODUCT_TO_CART = "/marketplace/product/addtocart";
    public static String POST_MARKETPLACE_CHECKOUT = "/marketplace/checkout";
    /**
     * Cart, deals and trending list paths.
     */
    public static String GET_MARKETPLACE_CONSUMER_CART = "/marketplace/shopping-cart";
    public static String GET_MARKETPLACE_CONSUMER_DEALS = "/marketplace/shop/products/deals";
    public static String GET_MARKETPLACE_CONSUMER_TRENDING = "/marketplace/shop/products/trending";
    public static String GET_MARKETPLACE_PRODUCT_DETAILS_WITH_UNIQUE_ID = "/marketplace/shop/product";
    /**
     * Templates with named segments {product_id}, {cart_item_id}, {cart_id} and {shop_id}; each
     * must be replaced with a value before sending.
     */
    public static String GET_MARKETPLACE_PRODUCT_DETAILS_FROM_ID = "/marketplace/shopping-cart/product/{product_id}";
    public static String POST_MARKETPLACE_CONSUMER_CLEAR_CART = "/marketplace/cart/clear";
    public static String POST_MARKETPLACE_CONSUMER_REMOVE_ITEM_PRODUCT_FROM_CART = "/marketplace/cart/remove/{cart_item_id}";
    public static String GET_MARKETPLACE_GET_CONSUMER_PRODUCTS = "/marketplace/shop/products";
    public static String GET_MARKETPLACE_GET_ONGOING_ORDERS = "/marketplace/shopping-cart/checkedout";
    public static String GET_MARKETPLACE_CONSUMER_CANCEL_UPDATED_CART = "/marketplace/buyer/order/{cart_id}/cancel";
    public static String GET_MARKETPLACE_CONSUMER_CONTINUE_WITH_UPDATED_CART = "/marketplace/buyer/order/{cart_id}/continue";
    /**
     * Same path as GET_SHOP_PRODUCTS further down.
     */
    public static String GET_MARKETPLACE_SELLER_ADDED_PRODUCTS = "/marketplace/shop/{shop_id}/products";
    /**
     * Seller order paths under /marketplace/me/shop and /marketplace/shop/order.
     */
    public static String POST_MARKETPLACE_SELLER_ORDERS = "/marketplace/me/shop/orders";
    public static String POST_MARKETPLACE_SELLER_PAST_ORDERS = "/marketplace/me/shop/orders/completed";
    public static String POST_MARKETPLACE_SELLER_DISPATCH_ITEM = "/marketplace/shop/order/dispatch";
    public static String POST_MARKETPLACE_SELLER_DISPATCH_ITEMS = "/marketplace/shop/order/dispatch/items";

    //payment methods
    public static String POST_DELETE_ALL_PAYMENT_METHODS = "/users/remove/paymentsources";
    /**
     * Lower-case keys equal to their values.
     */
    public static  final String delete_all_payment_options_for_user = "delete_all_payment_options_for_user";
    public static final String use_device_default_for_delete = "use_device_default_for_delete";



    //classifieds
    public static String GET_CLASSIFIED_DETAILS_WITH_UNIQUE_ID = "/classified/listing";
    /**
     * Templates with {id} for unlisting, view counts and category favourites, each replaced before
     * sending.
     */
    public static String GET_CLASSIFIEDS_UNLIST = "/classified/unlist/{id}";
    /**
     * Extend and bulk purchase paths; the second bulk purchase path adds /justpay.
     */
    public static String POST_CLASSIFIED_EXTEND = "/classified/extend";
    public static String POST_CLASSIFIED_UPDATE_VIEW_COUNT = "/classified/view/{id}";
    public static String POST_CLASSIFIEDS_PURCHASE_BULK_POSTING_PACKAGE = "/classified/bulk/purchase";
    public static String POST_CLASSIFIED_CATEGORY_FAVOURITE = "/classified/category/{id}/favourite";
    public static String POST_CLASSIFIEDS_PURCHASE_BULK_POSTING_PACKAGE_JUSTPAY = "/classified/bulk/purchase/justpay";

    /**
     * Campaign creation paths split by source, account or card.
     */
    public static String POST_CREATE_CAMPAIGN_FROM_ACCOUNT = "/jp/charity/campaign/register";
    public static String POST_CREATE_CAMPAIGN_FROM_CARD = "/card/charity/campaign/register";

    /**
     * Job delete and add paths; the add path carries /v2 at the front.
     */
    public static String POST_DELETE_PROFILE_JOB = "/users/job/delete";
    public static String POST_ADD_JOB = "/v2/users/job";

    /**
     * Seller delivery time and item status update paths.
     */
    public static String POST_MARKETPLACE_SELLER_SHOP_ORDER_TIME_UPDATE = "/marketplace/shop/order/deliverytime";
    public static String POST_MARKETPLACE_SELLER_SHOP_ITEM_STATUS_UPDATE = "/marketplace/shop/order/item/update";

    /**
     * Share texts in three languages, each set differing only by the _en, _si or _ta suffix.
     */
    public static String pay_link_share_text_v2_en = "pay_link_share_text_v2_en";
    public static String pay_link_share_text_v2_si = "pay_link_share_text_v2_si";
    public static String pay_link_share_text_v2_ta = "pay_link_share_text_v2_ta";
    public static String invite_and_earn_share_text_v2_en = "invite_and_earn_share_text_v2_en";
    public static String invite_and_earn_share_text_v2_si = "invite_and_earn_share_text_v2_si";
    public static String invite_and_earn_share_text_v2_ta = "invite_and_earn_share_text_v2_ta";

    /**
     * Settings key for allowed number codes.
     */
    public static String allowed_prepaid_mobile_number_codes = "allowed_prepaid_mobile_number_codes";
    /**
     * Upper-case keys for the user's job id, online status and shop name.
     */
    public static String USER_JOB_ID = "USER_JOB_ID";
    public static String USER_JOB_ONLINE_STATUS = "USER_JOB_ONLINE_STATUS";
    public static String USER_JOB_PHARMACY_NAME = "USER_JOB_PHARMACY_NAME";
    /**
     * These end with a slash, so an id is appended directly: GET_MEDICINE_REQUEST_FOR_ID_V2 + 42
     * gives /v2/med_search_request/42.
     */
    public static String GET_MEDICINE_REQUEST_FOR_ID_V2 = "/v2/med_search_request/";
    public static String GET_MEDICINE_RESPONSE_FOR_ID_V2 = "/v2/med_search_response/";

    public static String GET_ALL_MED_SEARCH_SUBMIT_V2 = "/v2/med_search_response";
    public static String GET_ALL_MED_SEARCH_REQUEST_V2 = "/v2/med_search_response";
    /**
     * Consent text keys in the three-language pattern.
     */
    public static String med_search_request_consent_text_en = "med_search_request_consent_text_en";
    public static String med_search_request_consent_text_si = "med_search_request_consent_text_si";
    public static String med_search_request_consent_text_ta = "med_search_request_consent_text_ta";
    /**
     * Pharmacy request list path with /v2 at the front.
     */
    public static String GET_ALL_PHARMACY_REQUEST_V2 = "/v2/med_search_request_pharmacy";
    /**
     * Same text as GET_MEDICINE_REQUEST_FOR_ID_V2 without the trailing slash.
     */
    public static String GET_ALL_RECENT_SUBMITTED_REQUEST_V2 = "/v2/med_search_request";
    public static String GET_USER_PHARMACY_DETAILS = "/v2/pharmacy";
    /**
     * Ends with a slash, so a value appended directly becomes the last segment.
     */
    public static String POST_PHARMACY_UPDATE_ONLINE_STATUS = "/users/me/job/update/";
    /**
     * Upper-case keys for request and response ids and a fetch time.
     */
    public static String PHARMACY_REQUEST_ID = "PHARMACY_REQUEST_ID";
    public static String PHARMACY_RESPONSE_ID = "PHARMACY_RESPONSE_ID";
    public static String MED_REQUESTS_LAST_FETCHED_TIME = "MED_REQUESTS_LAST_FETCHED_TIME";
    /**
     * Ends with a slash like the id paths above, so an id follows directly.
     */
    public static String POST_DELETE_MEDICINE_REQUEST_V2 = "/v2/med_search_request/";
    public static String GET_PHARMACIST_RESPONSE_V2 = "/v2/med_search_request_pharmacy/";
    /**
     * Personal link creation path.
     */
    public static String POST_CREATE_PERSONAL_LINK = "/user/personalized/code";
    /**
     * Final lower-case reply code.
     */
    public static final String INVALID_MOBILE_NUMBER_FORMAT ="invalid_mobile_number_format";

    //Foreign Money Transfer
    public static String GET_FOREIGN_MT_EXCHANGE_RATES = "/v2/smh/exchange_rates";
    /**
     * GET_FOREIGN_MT_FEES and GET_FMT_FEE hold the same path; GET_FMT_DISCOUNTED_FEE is a separate
     * route.
     */
    public static String GET_FOREIGN_MT_FEES = "/v2/smh/service_fee";
    public static String GET_FMT_FEE = "/v2/smh/service_fee";
    public static String GET_FMT_DISCOUNTED_FEE = "/v2/smh/discounted_service_fee";
    /**
     * GET_ and PUT_ favourites share /v2/smh/favourites, while DELETE_FOREIGN_MT_FAVOURITES is
     * singular and ends with a slash for an appended id.
     */
    public static String GET_FOREIGN_MT_SAVE_FAVOURITES = "/v2/smh/favourites";
    public static String GET_FOREIGN_MT_CURRENCIES = "/v2/smh/exchange_rates/all";
    public static String PUT_FOREIGN_MT_SAVE_FAVOURITES= "/v2/smh/favourites";
    public static String DELETE_FOREIGN_MT_FAVOURITES= "/v2/smh/favourite/";
    /**
     * Send path for a foreign transfer.
     */
    public static String POST_FOREIGN_MT_TRANSFER= "/v2/smh/send";
    /**
     * Resend and refund paths that end in a slash take an appended id; GET_FOREIGN_MT_REFUNDS has
     * no trailing slash and is the list route.
     */
    public static String POST_FMT_RESEND= "/v2/smh/resend/";
    public static String POST_FMT_RESEND_NEW_ACCOUNT= "/v2/smh/resend_new_account/";
    public static String GET_FOREIGN_MT_REFUNDS= "/v2/smh/refund";
    /**
     * Local transfer refunds and resend paths under /fund/transfer.
     */
    public static String GET_MT_REFUNDS= "/fund/transfer/refunds";
    public static String POST_FUND_TRANSFER_RESEND = "/fund/transfer/resend";
    public static String POST_FMT_REFUND= "/v2/smh/refund/";


    /**
     * Lower-case key for a 3DS mode.
     */
    public static String SMH_3DS = "smh_3ds";
    /**
     * Send money type "60", the same number as PRODUCT_ID_SEND_MONEY 60 further down.
     */
    public static final String PRODUCT_TYPE_SEND_MONEY = "60";
    /**
     * camelCase extra name.
     */
    public static String IS_FROM = "isFrom";
    /**
     * Category names with spaces and capitals; matching is by exact text, so "credit card" does
     * not equal MAIN_CAT_CREDIT_CARD.
     */
    public static final String MAIN_CAT_ELECTRICITY = "Electricity";
    public static final String MAIN_CAT_WATER = "Water";
    public static final String MAIN_CAT_TELEPHONE = "Telephone";
    public static final String MAIN_CAT_TV = "TV";
    public static final String MAIN_CAT_BROADBAND = "Broadband";
    public static final String MAIN_CAT_CREDIT_CARD = "Credit Card";
    public static final String MAIN_CAT_INSURANCE_PAYMENTS = "Insurance Payments";
    public static final String MAIN_CAT_POSTPAID_MOBILE = "Postpaid Mobile";
    public static final String MAIN_CAT_RIDER_SETTLEMENT = "Rider Settlements";

    /**
     * Limit keys for foreign transfers.
     */
    public static String fmt_min_amount = "fmt_min_amount";
    public static String fmt_max_amount = "fmt_max_amount";
    public static String foreign_mt_total_limit = "foreign_mt_total_limit";
    /**
     * Message keys in the three-language pattern.
     */
    public static String mt_otp_message_en = "mt_otp_message_en";
    public static String mt_otp_message_si = "mt_otp_message_si";
    public static String mt_otp_message_ta = "mt_otp_message_ta";

    /**
     * Switch keys for three transfer routes.
     */
    public static String mt_b2b_enabled = "mt_b2b_enabled";
    public static String mt_p2p_enabled = "mt_p2p_enabled";
    public static String mt_smh_enabled = "mt_smh_enabled";

    /**
     * The field says SMH but the value is smhenabled without separators.
     */
    public static String isSMHEnabled = "smhenabled";
    /**
     * Consent keys in two three-language sets, one per transfer kind.
     */
    public static String mt_consent_si = "mt_consent_si";
    public static String mt_consent_en = "mt_consent_en";
    public static String mt_consent_ta = "mt_consent_ta";
    public static String fmt_consent_si = "fmt_consent_si";
    public static String fmt_consent_en = "fmt_consent_en";
    public static String fmt_consent_ta = "fmt_consent_ta";

    /**
     * Request statuses 1 pending, 2 responded, 3 closed.
     */
    public static int MED_REQUEST_STATUS_PENDING = 1;
    public static int MED_REQUEST_STATUS_RESPONDED = 2;
    public static int MED_REQUEST_STATUS_CLOSED = 3;

    /**
     * Eligibility path for campaign creation.
     */
    public static String GET_CAMPAIGN_CREATION_ELIGIBILITY = "/charity/register/eligibility";

    /**
     * Upper-case type words.
     */
    public static final String DISCOUNT = "DISCOUNT";
    public static final String PRODUCT = "PRODUCT";

    /**
     * Transfer types 1 to 5 in a row, one per route, so a switch on these ints needs one case
     * each.
     */
    public static int MONEY_TRANSFER_TYPE_BANK = 1;
    public static int MONEY_TRANSFER_TYPE_P2P = 2;
    public static int MONEY_TRANSFER_TYPE_SMH = 3;
    public static int MONEY_TRANSFER_TYPE_EZCASH = 4;
    public static int MONEY_TRANSFER_TYPE_MCASH = 5;
    /**
     * Distance message keys in the three-language pattern.
     */
    public static String pharmacy_distance_message_en = "pharmacy_distance_message_en";
    public static String pharmacy_distance_message_si = "pharmacy_distance_message_si";
    public static String pharmacy_distance_message_ta = "pharmacy_distance_message_ta";

    public static final String SS1 = "AgGmC0dpEQFBCI/n3NyPnYkGN+/wr5DzfTsWjhSPurO2/OLDZLsdigBskd0WLC9U7tQ5D6xJ0nNWAxdTcNVdDkhGntO8/zuOjuQnWL9awficlKMpdNjlKMyoE078puZ9QgI=";
    public static final String SS2 = "AgGD4A3X1qP/TNAlwuNiMicxt+MnJYNQABPZm3JxOgzGdBPOD5XEsuOFRtiaJQ/h+sl54Dp0uDj+FdW/TsDqd7mC4NeVTSinR3jF16P5zQhccl3MAGo3OTW4yuuMscnxjhU=";
    public static final String SS3 = "AgEiSX/+NL51CWe6/FGyASkWRxDxr/kBzabYxaEI1D9ae1LmYPxjym2pSB+iWOehNUM4jf8OKJZwjWF34LxWQ89QVT21+l1wZXJeIaVveV4gqP7+o3k0oqSyQrJ0WTNpOSc=";
    public static final String SSN1 = "AgFb4+107jRpfV7MdWNNkJEth1X5W3XoQP7s92EYfs+kcXF6sfnYRg4d2SoNCJwTe2FGzR/cTPggj8HONfJcPJifOLKVXIcvz0pq1ylGM3cRqM003D+jRifmk7mULmXSjQJXN49yOXsrrDctO5R//uYK";
    public static final String SSN2 = "AgEOAWH81D18lqt6p71yHfXc8VPn+3jwunst9KyYAxvub7fN0BR3VOJrPvzyINFImoV3QJam+sjZSMTjpKPVDmqS5XUQuQ6HBb7y6O0IO2w/m8/E+YOFo5N8rfaZov7ihC4J+ufGlXFkkJbyI3N9hWiN";

    public static final String STAMPVAL_STR = "VqT1Wc8HkjU6EOBz7IjZKK4RnojvmR5x";
    public static final String ONESIGNAL_ID= "ONESIGNAL_APP_ID_PLACEHOLDER";

    /**
     * Final lower-case reply code.
     */
    public static final String PENDING_WITHDRAWAL= "pending_withdrawal";
    /**
     * String forms of the product ids 3 and 4, compared as strings.
     */
    public static final String PRODUCT_TYPE_PREPAID = "3";
    public static final String PRODUCT_TYPE_POSTPAID = "4";

    /**
     * String forms of the product ids 11, 12 and 13.
     */
    public static final String PRODUCT_TYPE_SLT = "11";
    public static final String PRODUCT_TYPE_CDMA = "12";
    public static final String PRODUCT_TYPE_LANKA_BELL = "13";
    /**
     * Card settlement type "152" and its product id "38", both strings.
     */
    public static final String PRODUCT_TYPE_SETTLE_CREDIT_CARD = "152";
    public static final String PRODUCT_TYPE_SETTLE_CREDIT_CARD_PRODUCT_ID = "38";

    /**
     * RELOAD_PRODUCT "1" matches PRODUCT_ID_RELOAD 1 as text.
     */
    public static final String RELOAD_PRODUCT = "1";

    /**
     * Deep link data keys and two role names, each equal to its field name.
     */
    public static final String PAYME_DEEPLINK_DATA = "PAYME_DEEPLINK_DATA";
    public static final String PM_USER = "PM_USER";
    public static final String PM_INFLUENCER = "PM_INFLUENCER";

    /**
     * Deep link data keys per feature; classifieds_deeplink_message is lower case unlike the rest.
     */
    public static final String EWA_DEEPLINK_DATA = "EWA_DEEPLINK_DATA";

    public static final String MARKETPLACE_DEEPLINK_DATA = "MARKETPLACE_DEEPLINK_DATA";
    public static final String classifieds_deeplink_message = "classifieds_deeplink_message";
    public static final String CLASSIFIEDS_DEEPLINK_DATA = "CLASSIFIEDS_DEEPLINK_DATA";
    public static final String DONATIONS_DEEPLINK_DATA = "DONATIONS_DEEPLINK_DATA";

    /**
     * Two deep link keys split by currency.
     */
    public static final String PAYME_LKR_DEEPLINK_DATA = "PAYME_LKR_DEEPLINK_DATA";
    public static final String PAYME_USD_DEEPLINK_DATA = "PAYME_USD_DEEPLINK_DATA";

    /**
     * Final lower-case reply code.
     */
    public static final String NEWER_BOC_CARD_REQUIRED = "newer_boc_card_required";

    /**
     * Campaign deep link key.
     */
    public static final String CAMPAIGN_DEEPLINK_DATA = "CAMPAIGN_DEEPLINK_DATA";
    /**
     * MENU_ITEM_INVITE 58 is declared apart from the other menu numbers near the end of the class,
     * and is the highest of them.
     */
    public static int MENU_ITEM_INVITE = 58;

    /**
     * Final lower-case keys and codes.
     */
    public static final String ADD_POINTS_VIEW = "add_points_view";
    public static final String ALREADY_REGISTERED_FROM_DIFFERENT_DEVICE = "already_registered_from_different_device";
    public static final String APP_CAMPAIGN = "app_campaign";
    /**
     * Message pieces meant for joining: ARE_YOU_SURE ends with "Rs " and a trailing space, TO has
     * spaces on both sides and QUESTION starts with a space, so ARE_YOU_SURE + "100" + TO +
     * "0700000000" + QUESTION gives "Are you sure you want to send a Reload of Rs 100 to
     * 0700000000 ?".
     */
    public static String ARE_YOU_SURE = "Are you sure you want to send a Reload of Rs ";
    /**
     * The _LK and _TA variants hold only "Rs " with a trailing space.
     */
    public static String ARE_YOU_SURE_LK = "Rs ";
    public static String ARE_YOU_SURE_TA = "Rs ";
    /**
     * Final lower-case reply code.
     */
    public static final String BELOW_MINIMUM_WITHDRAWAL_AMOUNT = "below_minimum_withdrawal_amount";
    /**
     * The field spells ALREDY but the value spells already.
     */
    public static String CARD_NUMBER_ALREDY_EXISTS = "card_number_already_exists";
    /**
     * Points purchase paths with /v2 at the front; the second adds /3ds.
     */
    public static String CARGILLS_CARD_BUY_POINTS = "/v2/mpg/pp/purchase/pay";
    public static String CARGILLS_CARD_BUY_POINTS_3DS = "/v2/mpg/pp/purchase/pay/3ds";
    /**
     * Reward claim path under /users/me/friend.
     */
    public static String CLIAM_REAERD = "/users/me/friend/rewards/claim";
    /**
     * English title; the _LK and _TA variants below are Unicode escapes that the compiler turns
     * into characters before run time.
     */
    public static String CONFIRM_RELOAD = "Confirm Reload!";
    public static String CONFIRM_RELOAD_LK = "\u0dc3\u0db1\u0dcf\u0dad \u0d9a\u0dbb\u0db1\u0dca\u0db1!";
    public static String CONFIRM_RELOAD_TA = "\u0dc3\u0db1\u0dcf\u0dad \u0d9a\u0dbb\u0db1\u0dca\u0db1!";
    /**
     * Upper-case key for stored contact data.
     */
    public static String CONTACT_LIST_DATA = "CONTACT_LIST_DATA";
    /**
     * DELETE_ALL_FAVORITES_FOR_BILLS, GET_ALL_FAVORITES_FOR_BILLS and POST_SAVE_FAVORITE_FOR_BILL
     * share one path; the money transfer, get-paid and send-money favourite families do the same,
     * so only the HTTP method separates delete, fetch and save.
     */
    public static String DELETE_ALL_FAVORITES_FOR_BILLS = "/users/me/utility/favourite";
    public static String DELETE_FAVORITE_FOR_MONEY_TRANSFER = "/users/me/fundtransfer/favourite";
    public static String DELETE_GET_PAID_FAVOURITE = "/users/me/transfertoaccount/favourite";
    /**
     * Upper-case key for a stored device id.
     */
    public static String DEVICE_ID = "DEVICE_ID";
    /**
     * Final receipt download path.
     */
    public static final String DOWNLOAD_HISTORY_RECEIPT = "/download/receipt";
    /**
     * Upper-case reply code.
     */
    public static String EXPIRED_CARD = "EXPIRED_CARD";
    /**
     * 3DS extra names in camelCase; EXTRA_3D_SECURE_ID's value starts with a digit, which a string
     * key allows.
     */
    public static final String EXTRA_3D_SECURE_ID = "3DSecureId";
    public static final String EXTRA_AUTHENTICATION_TOKEN = "authenticationToken";
    public static final String EXTRA_PAYMENT_SOURCE = "paymentSource";
    public static final String EXTRA_SUMMARY_STATUS = "summaryStatus";
    public static final String EXTRA_VERES_ENROLLED = "veResEnrolled";
    /**
     * FAILURE differs from FAILED near the top; they are two codes.
     */
    public static String FAILURE = "FAILURE";
    /**
     * Final keys for a banner image and a points balance.
     */
    public static final String FRIENDS_BANNER_IMAGE = "FRIENDS_BANNER_IMAGE";
    public static final String FUND_TRANSFER_LOYALTY_POINTS_BALANCE = "FUND_TRANSFER_LOYALTY_POINTS_BALANCE";
    /**
     * Affiliation code creation path.
     */
    public static String GET_AFFILIATION_CODE = "/users/affiliation_code/create";
    /**
     * Bank account list path; GET_ALL_USER_BANK_ACCOUNTS near the top is a different route.
     */
    public static String GET_ALL_BANK_ACCOUNTS = "/users/me/jp/accounts";
    public static String GET_ALL_FAVORITES_FOR_BILLS = "/users/me/utility/favourite";
    public static String GET_ALL_FAVORITES_FOR_MONEY_TRANSFER = "/users/me/fundtransfer/favourite";
    /**
     * Bill category path with /v2 at the front.
     */
    public static String GET_BILL_MAIN_CATEGORIES = "/v2/bill/categories";
    public static String GET_CELEBRATION = "/users/celebrations";
    public static String GET_CHALLENGES = "/me/challenge";
    /**
     * Card type check paths; the local one ends in /v2.
     */
    public static String GET_CHECK_CARDTYPE = "/cc/is_valid/v2";
    public static String GET_CHECK_FOREIGN_CARDTYPE = "/foreign/cc/is_valid";
    /**
     * City list path.
     */
    public static String GET_CITIES = "/lk_cities";
    public static String GET_DAILY_GIFTS = "/users/daily/gifts";
    public static String GET_DASHBOARD_CAMPAIGNS = "/campaigns/dashboard";
    public static String GET_DASHBOARD_NOTIFICATIONS = "/users/me/dashboard/notifications";
    public static String GET_DASHBOARD_RECENT = "/me/transactions/recent";
    public static String GET_DELETE_SEND_MONEY_FAVORITES = "/users/me/sendmoney/favourite";
    /**
     * Path for looking up a message text by error code.
     */
    public static String GET_ERROR_MESSAGE_FOR_ERROR_CODE = "/justpay/error/message";
    public static String GET_FAQ = "/user/faq";
    public static String GET_GET_PAID_FAVOURITES = "/users/me/transfertoaccount/favourite";
    /**
     * Get-paid history, leaderboard and transfer history paths.
     */
    public static String GET_GET_PAID_HISTORY = "/me/qr/settlements";
    public static String GET_GET_PAID_LEADERBOARD = "/users/qr/leaderboard";
    public static String GET_GET_PAID_TRANSFER_TO_ACCOUNT_HISTORY = "/qr/transfertoaccount/history";
    /**
     * History path for all types, separate from GET_HISTORY.
     */
    public static String GET_HISTORY_FOR_TYPE = "/me/history/all";
    /**
     * In-app loan eligibility path with /v2 at the front.
     */
    public static String GET_INAPP_AMOUNTS_AND_TENURES = "/v2/users/loan/inapp/eligibility/details";
    public static String GET_INAPP_LOAN_AGREEMENT = "/users/loan/inapp/verification/reject";
    /**
     * The path spells agrement, so the route is matched by that exact text.
     */
    public static String GET_INAPP_LOAN_AGREEMENT_NEW = "/users/loan/inapp/agrement/preview";
    /**
     * The path spells inapploan without separators.
     */
    public static String GET_INAPP_SUMMERY = "/users/inapploan/summary";
    public static String GET_JP_USER_DETAILS = "/users/me/jpuser/details";
    public static String GET_JUST_PAY_BANKS = "/justpay/banks";
    public static String GET_MARKETING_MATERIAL = "/campaigns/material";
    /**
     * The path spells settlment, matched by this exact text.
     */
    public static String GET_MERCHANT_BALANCE = "/settlment/balance";
    public static String GET_MONEY_TRANSFER_HISTORY = "/fund/transfer/history";
    public static String GET_MONEY_TRANSFER_POINTS_BALANCE = "/wallet/me/funds/transfer/refund/balance";
    /**
     * Notification list path under /users/me.
     */
    public static String GET_NOTIFICATIONS_API = "/users/me/notifications";
    public static String GET_PB_USER_DATA = "/users/pb-details";
    public static String GET_PENDING_TRANSACTION_RATINGS = "/rate/transaction/pending";
    public static String GET_PP_PURCHASE_HISTORY = "/me/pp/history";
    /**
     * Ends in ?image_name=, like the image paths above, so the name follows directly.
     */
    public static String GET_PROFILE_IMAGE = "/image?image_name=";
    /**
     * QR path for a merchant.
     */
    public static String GET_QR_FOR_MERCHANT = "/qr";
    /**
     * Receive money paths for accounts and history.
     */
    public static String GET_RECEIVE_MONEY_ACCOUNTS = "/users/me/receive/money/account";
    public static String GET_RECEIVE_MONEY_HISTORY_ALL = "/receivemoney/history/all";
    /**
     * The export variant returns /data instead of /all.
     */
    public static String GET_RECEIVE_MONEY_HISTORY_ALL_TO_EXPORT = "/receivemoney/history/data";
    public static String GET_RECEIVE_MONEY_RECENT_HISTORY = "/receivemoney/history/recent";
    public static String GET_REGISTRATION_CAMPAIGNS = "/campaigns/registration";
    public static String GET_REMIND_FRIENDS = "/users/me/friends/challenges";
    /**
     * Rider types and saved numbers paths.
     */
    public static String GET_RIDER_TYPES = "/rider/settlement/types";
    public static String GET_SAVED_PREPAID_NUMBERS = "/users/me/saved/numbers";
    public static String GET_SAVE_SEND_MONEY_FAVORITES = "/users/me/sendmoney/favourite";
    public static String GET_SEND_MONEY_HISTORY = "/sendmoney/history";
    public static String GET_SHOP_PRODUCTS = "/marketplace/shop/{shop_id}/products";
    /**
     * Monthly and general transaction chart paths.
     */
    public static String GET_TRANSACTION_CHART_DATA_API = "/view/transaction/charts";
    public static String GET_TRANSACTION_CHART_MONTHLY_DATA_API = "/view/transaction/charts/monthly";
    /**
     * Ends in ?name=, so the video name follows directly.
     */
    public static String GET_UPLOADED_VIDEO = "/video?name=";
    /**
     * Pay link fee path with /v2 at the front.
     */
    public static String GET_USD_PAY_LINK_FEES = "/v2/smh/paylink/fee";
    /**
     * Email status and job list paths.
     */
    public static String GET_USER_EMAIL_STATUS = "/users/check/email";
    public static String GET_USER_JOBS = "/users/jobs";
    /**
     * Utility fee path ending in /v3.
     */
    public static String GET_UTIL_FEES = "/util/bill/payment/fee/v3";
    /**
     * Final lower-case key.
     */
    public static final String ICON_TYPE = "icon_type";
    /**
     * In-app credit payment paths; bulk ends in /v2 and single carries /v3 at the front.
     */
    public static String INAPP_CREDIT_BULK_PAY = "/inapp/credit/pay/bulk/reload/v2";
    public static String INAPP_CREDIT_PAY = "/v3/inapp/credit/pay";
    public static String INAPP_PAY_QR = "/v2/inapp/transaction/qr";
    /**
     * In-app insurance payment path.
     */
    public static String INAPP_TRANSACTION_PAY_INSURANCE_PA = "/inapp/transaction/insurance/pa/pay";
    /**
     * Influencer earnings path.
     */
    public static String INFLUENCER_EARNING_API = "/users/influencer/me/friends";
    /**
     * Final lower-case codes and keys.
     */
    public static final String INVALID_FRIEND = "invalid_friend";
    public static final String INVITE_MORE_CLICKED = "invite_more_clicked";
    /**
     * Lower-case key.
     */
    public static String IS_INAPP_CREDIT = "is_inapp_credit";
    /**
     * Final camelCase keys for stored account holder details.
     */
    public static final String JPUSER_EMAIL = "jpUserEmail";
    public static final String JPUSER_FNAME = "jpFirstName";
    public static final String JPUSER_LNAME = "jpLastName";
    public static final String JPUSER_NIC = "jpUserNic";
    /**
     * Account payment paths; JUSTPAY_PAY carries /v2 at the front.
     */
    public static String JUSTPAY_BULK_RELOAD = "/justpay/transaction/bulk/reload/pay";
    public static String JUSTPAY_PAY = "/v2/justpay/transaction/pay";
    public static String JUSTPAY_PAY_BUY_POINTS = "/justpay/pp/purchase";
    public static String JUSTPAY_PAY_QR = "/v2/justpay/transaction/qr";
    /**
     * JUSTPAY_PAY_QR carries /v2 and JUSTPAY_PAY_QR_DEV does not, so they are separate routes.
     */
    public static String JUSTPAY_PAY_QR_DEV = "/justpay/transaction/qr";
    public static String JUSTPAY_TRANSACTION_PAY_INSURANCE_PA = "/justpay/transaction/insurance/pa/pay";
    /**
     * Lower-case and camelCase keys.
     */
    public static String LEADERBOARD_POSITION = "leaderboard_position";
    public static String LOAN_ACTIVE = "loanActive";
    /**
     * Final upper-case loan keys whose values equal their names.
     */
    public static final String LOAN_AMOUNT = "LOAN_AMOUNT";
    public static final String LOAN_BANK_ACCOUNT_NAME = "LOAN_BANK_ACCOUNT_NAME";
    public static final String LOAN_BANK_ACCOUNT_NUMBER = "LOAN_BANK_ACCOUNT_NUMBER";
    public static final String LOAN_BANK_BRANCH = "LOAN_BANK_BRANCH";
    public static final String LOAN_BANK_NAME = "LOAN_BANK_NAME";
    public static final String LOAN_PERSONAL_ADDRESS = "LOAN_PERSONAL_ADDRESS";
    public static final String LOAN_PERSONAL_FULL_NAME = "LOAN_PERSONAL_FULL_NAME";
    public static final String LOAN_PERSONAL_NIC = "LOAN_PERSONAL_NIC";
    public static final String LOAN_PER_MONTH_AMOUNT = "LOAN_PER_MONTH_AMOUNT";
    public static final String LOAN_TERM = "LOAN_TERM";
    /**
     * Points payment paths; LPG_PAY carries /v6 at the front while the bulk path ends in /v2.
     */
    public static String LPG_BULK_PAY = "/lpg/pay/bulk/reload/v2";
    public static String LPG_PAY = "/v6/lpg/pay";
    /**
     * Final lower-case key for a validation timeout.
     */
    public static final String MCASH_ACCOUNT_VALIDATION_TIMEOUT = "mcash_account_validation_timeout";
    /**
     * Final key whose value equals its name.
     */
    public static final String MNC = "MNC";
    /**
     * Card gateway paths: MPG_TRANSACTION_PAY has /v6 and MPG_TRANSACTION_PAY_3DS /v4 at the
     * front, while MPG_TRANSACTION, MPG_SESSION and MPG_3DS_COM end with /v2; each version form is
     * its own route.
     */
    public static String MPG_3DS_COM = "/mpg/3ds/v2";
    public static String MPG_BOC_3DS = "/mpg/boc/3ds/v2";
    public static String MPG_CARGILLS_PAYMENT_3DS_V2 = "/v2/mpg/cargills/payment/3ds";
    /**
     * Session update paths; the default and the card-specific variants differ in their last
     * segments.
     */
    public static String MPG_CARGILLS_SESSION_UPDATE = "/mpg/cargills/session/update/default";
    public static String MPG_CARGILLS_SESSION_UPDATE_WITH_CARD_V2 = "/v2/mpg/cargills/session/update";
    public static String MPG_FOREIGN_TRANSACTION_VOID_CARGILLS = "/mpg/cargills/token/create/foreign";
    public static String MPG_SESSION = "/mpg/boc/session/v2";
    public static String MPG_SESSION_COM = "/mpg/session/v2";
    public static String MPG_SESSION_UPDATE = "/mpg/boc/session/update/v2";
    public static String MPG_SESSION_UPDATE_COM = "/mpg/session/update";
    /**
     * Transaction, pay, bulk, insurance and refund paths under /mpg.
     */
    public static String MPG_TRANSACTION = "/mpg/transaction/v2";
    public static String MPG_TRANSACTION_CARD_ADD = "/mpg/boc/transaction/v2";
    public static String MPG_TRANSACTION_PAY = "/v6/mpg/transaction/pay";
    public static String MPG_TRANSACTION_PAY_3DS = "/v4/mpg/transaction/pay/3ds";
    public static String MPG_TRANSACTION_PAY_BULK = "/mpg/transaction/bulk/reload/pay/v3";
    public static String MPG_TRANSACTION_PAY_INSURANCE_PA = "/mpg/transaction/insurance/pa/pay";
    public static String MPG_TRANSACTION_REFUND = "/mpg/transaction/refund";
    /**
     * Token creation paths; the second type adds /foreign on the line above for foreign cards.
     */
    public static String MPG_TRANSACTION_VOID = "/mpg/boc/token/create/v2";
    public static String MPG_TRANSACTION_VOID_CARGILLS = "/mpg/cargills/token/create";
    /**
     * Transfer OTP request path; MT_OTP_VERIFY near the top is its verify route.
     */
    public static String MT_REQUEST_OTP = "/fund/transfer/otp";
    /**
     * Lower-case reply code.
     */
    public static String NO_VERIFICATION_CHALLENGES = "no_verification_challenges";
    /**
     * Electricity payment path.
     */
    public static String PAY_ELECTRICITY = "/electricity/bill/payment";
    /**
     * Final key for a stored fee array.
     */
    public static final String PB_TOPUP_FEES_ARRAY = "PB_TOPUP_FEES_ARRAY";
    /**
     * Upper-case key.
     */
    public static String PHONE_NUMBER = "PHONE_NUMBER";
    /**
     * Join request accept path; the reject path further down mirrors it.
     */
    public static String POST_ACCEPT_JOIN_REQUEST = "/charity/campaign/join/request/accept";
    /**
     * Bonus claim paths.
     */
    public static String POST_ADMOB_GIFT_BONUS = "/users/daily/gifts/claim/bonus";
    public static String POST_ADMOB_PAYMENT_RESULT_BONUS = "/admob/reward/claim";
    /**
     * Loan apply paths; the in-app one carries /v2 at the front.
     */
    public static String POST_APPLY_FOR_IN_APP_LOAN = "/v2/users/loan/inapp/apply";
    public static String POST_APPLY_FOR_LOAN = "/users/loan/apply";
    /**
     * POST_CARD_REFUNDED_MONEY_PAY and POST_REFUNDED_MONEY_PAY hold the same path.
     */
    public static String POST_CARD_REFUNDED_MONEY_PAY = "/refundedmoney/pay";
    /**
     * Third check3ds route, ending in /default/v2.
     */
    public static String POST_CHALLENGE_DEFAULT_API = "/cc/check3ds/default/v2";
    /**
     * Password change path ending in /v2.
     */
    public static String POST_CHANGE_PASSWORD = "/users/me/change_password/v2";
    /**
     * Favourite validation paths end in /validate, after the shared favourite paths.
     */
    public static String POST_CHECK_BILL_FAVORITES = "/users/me/utility/favourite/validate";
    public static String POST_CHECK_MONEY_TRANSFER_FAVORITES = "/users/me/fundtransfer/favourite/validate";
    /**
     * Eligibility path for receiving money.
     */
    public static String POST_CHECK_RECEIVE_MONEY_ELIGIBILITY = "/users/receivemoney/eligible";
    /**
     * POST_CLAIM_DAILY_REWARD uses /v2 while POST_DAILY_GIFTS uses the unversioned claim path.
     */
    public static String POST_CLAIM_DAILY_REWARD = "/v2/users/daily/gifts/claim";
    /**
     * Contact upload path.
     */
    public static String POST_CONTACTS = "/contacts";
    /**
     * Session creation path with /v4 at the front.
     */
    public static String POST_CREATE_MPG_PAY_SESSION_LOCAL = "/v4/mpg/cargills/session";
    public static String POST_DAILY_GIFTS = "/users/daily/gifts/claim";
    /**
     * Exception log path.
     */
    public static String POST_EXCEPTION_LOG = "/users/exception";
    /**
     * Wallet payment paths for bulk, pay and status check.
     */
    public static String POST_EZCASH_BULK_RELOAD = "/ezcash/bulk/reload";
    public static String POST_EZCASH_PAY = "/ezcash/pay";
    public static String POST_EZCASH_PAYMENT_CHECK = "/ezcash/payment/check";
    /**
     * Get-paid invite, settle and transfer paths.
     */
    public static String POST_GET_PAID_INVITE = "/getpaid/invite";
    public static String POST_GET_PAID_SETTLE = "/qr/settle";
    public static String POST_GET_PAID_TRANSFER_TO_ACCOUNT = "/qr/balance/transfer/account";
    /**
     * Card add initiation path.
     */
    public static String POST_INITIATE_SAMPATH_ADD_CARD = "/paycorp/payment-init";
    /**
     * Invited contacts path.
     */
    public static String POST_INVITED_CONTACTS = "/contacts/invited";
    /**
     * Account link and verification paths under one prefix; the receive money signature path adds
     * /receive/money.
     */
    public static String POST_JP_SWITCH_UPDATE = "/users/me/jpswitch/update";
    public static String POST_JUST_PAY_ACCOUNT_DEVICE_SIGNATURE = "/justpay/account/device/signature";
    public static String POST_JUST_PAY_ACCOUNT_DEVICE_SIGNATURE_TO_RECEIVE_MONEY = "/justpay/account/device/signature/receive/money";
    public static String POST_JUST_PAY_CHALLENGE = "/justpay/challenge";
    public static String POST_JUST_PAY_CREATE_ACCOUNT = "/justpay/account/create";
    public static String POST_JUST_PAY_DELETE_ACCOUNT = "/justpay/user/account/delete";
    public static String POST_JUST_PAY_DELETE_ALL = "/justpay/account/delete/all";
    public static String POST_JUST_PAY_DEVICE_SIGNATURE = "/justpay/device/signature";
    public static String POST_JUST_PAY_USER_CREATE = "/justpay/user/create";
    public static String POST_JUST_PAY_USER_MANDATE = "/justpay/user/mandate";
    public static String POST_JUST_PAY_USER_MANDATE_FAILED = "/justpay/user/mandate/failed";
    public static String POST_JUST_PAY_VERIFY = "/justpay/account/verification";
    /**
     * Security level path ending in /v2.
     */
    public static String POST_LEVEL_DOWN_SECURITY_OPTION = "/users/me/security_option/phone/v2";
    /**
     * Same path as POST_ASSIGN_CAMPAIGN_USER_ADMIN above.
     */
    public static String POST_MAKE_CAMPAIGN_USER_ADMIN = "/charity/campaign/assign/admin";
    /**
     * POST_MOBILE_BILL_PAYMENT is /reload, while RELOADS_API near the top is /purchase.
     */
    public static String POST_MOBILE_BILL_PAYMENT = "/reload";
    /**
     * Reminder path for received money.
     */
    public static String POST_MONEY_RECEIVED_REMINDER = "/receivemoney/notify";
    /**
     * Ends with a slash, so a notification id follows directly.
     */
    public static String POST_NOTIFICATION_MARK_AS_READ = "/user/notification/update/";
    /**
     * Invite path.
     */
    public static String POST_NOTIFY_TO_ENROLL_IN_P2P = "/user/invite";
    /**
     * Singular deposit path, unlike MY_TOP_UPS_API's deposits list.
     */
    public static String POST_PAYMENT_NO = "/wallet/me/deposit";
    /**
     * Transaction rating path; the pending list is a separate route above.
     */
    public static String POST_PENDING_TRANSACTION_RATING = "/rate/transaction";
    /**
     * Points payment paths; single carries /v2.
     */
    public static String POST_PP_BULK_PAY = "/pp/pay/bulk/reload";
    public static String POST_PP_PAY = "/v2/pp/pay";
    /**
     * Receive money account creation path.
     */
    public static String POST_RECEIVE_MONEY_CREATE_ACCOUNT = "/justpay/account/create/receive/money";
    public static String POST_REFUNDED_MONEY_PAY = "/refundedmoney/pay";
    /**
     * Join request reject path.
     */
    public static String POST_REJECT_JOIN_REQUEST = "/charity/campaign/join/request/reject";
    /**
     * Card fee reminder path.
     */
    public static String POST_RELOAD_BY_CARD_FEE_REMINDER = "/users/reminder/cardadditionalfee";
    public static String POST_REMIND_NOW = "/users/me/friends/remind";
    /**
     * Saved transaction and favourite reload removal paths.
     */
    public static String POST_REMOVE_COMMON_SAVED_TRANSACTION = "/favourite/delete";
    public static String POST_REMOVE_FAVOURITE_RELOAD = "/users/me/number/remove";
    /**
     * Top-up request path.
     */
    public static String POST_REQUEST_INSURANCE_AGENT_TOPUP = "/users/wallet/topup/request";
    public static String POST_REQUEST_TO_JOIN_CAMPAIGN = "/charity/campaign/join/request";
    /**
     * OTP resend path.
     */
    public static String POST_RESEND_OTP = "/justpay/otp/resend";
    /**
     * Password reset path ending in /v2.
     */
    public static String POST_RESET_FORGOT_PASSWORD = "/users/me/forgot_password/v2";
    /**
     * Final registration and verification paths under one prefix.
     */
    public static final String POST_SAMPATH_ACCOUNT_SIGNATURE = "/sampath/justpay/account/digital/signature";
    public static final String POST_SAMPATH_JP_REGISTER = "/sampath/justpay/user/registration";
    public static final String POST_SAMPATH_JP_VERIFY = "/sampath/justpay/account/verification";
    /**
     * Save paths; they share text with the delete and fetch favourite paths above.
     */
    public static String POST_SAVE_FAVORITE_FOR_BILL = "/users/me/utility/favourite";
    public static String POST_SAVE_FAVORITE_FOR_MONEY_TRANSFER = "/users/me/fundtransfer/favourite";
    public static String POST_SAVE_GET_PAID_FAVOURITES = "/users/me/transfertoaccount/favourite";
    public static String POST_SAVE_SEND_MONEY_FAVORITES = "/users/me/sendmoney/favourite";
    /**
     * Receive money user search path.
     */
    public static String POST_SEARCH_RECEIVE_MONEY_USER = "/users/search/receive/money";
    /**
     * Send money validate and reminder paths.
     */
    public static String POST_SEND_MONEY_FAVORITES_VALIDATE = "/users/me/sendmoney/favourite/validate";
    public static String POST_SEND_MONEY_REMINDER = "/users/me/sendmoney/reminder";
    /**
     * Card settlement paths split by source, account or wallet.
     */
    public static String POST_SETTLE_CREDIT_CARD_BY_ACCOUNT = "/credit/card/settlement/account";
    public static String POST_SETTLE_CREDIT_CARD_BY_WALLET = "/credit/card/settlement/wallet";
    /**
     * Security details path ending in /v2.
     */
    public static String POST_SET_PASSWORD_AND_EMAIL = "/users/me/security_details/v2";
    /**
     * Sign-out path.
     */
    public static String POST_SIGNOUT = "/users/me/logout";
    public static String POST_VALIDATE_GET_PAID_FAVOURITES = "/users/me/transfertoaccount/favourite/validate";
    /**
     * Account verification and challenge verify paths.
     */
    public static String POST_VERIFY_BANK_ACCOUNT = "/justpay/accountnumber/verification";
    public static String POST_VERIFY_CHALLENGE_API = "/cc/verify";
    /**
     * Shop and product types -2004 and -2005, between donation -2003 and marketplace -2006.
     */
    public static final String PRODUCT_TYPE_ADD_NEW_PRODUCT = "-2005";
    public static final String PRODUCT_TYPE_ADD_NEW_SHOP = "-2004";
    /**
     * PRODUCT_TYPE_CEB, LECO and WATER repeat the numbers 7, 6 and 5 of the integer ids, while
     * ECHANNELLING "129" and IN_APP_LOAN "118" differ from PRODUCT_ID_ECHANNELLING 54.
     */
    public static final String PRODUCT_TYPE_CEB = "7";
    public static final String PRODUCT_TYPE_ECHANNELLING = "129";
    public static final String PRODUCT_TYPE_IN_APP_LOAN = "118";
    public static final String PRODUCT_TYPE_LECO = "6";
    /**
     * "-9" as text, the same number as LOAN_PROCESSING_FEE_PRODUCT_ID; Integer.parseInt("-9")
     * gives -9, which equals it.
     */
    public static final String PRODUCT_TYPE_LOAN_PROCESSING_FEES = "-9";
    public static final String PRODUCT_TYPE_WATER = "5";
    /**
     * Image upload and session paths; the two session paths carry /v3 at the front.
     */
    public static String PUT_ACCOUNT_SELFIE_IMAGE_DATA = "/justpay/account/verification/image";
    public static String PUT_CREATE_AND_UPDATE_SESSION = "/v3/mpg/cargills/add-card/session";
    public static String PUT_CREATE_AND_UPDATE_SESSION_FMT = "/v3/mpg/cargills/smh/session";
    /**
     * Installment payment paths split by source.
     */
    public static String PUT_INAPP_LOAN_PAYMENT_CARD = "/users/loan/inapp/installment/pay/card";
    public static String PUT_INAPP_LOAN_PAYMENT_JP = "/users/loan/inapp/installment/pay/justpay";
    /**
     * Generic image upload path.
     */
    public static String PUT_LOAN_IMAGE_UPLOAD = "/image/upload";
    public static String PUT_LOAN_PAYMENT_CARD = "/users/loan/installment/pay/card";
    public static String PUT_LOAN_PAYMENT_SLIP_UPLOAD = "/users/loan/installment/pay";
    /**
     * Points purchase and top-up paths.
     */
    public static String PUT_MPG_PP_PURCHASE = "/mpg/pp/purchase";
    public static String PUT_PB_TOPUP_USER = "/justpay/transaction/pb-topup";
    /**
     * Rider settlement path.
     */
    public static String PUT_RIDER_SETTLEMENT_BY_ACCOUNT = "/rider/settlement";
    /**
     * Video upload path.
     */
    public static String PUT_UPLOAD_VIDEO = "/video/upload";
    /**
     * Unicode escapes converted by the compiler before run time.
     */
    public static String QUESTION_LK = "\u0dc0\u0dd9\u0dad \u0dba\u0dc0\u0db1\u0dca\u0db1.";
    public static String QUESTION_TA = "\u0dc0\u0dd9\u0dad \u0dba\u0dc0\u0db1\u0dca\u0db1.";
    /**
     * Lower-case reply code.
     */
    public static String RETURNING_USER = "returning_user";
    /**
     * Final upper-case key.
     */
    public static final String REWARD_CLAIMED_AT = "REWARD_CLAIMED_AT";
    /**
     * The field says RMQ_BUSY but the reply text is too_busy.
     */
    public static final String RMQ_BUSY = "too_busy";
    /**
     * Saved numbers path.
     */
    public static String SAVE_PREPAID_NUMBERS = "/users/me/number/save";
    /**
     * Settings path with /v2 at the front.
     */
    public static String SETTINGS_API = "/v2/app/settings";
    /**
     * Final lower-case key.
     */
    public static final String SHOW_BUY_POINTS_CARDS_LIST = "show_buy_points_cards_list";
    /**
     * Upper-case key.
     */
    public static String SMS_SENT_FROM_NUMBER = "SMS_SENT_FROM_NUMBER";
    /**
     * HTTP status lines for 503 and 502 as full text, so a match needs the code and the reason
     * phrase exactly as written.
     */
    public static String TEMPORARILY_UNAVAILABLE = "503 Service Temporarily Unavailable";
    public static String TEMPORARILY_UNAVAILABLE_502 = "502 Bad Gateway";
    /**
     * Leading and trailing spaces let it sit between two values without extra joins.
     */
    public static String TO = " to ";
    /**
     * Unicode escapes with a leading and trailing space, for joining like TO.
     */
    public static String TO_LK = " \u0d9a\u0dca, \u0daf\u0dd4\u0dbb\u0d9a\u0dad\u0db1 \u0d85\u0d82\u0d9a\u0dba ";
    public static String TO_TA = " \u0d9a\u0dca, \u0daf\u0dd4\u0dbb\u0d9a\u0dad\u0db1 \u0d85\u0d82\u0d9a\u0dba ";
    /**
     * Full English message text.
     */
    public static String TRANSACTION_FAILD_PLEASE_TRY_AGAIN = "Transaction Failed. Please Try Again Later";
    /**
     * Numbers transfer path.
     */
    public static String UPDATE_SAVED_NUMBERS = "/users/me/numbers/transfer";
    /**
     * Upper-case key.
     */
    public static String UPDATE_UI_WITH_NOTIFICATION = "UPDATE_UI_WITH_NOTIFICATION";
    /**
     * Final keys for authentication state, share link and stored arrays.
     */
    public static final String USER_AUTHENTICATED = "USER_AUTHENTICATED";
    public static final String USER_SHARE_LINK = "user_share_link";
    public static final String UTIL_FEE_ARRAY = "UTIL_FEE_ARRAY";
    public static final String UTIL_TYPES_ARRAY = "UTIL_TYPES_ARRAY";
    public static final String VOUCHER_FEES_ARRAY = "VOUCHER_FEES_ARRAY";

    /**
     * Lower-case keys equal to their values, mostly localized texts in _en, _si and _ta triples;
     * others hold limits, fees, feature switches or reply codes.
     */
    public static final String add_account_nic_upload_success_text_en = "add_account_nic_upload_success_text_en";
    public static final String add_account_nic_upload_success_text_si = "add_account_nic_upload_success_text_si";
    public static final String add_account_nic_upload_success_text_ta = "add_account_nic_upload_success_text_ta";
    public static final String add_account_random_amount_hint = "add_account_random_amount_hint";
    public static final String add_bank_account_upload_nic_success_description_en = "add_bank_account_upload_nic_success_description_en";
    public static final String add_bank_account_upload_nic_success_description_si = "add_bank_account_upload_nic_success_description_si";
    public static final String add_bank_account_upload_nic_success_description_ta = "add_bank_account_upload_nic_success_description_ta";
    public static final String add_bank_account_upload_nic_text_en = "add_bank_account_upload_nic_text_en";
    public static final String add_bank_account_upload_nic_text_si = "add_bank_account_upload_nic_text_si";
    public static final String add_bank_account_upload_nic_text_ta = "add_bank_account_upload_nic_text_ta";
    /**
     * Feature switch keys.
     */
    public static final String bank_to_bank_transfer_enabled = "bank_to_bank_transfer_enabled";
    public static final String campaign_user_invite_en = "campaign_user_invite_en";
    public static final String campaign_user_invite_si = "campaign_user_invite_si";
    public static final String campaign_user_invite_subject_en = "campaign_user_invite_subject_en";
    public static final String campaign_user_invite_subject_si = "campaign_user_invite_subject_si";
    public static final String campaign_user_invite_subject_ta = "campaign_user_invite_subject_ta";
    public static final String campaign_user_invite_ta = "campaign_user_invite_ta";
    public static final String campaigns_enabled = "campaigns_enabled";
    /**
     * Field and value both spell Addtional.
     */
    public static final String cardPaymentAddtionalCostReminder = "cardPaymentAddtionalCostReminder";
    public static final String charities_enabled = "charities_enabled";
    /**
     * Campaign registration fee keys, foreign and local.
     */
    public static final String charity_campaign_reg_foreign_fee = "charity_campaign_reg_foreign_fee";
    public static final String charity_campaign_reg_local_fee = "charity_campaign_reg_local_fee";
    public static final String charity_user_invite_subject_en = "charity_user_invite_subject_en";
    public static final String charity_user_invite_subject_si = "charity_user_invite_subject_si";
    public static final String charity_user_invite_subject_ta = "charity_user_invite_subject_ta";
    public static final String dashboard_welcome_message_en = "dashboard_welcome_message_en";
    public static final String dashboard_welcome_message_si = "dashboard_welcome_message_si";
    public static final String dashboard_welcome_message_ta = "dashboard_welcome_message_ta";
    public static final String dashboard_welcome_title_en = "dashboard_welcome_title_en";
    public static final String dashboard_welcome_title_si = "dashboard_welcome_title_si";
    public static final String dashboard_welcome_title_ta = "dashboard_welcome_title_ta";
    public static final String donation_user_invite_en = "donation_user_invite_en";
    public static final String donation_user_invite_si = "donation_user_invite_si";
    public static final String donation_user_invite_ta = "donation_user_invite_ta";
    /**
     * Limit key.
     */
    public static final String ewa_min_amount = "ewa_min_amount";
    /**
     * expired_otp and invalid_otp further down are reply codes matched by exact text.
     */
    public static final String expired_otp = "expired_otp";
    /**
     * Limit key.
     */
    public static final String ezcash_max_amount = "ezcash_max_amount";
    public static final String fees_menu_description_en = "fees_menu_description_en";
    public static final String fees_menu_description_si = "fees_menu_description_si";
    public static final String fees_menu_description_ta = "fees_menu_description_ta";
    /**
     * Country code list key.
     */
    public static final String fmt_country_codes = "fmt_country_codes";
    /**
     * Two keys for a status check, one for a delay and one for a number of times.
     */
    public static final String frontend_ezcash_status_check_delay = "frontend_ezcash_status_check_delay";
    public static final String frontend_ezcash_status_check_times = "frontend_ezcash_status_check_times";
    public static final String get_paid_dashboard_message_en = "get_paid_dashboard_message_en";
    public static final String get_paid_dashboard_message_si = "get_paid_dashboard_message_si";
    public static final String get_paid_dashboard_message_ta = "get_paid_dashboard_message_ta";
    public static final String how_to_invite_en = "how_to_invite_en";
    public static final String how_to_invite_si = "how_to_invite_si";
    public static final String how_to_invite_ta = "how_to_invite_ta";
    public static final String invalid_otp = "invalid_otp";
    public static final String invite_and_earn_desc_en = "invite_and_earn_desc_en";
    public static final String invite_and_earn_desc_si = "invite_and_earn_desc_si";
    public static final String invite_and_earn_desc_ta = "invite_and_earn_desc_ta";
    public static final String invite_and_earn_title_en = "invite_and_earn_title_en";
    public static final String invite_and_earn_title_si = "invite_and_earn_title_si";
    public static final String invite_and_earn_title_ta = "invite_and_earn_title_ta";
    public static final String jp_account_delete_message_en = "jp_account_delete_message_en";
    public static final String jp_account_delete_message_si = "jp_account_delete_message_si";
    public static final String jp_account_delete_message_ta = "jp_account_delete_message_ta";
    public static final String jp_switch_popup_text_en = "jp_switch_popup_text_en";
    public static final String jp_switch_popup_text_si = "jp_switch_popup_text_si";
    public static final String jp_switch_popup_text_ta = "jp_switch_popup_text_ta";
    /**
     * Same text as LIMIT_EXCEEDED at the top, so both fields match one reply.
     */
    public static final String limit_exceeded = "limit_exceeded";
    public static final String loyalty_points_explanation_en = "loyalty_points_explanation_en";
    public static final String loyalty_points_explanation_si = "loyalty_points_explanation_si";
    public static final String loyalty_points_explanation_ta = "loyalty_points_explanation_ta";
    public static final String money_transfer_common_terms_en = "money_transfer_common_terms_en";
    public static final String money_transfer_common_terms_si = "money_transfer_common_terms_si";
    public static final String money_transfer_common_terms_ta = "money_transfer_common_terms_ta";
    /**
     * Limit key.
     */
    public static final String mt_user_max_amount = "mt_user_max_amount";
    public static final String p2p_user_not_registered_alert_text_en = "p2p_user_not_registered_alert_text_en";
    public static final String p2p_user_not_registered_alert_text_si = "p2p_user_not_registered_alert_text_si";
    public static final String p2p_user_not_registered_alert_text_ta = "p2p_user_not_registered_alert_text_ta";
    public static final String p2p_user_not_registered_in_pm_alert_text_en = "p2p_user_not_registered_in_pm_alert_text_en";
    public static final String p2p_user_not_registered_in_pm_alert_text_si = "p2p_user_not_registered_in_pm_alert_text_si";
    public static final String p2p_user_not_registered_in_pm_alert_text_ta = "p2p_user_not_registered_in_pm_alert_text_ta";
    public static final String pay_link_main_description_en = "pay_link_main_description_en";
    public static final String pay_link_main_description_si = "pay_link_main_description_si";
    public static final String pay_link_main_description_ta = "pay_link_main_description_ta";
    /**
     * Fee keys per network and per payment route: card_fee and jp_fee keys for four networks, plus
     * two fee keys without a network.
     */
    public static final String prepaid_package_payment_card_fee_airtel = "prepaid_package_payment_card_fee_airtel";
    public static final String prepaid_package_payment_card_fee_dialog = "prepaid_package_payment_card_fee_dialog";
    public static final String prepaid_package_payment_card_fee_hutch = "prepaid_package_payment_card_fee_hutch";
    public static final String prepaid_package_payment_card_fee_mobitel = "prepaid_package_payment_card_fee_mobitel";
    public static final String prepaid_package_payment_fee_boc = "prepaid_package_payment_fee_boc";
    public static final String prepaid_package_payment_fee_cargills = "prepaid_package_payment_fee_cargills";
    public static final String prepaid_package_payment_jp_fee_airtel = "prepaid_package_payment_jp_fee_airtel";
    public static final String prepaid_package_payment_jp_fee_dialog = "prepaid_package_payment_jp_fee_dialog";
    public static final String prepaid_package_payment_jp_fee_hutch = "prepaid_package_payment_jp_fee_hutch";
    public static final String prepaid_package_payment_jp_fee_mobitel = "prepaid_package_payment_jp_fee_mobitel";
    public static final String reload_card_fee_description_en = "reload_card_fee_description_en";
    public static final String reload_card_fee_description_si = "reload_card_fee_description_si";
    public static final String reload_card_fee_description_ta = "reload_card_fee_description_ta";
    public static final String reload_card_fee_reminder_popup_text_en = "reload_card_fee_reminder_popup_text_en";
    public static final String reload_card_fee_reminder_popup_text_si = "reload_card_fee_reminder_popup_text_si";
    public static final String reload_card_fee_reminder_popup_text_ta = "reload_card_fee_reminder_popup_text_ta";
    public static final String reload_jp_fee_description_en = "reload_jp_fee_description_en";
    public static final String reload_jp_fee_description_si = "reload_jp_fee_description_si";
    public static final String reload_jp_fee_description_ta = "reload_jp_fee_description_ta";
    public static final String reload_jp_fee_reminder_popup_text_en = "reload_jp_fee_reminder_popup_text_en";
    public static final String reload_jp_fee_reminder_popup_text_si = "reload_jp_fee_reminder_popup_text_si";
    public static final String reload_jp_fee_reminder_popup_text_ta = "reload_jp_fee_reminder_popup_text_ta";
    public static final String reload_voucher_purchase_terms_en = "reload_voucher_purchase_terms_en";
    public static final String reload_voucher_purchase_terms_si = "reload_voucher_purchase_terms_si";
    public static final String reload_voucher_purchase_terms_ta = "reload_voucher_purchase_terms_ta";
    /**
     * Settlement fee key, given in points.
     */
    public static final String settlement_transfer_to_account_fee_in_points = "settlement_transfer_to_account_fee_in_points";
    /**
     * Switch key for a dashboard icon.
     */
    public static final String show_dashboard_gift_icon = "show_dashboard_gift_icon";
    public static final String usd_paylink_share_text_en_new = "usd_paylink_share_text_en_new";
    public static final String usd_paylink_share_text_si_new = "usd_paylink_share_text_si_new";
    public static final String usd_paylink_share_text_ta_new = "usd_paylink_share_text_ta_new";
    /**
     * Minimum amount key for bills.
     */
    public static final String voucher_min_amount_for_bills = "voucher_min_amount_for_bills";

    /**
     * Boxed Integer values: == between two Integer objects compares identity, and Java by default
     * caches only -128 to 127, so MAX_AMOUNT (20000) can fail an == test against an equal Integer
     * while MAX_ITEM_COUNT (5) is cached; equals or intValue compares by number. MAX_AMOUNT is not
     * final, so it can change at run time.
     */
    public static Integer MAX_AMOUNT = 20000;
    public static final Integer MAX_ITEM_COUNT = 5;
    /**
     * Lower-case key.
     */
    public static String CARD_NUMBER = "card_number";

    /**
     * Further integer product ids: 19 to 23 here, then 17 and 51 to 60 below, not in declaration
     * order.
     */
    public static int PRODUCT_ID_DISHTV = 19;
    public static int PRODUCT_ID_DIALOG_4G = 20;
    public static int PRODUCT_ID_DIALOG_BROADBAND = 21;
    public static int PRODUCT_ID_DIALOG_CDMA = 22;
    public static int PRODUCT_ID_CREDIT_CARD = 23;
    /**
     * LOAN_TYPE_BANK and LOAN_TYPE_IN_APP both hold 1, so a loan type of 1 matches both names.
     */
    public static int LOAN_TYPE_BANK = 1;
    public static int LOAN_TYPE_IN_APP = 1;
    /**
     * Money transfer id 17 sits between the two runs of ids.
     */
    public static int PRODUCT_ID_MONEY_TRANSFER = 17;
    public static int PRODUCT_ID_QR_PAY = 51;
    public static int PRODUCT_ID_INSURANCE_PA = 52;
    public static int PRODUCT_ID_INSURANCE_MOTOR = 53;
    public static int PRODUCT_ID_ECHANNELLING = 54;
    public static int PRODUCT_ID_DONATION = 55;
    /**
     * PRODUCT_ID_SEND_MONEY 60 matches PRODUCT_TYPE_SEND_MONEY "60"; it is declared before
     * PRODUCT_ID_MARKETPLACE 56.
     */
    public static int PRODUCT_ID_SEND_MONEY = 60;
    public static int PRODUCT_ID_MARKETPLACE = 56;
    /**
     * Bill types 2 to 15 in one run, with APARTMENT 9 and TOP_UP 10 filling the places between the
     * product id numbers 8 and 11.
     */
    public static int BILL_TYPE_MOBILE = 2;
    public static int BILL_TYPE_PREPAID = 3;
    public static int BILL_TYPE_POSTPAID = 4;
    public static int BILL_TYPE_WATER = 5;
    public static int BILL_TYPE_LECO = 6;
    public static int BILL_TYPE_CEB = 7;
    public static int BILL_TYPE_DTV = 8;
    public static int BILL_TYPE_APARTMENT = 9;
    public static int BILL_TYPE_TOP_UP = 10;
    public static int BILL_TYPE_SLT = 11;
    public static int BILL_TYPE_CDMA = 12;
    public static int BILL_TYPE_LANKA_BELL = 13;
    public static int BILL_TYPE_LOAN = 14;
    public static int BILL_TYPE_MONEY_TRANSFER = 15;
    /**
     * Request codes; PICK_CONTACT_REQUEST_CODE and SELECT_CONTACT_REQUEST_CODE both hold 165, so a
     * result carrying 165 matches either name.
     */
    public static int SCAN_QR_REQUEST_CODE = 164;
    public static int PICK_CONTACT_REQUEST_CODE = 165;
    public static int SELECT_CONTACT_REQUEST_CODE = 165;
    /**
     * Add card, add account, payment, challenge and verify codes 177, 178 and 181 to 183.
     */
    public static int ADD_CARD_REQUEST_CODE = 177;
    public static int ADD_ACCOUNT_REQUEST_CODE = 178;
    public static int PAYMENT_REQUEST_CODE = 181;
    public static int CHALLENGE_REQUEST_CODE = 182;
    public static int VERIFY_REQUEST_CODE = 183;
    /**
     * 3DS request code 153.
     */
    public static int THREE_DS_REQUEST_CODE = 153;
    /**
     * -9 as an int, the number held as text by PRODUCT_TYPE_LOAN_PROCESSING_FEES.
     */
    public static int LOAN_PROCESSING_FEE_PRODUCT_ID = -9;
    /**
     * Loan statuses 1 to 3.
     */
    public static int LOAN_STATUS_PENDING = 1;
    public static int LOAN_STATUS_APPROVED = 2;
    public static int LOAN_STATUS_REJECTED = 3;
    /**
     * Security options 1 PIN, 2 password, 3 biometric; SECURITY_OPTION_DEFAULT is also 3, so the
     * default and the biometric option are the same value.
     */
    public static int SECURITY_OPTION_PIN = 1;
    public static int SECURITY_OPTION_PASSWORD = 2;
    public static int SECURITY_OPTION_BIOMETRIC = 3;
    public static int SECURITY_OPTION_DEFAULT = 3;

    /**
     * Upper-case key.
     */
    public static String RESTRICT_COUNT = "RESTRICT_COUNT";
    /**
     * Guideline message keys in the three-language pattern.
     */
    public static String CBSL_GUIDELINE_MESSAGE_EN = "cbsl_guideline_message_en";
    public static String CBSL_GUIDELINE_MESSAGE_SI = "cbsl_guideline_message_si";
    public static String CBSL_GUIDELINE_MESSAGE_TA = "cbsl_guideline_message_ta";
    /**
     * Animation keys.
     */
    public static String SPLASH_ANIMATION = "splash_animation";
    public static String PAY_SUCCESS_ANIMATION = "pay_success_animation";
    /**
     * Lower-case reply code and an upper-case key.
     */
    public static String CARD_USER_LIMIT_EXCEEDED = "card_user_limit_exceeded";
    public static String IS_FIRST_TIME_LOGIN = "IS_FIRST_TIME_LOGIN";
    /**
     * Minimum amount keys.
     */
    public static String CONSUMER_RELOAD_MINIMUM_AMOUNT_BOC = "consumer_reload_min_amount_boc";
    public static String BULK_RELOAD_MIN_AMOUNT = "bulk_reload_min_amount";
    /**
     * The English field has no suffix while its value ends in _en.
     */
    public static String FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT = "forgot_password_contact_support_text_en";
    public static String FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT_SI = "forgot_password_contact_support_text_si";
    public static String FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT_TA = "forgot_password_contact_support_text_ta";
    /**
     * Request code 119.
     */
    public static int ECHANNELLING_REQUEST_CODE = 119;

    /**
     * Login steps numbered 1 to 11; LOGIN_STEP_RESET_PASSWORD and LOGIN_STEP_NEW_DEVICE both hold
     * 10, so a step of 10 matches both, and 6 to 8 are declared last.
     */
    public static int LOGIN_STEP_MOBILE = 1;
    public static int LOGIN_STEP_OTP = 2;
    public static int LOGIN_STEP_PASSWORD = 3;
    public static int LOGIN_STEP_EMAIL = 4;
    public static int LOGIN_STEP_PIN = 5;
    public static int LOGIN_STEP_FORGOT_PASSWORD = 9;
    public static int LOGIN_STEP_RESET_PASSWORD = 10;
    public static int LOGIN_STEP_NEW_DEVICE = 10;
    public static int LOGIN_STEP_COMPLETE = 11;
    public static int LOGIN_STEP_SECURITY_OPTION = 6;
    public static int LOGIN_STEP_BIOMETRIC = 7;
    public static int LOGIN_STEP_TIMEOUT = 8;
    /**
     * Terms and scope keys in the three-language pattern.
     */
    public static String INSURANCE_PA_TERMS_EN = "insurance_pa_terms_en";
    public static String INSURANCE_PA_TERMS_SI = "insurance_pa_terms_si";
    public static String INSURANCE_PA_TERMS_TA = "insurance_pa_terms_ta";
    public static String INSURANCE_PA_SCOPE_EN = "insurance_pa_scope_en";
    public static String INSURANCE_PA_SCOPE_SI = "insurance_pa_scope_si";
    public static String INSURANCE_PA_SCOPE_TA = "insurance_pa_scope_ta";

    /**
     * Menu numbers: 0 to 7, 9 to 13, 17 and 52 to 57, with MENU_ITEM_INVITE 58 declared earlier;
     * 8, 14 to 16 and 18 to 51 have no name, so these serve as ids, not list positions.
     */
    public static int MENU_ITEM_RELOAD = 0;
    public static int MENU_ITEM_BILLS = 1;
    public static int MENU_ITEM_MONEY_TRANSFER = 2;
    public static int MENU_ITEM_LOANS = 3;
    public static int MENU_ITEM_INSURANCE = 4;
    public static int MENU_ITEM_ECHANNELLING = 5;
    public static int MENU_ITEM_QR = 6;
    public static int MENU_ITEM_GET_PAID = 7;
    public static int MENU_ITEM_DONATIONS = 9;
    public static int MENU_ITEM_MARKETPLACE = 10;
    public static int MENU_ITEM_CLASSIFIEDS = 11;
    public static int MENU_ITEM_EWA = 12;
    public static int MENU_ITEM_PHARMACY = 52;
    public static int MENU_ITEM_BUY_POINTS = 13;
    public static int MENU_ITEM_VOUCHERS = 17;
    public static int MENU_ITEM_FOREIGN_TRANSFER = 53;
    public static int MENU_ITEM_PAY_LINK = 54;
    public static int MENU_ITEM_CREDIT_CARD = 55;
    public static int MENU_ITEM_RIDER_SETTLEMENT = 56;
    public static int MENU_ITEM_SEND_MONEY = 57;

    /**
     * 0 is the any choice; 5, 10, 15 and 20 match the numbers in their names, so a check for no
     * limit tests for 0.
     */
    public static int PHARMACY_DISTANCE_ANY = 0;
    public static int PHARMACY_DISTANCE_FIVE_KM = 5;
    public static int PHARMACY_DISTANCE_TEN_KM = 10;
    public static int PHARMACY_DISTANCE_FIFTEEN_KM = 15;
    public static int PHARMACY_DISTANCE_TWENTY_KM = 20;

    /**
     * Upper-case key.
     */
    public static String TOKEN_PREVIOUSLY_REFRESHED = "TOKEN_PREVIOUSLY_REFRESHED";

    /**
     * Position of the notifications row in the navigation drawer: header 0, then items 1, 2, 4, 5, 7, notifications.
     */
    public static int DRAWER_NOTIFICATION_POSITION = 6;
    /**
     * Request code for the device credential (PIN, pattern or password) confirmation screen.
     */
    public static int DEVICE_CREDENTIAL_REQUEST_CODE = 4123;
    /**
     * Request codes and result codes between screens.
     */
    public static int PAY_REQUEST_CODE = 650;
    /**
     * Request codes 19, 65 and 8102 to 8104; the last three are consecutive.
     */
    public static int REQUEST_CODE_SETTINGS = 19;
    public static int REQUEST_CODE_PAYMENT_RESULT_ACTIVITY = 65;
    public static int REQUEST_CODE = 8102;
    public static int REQUEST_CODE_LOYALTY = 8103;
    public static int CARD_SELECTION_REQUEST_CODE = 8104;
    /**
     * Result codes 2 and 3.
     */
    public static int RESULT_RETRY = 2;
    public static int RESULT_SETTINGS = 3;
    /**
     * 3DS session types: the "type" extra of the 3DS screen and the type query parameter of the session jobs.
     */
    public static int THREE_DS_TYPE_NORMAL = 1;
    /**
     * Types 1 to 4 in a row, passed as ints, so the receiver compares numbers.
     */
    public static int THREE_DS_TYPE_SMH = 2;
    public static int THREE_DS_TYPE_SMH_UTILITY_BILL = 3;
    public static int THREE_DS_TYPE_AMEX_CARD_LOCAL = 4;
    /**
     * Card gateway type sent with the MPG session, 3DS and card session update jobs.
     */
    public static int PAYMENT_GATEWAY_TYPE = 2;
    /**
     * Card type and card status values of a saved card.
     */
    public static int DEBIT_CARD_TYPE = 1;
    /**
     * DEBIT_CARD_TYPE and LOAN_CARD_STATUS are both 1 but belong to different fields of a card.
     */
    public static int LOAN_CARD_STATUS = 1;
    /**
     * Transaction (payment) types; 1 reload and 2 bills as in the history filter.
     */
    public static int RELOAD_CODE = 1;
    /**
     * DEFAULT_TRANSACTION_TYPE 2 and DIALOG_TRANSACTION_TYPE 70 come before the 201 to 239 run.
     */
    public static int DEFAULT_TRANSACTION_TYPE = 2;
    public static int DIALOG_TRANSACTION_TYPE = 70;
    /**
     * Types 201 to 239 rise in steps of one with no repeat, so value - 201 maps the run onto 0 to
     * 38; TRANSACTION_TYPE_WATER 202 gives 1.
     */
    public static int TRANSACTION_TYPE_ELECTRICITY = 201;
    public static int TRANSACTION_TYPE_WATER = 202;
    public static int TRANSACTION_TYPE_TELE = 203;
    public static int TRANSACTION_TYPE_DIALOG_BROADBAND = 204;
    public static int TRANSACTION_TYPE_POST = 205;
    public static int TRANSACTION_TYPE_POST_2 = 206;
    public static int TRANSACTION_TYPE_DIALOG_TV = 207;
    public static int TRANSACTION_TYPE_DISH_TV = 208;
    /**
     * MOBILE_PREPAID, REFERRAL_SIGNUP_BONUS, DONATION and the PAYMASTER_, TOPUP_ and BILL_ names
     * lack the TRANSACTION_TYPE_ prefix but belong to the same 201 to 239 run.
     */
    public static int MOBILE_PREPAID = 209;
    public static int TRANSACTION_TYPE_HELP_FRIEND = 210;
    public static int TRANSACTION_TYPE_PROMOTION = 211;
    public static int TRANSACTION_TYPE_OFFER = 212;
    public static int TRANSACTION_TYPE_DAILY_REWARD = 213;
    /**
     * Three daily reward types, 213 to 215.
     */
    public static int TRANSACTION_TYPE_DAILY_REWARD_2 = 214;
    public static int TRANSACTION_TYPE_DAILY_REWARD_3 = 215;
    public static int TRANSACTION_TYPE_COMMISSION_WITHDRAWAL = 216;
    public static int TRANSACTION_TYPE_INVITE_FRIEND = 217;
    public static int REFERRAL_SIGNUP_BONUS = 218;
    public static int TRANSACTION_TYPE_CAMPAIGN = 219;
    public static int DONATION = 220;
    /**
     * Wallet transfer types 221 to 225, one per destination.
     */
    public static int TRANSACTION_TYPE_WALLET_TO_WALLET = 221;
    public static int TRANSACTION_TYPE_WALLET_TO_BANK = 222;
    public static int TRANSACTION_TYPE_WALLET_TO_SAS_BANK = 223;
    public static int TRANSACTION_TYPE_WALLET_TO_OWN_FBT = 224;
    public static int TRANSACTION_TYPE_WALLET_TO_FOREIGN_BANK = 225;
    /**
     * Transfer types 226 to 228.
     */
    public static int PAYMASTER_TRANSFER = 226;
    public static int PAYMASTER_TRANSFER_SENT = 227;
    public static int PAYMASTER_TRANSFER_RECEIVED = 228;
    /**
     * Types 229 to 233.
     */
    public static int FOREIGN_CASH_TRANSFER = 229;
    public static int SMSL_RECEIVED = 230;
    public static int SMH_PAYMENT = 231;
    public static int TRANSACTION_SAMURDHI_BALANCE_TO_WALLET = 232;
    public static int SERVICE_PAYMENT = 233;
    /**
     * Top-up types 234 to 238, then BILL_FRANCHISE 239 at the end of the run.
     */
    public static int TOPUP_KNOWN = 234;
    public static int TOPUP_MORE = 235;
    public static int TOPUP_LESS = 236;
    public static int TOPUP_FRANCHISE = 237;
    public static int TOPUP_NOTIFY_ME = 238;
    public static int BILL_FRANCHISE = 239;
    /**
     * Medicine availability statuses a pharmacist can reply with.
     */
    public static int STATUS_AVAILABLE = 1;
    /**
     * Statuses 1 to 5 in a row.
     */
    public static int STATUS_UNAVAILABLE = 2;
    public static int STATUS_PARTIALLY_AVAILABLE = 3;
    public static int STATUS_AVAILABLE_DIFFERENT_BRAND = 4;
    public static int STATUS_PLEASE_CALL = 5;
    /**
     * Daily reward day states (sort order) and reward types.
     */
    public static int DAY_CLAIMED = 1;
    /**
     * With DAY_CLAIMED above, an ascending sort by these numbers puts claimed days first, then
     * claimable, then pending; reward types reuse 1 to 3 as a separate set.
     */
    public static int DAY_CLAIMABLE = 2;
    public static int GIFT_DAY_PENDING = 3;
    public static int REWARD_TYPE_REGULAR = 1;
    public static int REWARD_TYPE_GIFT = 2;
    public static int REWARD_TYPE_SCRATCH_CARD = 3;
    /**
     * Push screenType values; 9 carries medSearchRequestId and 10 medSearchResponseId.
     */
    public static int SCREEN_NOTIFICATION_DETAILS = 1;
    /**
     * Screen types 1 to 19 in a row, one per destination.
     */
    public static int SCREEN_LOANS = 2;
    public static int SCREEN_LOANS_SECONDARY = 3;
    public static int SCREEN_HISTORY = 4;
    public static int SCREEN_PAY_LINK = 5;
    public static int SCREEN_INVITE_AND_EARN = 6;
    public static int SCREEN_HISTORY_SECONDARY = 7;
    public static int SCREEN_HISTORY_OTHER_TYPE = 8;
    public static int SCREEN_PHARMACIST_DETAILS = 9;
    public static int SCREEN_MEDICINE_SEARCH_RESULT = 10;
    public static int SCREEN_CAMPAIGN_JOIN_REQUESTS = 11;
    public static int SCREEN_CAMPAIGN_DETAILS = 12;
    public static int SCREEN_CLASSIFIEDS = 13;
    public static int SCREEN_FOREIGN_FUND_TRANSFER = 14;
    public static int SCREEN_FUND_TRANSFER = 15;
    public static int SCREEN_TOP_UP = 16;
    public static int SCREEN_BILL_PAYMENT = 17;
    public static int SCREEN_IN_APP_LOAN = 18;
    public static int SCREEN_PAYMENT_METHODS = 19;

}
