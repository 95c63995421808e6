/*
 * Gathers the string constants the app passes to its analytics code: a tracker key plus names for
 * pages, events, actions and labels. There are no methods and no state. Every field is a public
 * static final String initialised with a literal, so Java inlines the value into each class that
 * refers to it, and changing a value needs those classes recompiled as well. Values are grouped by
 * naming pattern: screen names mostly begin with android_app_, while event names and their _action
 * partners are plain snake_case.
 */
package config;

/**
 * Holds only static constants and no instance fields, so creating an instance would carry no data.
 */
public class AnalyticsConstants
{
    //Google Analytics Tracker Key
    public final static String ANALYTICS_ID = "UA-00000000-0";
    
	//Google Analytics Constants
	public final static String HOURLIE_REVIEWS = "android_app_hourlie_reviews";
	/**
	 * The home-screen names share the android_app_home_ prefix and differ only in the entry point
	 * at the end, which keeps them together when the strings are sorted.
	 */
	public final static String HOME_USER_PUSH_PAGE = "android_app_home_user_push";
	public final static String HOME_HOURLIE_PUSH_PAGE = "android_app_home_hourlie_push";
	public final static String HOME_USER_FILTER_PAGE = "android_app_home_user_filter";
	public final static String HOME_STREAM_FILTER_PAGE = "android_app_home_stream_filter";
	public final static String USER_PROFILE = "android_app_user_profile";
	public final static String USER_REVIEWS = "android_app_user_reviews";
	public final static String EMBEDDED_LOADED = "android_app_embedded_loaded";
	public final static String VIDEO_LOADED = "android_app_video_loaded";
    /**
     * These three values carry no android_app_ prefix, unlike the page names around them, and
     * follow the plain style of the event strings further down.
     */
    public final static String STAR_HOURLIE = "star_hourlie";
    public final static String SHARE_HOURLIE = "share_hourlie";
    public final static String PURCHASE_HOURLIE = "purchase_hourlie";
    public final static String SELECT_BUY_HOURLIE = "android_app_select_buy_hourlie";
    public final static String SHOW_BUY_HOURLIE = "android_app_show_buy_hourlie";
    public final static String TERMS_AND_CONDITIONS = "android_app_terms_and_conditions";
	public final static String NOTIFICATION_PAGE = "android_app_notification_page";
	/**
	 * Search and login each come as a LABEL/ACTION pair of plain strings. The action value ends in
	 * _action, while the label value names the event itself.
	 */
	public final static String SEARCH_LABEL = "search_filter";
	public final static String SEARCH_ACTION = "search_action";
	public final static String LOGIN_LABEL = "login_user";
	public final static String LOGIN_ACTION = "login_action";
	public final static String LOGIN_PAGE = "android_app_login_page";
    public final static String CONTACT_USER = "contact_user";
    public final static String CONTACT_ACTION = "contact_action";
    public final static String CONTACT_VIEW = "android_app_contact_view";
    /**
     * CREATE_USER and EDIT_USER are page-style android_app_ values, and the three constants after
     * them are the plain companion strings; EDIT_USER has an action constant but no label
     * constant.
     */
    public final static String CREATE_USER = "android_app_user_created";
    public final static String EDIT_USER = "android_app_user_edited";
    public final static String CREATE_USER_ACTION = "create_user_action";
    public final static String CREATE_USER_LABEL = "create_user";
    public final static String EDIT_USER_ACTION = "edit_user_action";
    public final static String POST_HOURLIE_LABEL = "post_hourlie_data";
    public final static String POST_HOURLIE = "android_app_post_hourlie";
    /**
     * The value is starred_action rather than star_hourlie_action, so searching by the hourlie
     * name will not find this string.
     */
    public final static String STAR_HOURLIE_ACTION = "starred_action";
    public final static String POST_HOURLIE_ACTION = "post_action";
    public final static String SHARE_HOURLIE_ACTION = "share_hourlie_action";
    /**
     * Holds the same string as PURCHASE_HOURLIE; they are still separate constants, so editing one
     * leaves the other unchanged.
     */
    public final static String PURCHASE_HOURLIE_ACTION = "purchase_hourlie";
    public final static String HOME_SELLER_PAGE = "android_app_home_seller";
    public final static String HOME_BUYER_PAGE = "android_app_home_buyer";
    
    /**
     * A second block of page names, again prefixed android_app_; HOME_PAGE's value ends in
     * home_hourlies rather than plain home.
     */
    public final static String STREAM_PAGE_HOURLIE = "android_app_stream_hourlie";
    public final static String HOME_PAGE = "android_app_home_hourlies";
    public final static String HOME_SEARCH_PAGE = "android_app_home_search";
    public final static String HOME_STREAM_PUSH_PAGE = "android_app_home_stream_push";

    public static final String HOME_RATE_PAGE = "android_app_home_rate_page";
    
    /**
     * Push-notification event names for receive, tap and unsubscribe; their _ACTION partners are
     * declared further down, after the job constants.
     */
    public static final String PUSH_RECEIVE = "push_receive";
    public static final String PUSH_TAP = "push_tap";
    public static final String PUSH_UNSUBSCRIBED = "push_unsubscribed";
    /**
     * The template action values also begin with android_app_, the only _ACTION constants here
     * with that prefix.
     */
    public static final String TEMPLATE_SELECTED_PAGE = "android_app_template_selected_page";
    public static final String TEMPLATE_OPENED_PAGE = "android_app_template_opended_page";
    public static final String TEMPLATE_SELECTED_ACTION = "android_app_template_selected_action";
    public static final String TEMPLATE_OPENED_ACTION = "android_app_template_opended_action";
    
	/**
	 * The job, proposal and invoice constants follow the same split: page names keep the
	 * android_app_ prefix, and event names are plain strings with matching _action values.
	 */
	public static final String JOB_PAGE = "android_app_job_product_page";
    public static final String STREAM_PAGE_PROPOSAL = "android_app_stream_proposal";
    public static final String STREAM_OPTIONS = "android_app_stream_options";
    public static final String POST_JOB = "android_app_post_job";
    public static final String POSTED_JOB = "android_app_job_posted";
    public static final String POST_JOB_LABEL = "post_job";
    public static final String POST_JOB_ACTION = "post_job_action";
    public static final String PUSH_RECEIVE_ACTION = "push_receive_action";
    public static final String PUSH_TAP_ACTION = "push_tap_action";
    public static final String PUSH_UNSUBSCRIBED_ACTION = "push_unsubscribed_action";
    public static final String USER_PORTFOLIO_PAGE = "android_app_user_portfolio_page";
    public static final String USER_IMAGE = "user_image";
    public static final String USER_IMAGE_ACTION = "user_image_action";
    public static final String CREATE_PROPOSAL_LABEL = "create_proposal";
    public static final String CREATE_PROPOSAL_ACTION = "create_proposal_action";
    public static final String CREATE_INVOICE_LABEL = "create_invoice";
    public static final String CREATE_INVOICE_ACTION = "create_invoice_action";
    public static final String HOME_JOB_FILTER_PAGE = "android_app_home_job_filter";
    public static final String HOME_JOB_PUSH_PAGE = "android_app_home_job_push";
    public static final String JOB_SEARCH_ACTION = "job_search_action";
    /**
     * This label value ends in _label, whereas the other label values here name the event without
     * a suffix.
     */
    public static final String JOB_SEARCH_LABEL = "job_search_label";
    public static final String STREAM_PAGE_INVOICE = "android_app_stream_invoice";
    /**
     * Both stream action values break the _action ending: they are stream_message and
     * stream_posted_feedback.
     */
    public static final String STREAM_MESSAGE_LABEL = "stream_message_send";
    public static final String STREAM_MESSAGE_ACTION = "stream_message";
    public static final String STREAM_FEEDBACK_LABEL = "stream_feedback_post";
    public static final String STREAM_FEEDBACK_ACTION = "stream_posted_feedback";
    public static final String USER_CHANGE = "user_change";
    public static final String CURRENCY_CHANGE_ACTION = "currency_change_action";
    public static final String PROPOSAL_ACCEPTED = "proposal_accepted";
    public static final String PROPOSAL_ACCEPTED_ACTION = "proposal_accepted_action";
    public static final String DEPOSIT_PAID = "deposit_paid";
    public static final String DEPOSIT_PAID_ACTION = "deposit_paid_action";
    public static final String INVOICE_CREATED = "invoice_created";
    public static final String INVOICE_CREATED_ACTION = "invoice_created_action";
    public static final String STAR_JOB_ACTION = "starred_job_action";
    public static final String STAR_JOB_LABEL = "starred_job";
    public static final String CREATE_INVOICE = "android_app_create_invoice";
    public static final String STREAM_PAGE = "android_app_stream";
    public static final String ATTACHMENT_PAGE = "android_app_attachment_page";
    public static final String CREATE_PROPOSAL_PAGE = "android_app_create_proposal_page";
    public static final String CURRENCY_CHANGE = "currency_change";
    public static final String INVOICE_PAID_ACTION = "invoice_paid_action";
    public static final String INVOICE_PAID = "invoice_paid";
    public static final String HOURLIE_PAGE = "android_app_hourlie_product_page";
    public static final String FREELANCER_DETAILS = "android_app_freelancer_details";
    public static final String JOB_SEARCH_RESULTS = "android_app_job_search_results";
    public static final String JOB_SEARCH_PAGE = "android_app_job_search_page";
    public static final String STARRED_HOURLIES = "android_app_starred_hourlies";
    public static final String POSTED_HOURLIES = "android_app_posted_hourlies";
    public static final String SHUFFLED_HOURLIES = "android_app_shuffle_hourlies";
    public static final String HOURLIE_PRODUCT_LIST = "android_app_hourlie_product_list_page";
    public static final String HOURLIE_PRODUCT_SEARCH = "android_app_hourlie_product_search_page";
    public static final String HOME_HOURLIE_FILTER_PAGE = "android_app_home_hourlie_filter";
    /**
     * Deposit creation, invoice release, job sharing and urgent jobs use the common pattern of a
     * plain name and the same name with _action appended.
     */
    public static final String DEPOSIT_CREATED = "deposit_created";
    public static final String DEPOSIT_CREATED_ACTION = "deposit_created_action";
    public static final String INVOICE_RELEASE_ACTION = "invoice_release_action";
    public static final String INVOICE_RELEASE = "invoice_release";
    public static final String STREAM_INBOX_PAGE = "android_app_inbox";
    public static final String SHARE_JOB_ACTION = "share_job_action";
    public static final String SHARE_JOB = "share_job";
    public static final String JOB_URGENT_ACTION = "job_urgent_action";
    public static final String JOB_URGENT = "job_urgent";
	/**
	 * These two values begin with android_ rather than android_app_, so any match on the
	 * android_app_ prefix leaves them out.
	 */
	public static final String HOURLIE_HOME_LIST_PAGE = "android_hourlie_home_list_page";
	public static final String HOURLIE_SEARCH_LIST_PAGE = "android_hourlie_search_list_page";
    /**
     * The values of HOURLIE_SEARCH_PAGE and HOURLIE_SEARCH_RESULTS drop the word hourlie
     * (android_app_search_page, android_app_search_results), while HOURLIE_PURCHASE_PAGE keeps it.
     */
    public static final String HOURLIE_SEARCH_PAGE = "android_app_search_page";
    public static final String HOURLIE_SEARCH_RESULTS = "android_app_search_results";
    public static final String HOURLIE_PURCHASE_PAGE = "android_app_hourlie_purchase_page";
   
}
