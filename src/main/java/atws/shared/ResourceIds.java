/*
 * Exposes resource ids from the package's own R class, atws.shared.R, as public static final int
 * fields grouped by resource kind, so that code can name them through this class. Each field
 * copies the id, not the resource's value. Resolving the value is up to the caller: getInteger,
 * getString, a layout inflater, a drawable or dimension lookup, or a theme lookup for the
 * attribute ids. Renaming or deleting a resource breaks the matching line here at compile time.
 * Inside each group the names follow ASCII order, with capitals before lower case.
 */
package atws.shared;

/**
 * Resource ids of the shared layer, taken from atws.shared.R under the names that the shared code
 * uses; the view tag keys and integers stand at the top level.
 */
public final class ResourceIds {
    /**
     * Holds an R.integer id; the number itself must be read with Resources.getInteger, so
     * comparing this field directly with a length compares against the id.
     */
    public static final int alert_name_max_char = R.integer.alert_name_max_char;
    /**
     * A view tag key. View.setTag(int, Object) accepts only keys that are resource ids and throws
     * IllegalArgumentException for other values, which is why these keys come from R.id.
     */
    public static final int blocking_listener_key = R.id.blocking_listener_key;
    public static final int book_trader_index_key = R.id.book_trader_index_key;
    /**
     * The column width percentages come in pairs, a base id followed by a _landscape id, for
     * change percent, change price, realized and unrealized PnL and volume. Code that picks a
     * width by orientation reads one id or the other.
     */
    public static final int change_percent_column_width_percent = R.integer.change_percent_column_width_percent;
    public static final int change_percent_column_width_percent_landscape = R.integer.change_percent_column_width_percent_landscape;
    public static final int change_price_column_width_percent = R.integer.change_price_column_width_percent;
    public static final int change_price_column_width_percent_landscape = R.integer.change_price_column_width_percent_landscape;
    /**
     * Another R.integer id; like every integer here, its value lives in the resources, and editing
     * the XML changes it without touching this file.
     */
    public static final int fyiManager_maxRecordsCount_moreRequest = R.integer.fyiManager_maxRecordsCount_moreRequest;
    /**
     * Integer ids for minimum input lengths, one per ibkey field: activation code, challenge,
     * password, PIN, two-factor and user name.
     */
    public static final int ibkey_activationCode_minLength = R.integer.ibkey_activationCode_minLength;
    public static final int ibkey_challenge_minLength = R.integer.ibkey_challenge_minLength;
    public static final int ibkey_password_minLength = R.integer.ibkey_password_minLength;
    public static final int ibkey_pin_minLength = R.integer.ibkey_pin_minLength;
    public static final int ibkey_twoFactor_minLength = R.integer.ibkey_twoFactor_minLength;
    public static final int ibkey_userName_minLength = R.integer.ibkey_userName_minLength;
    /**
     * A tag key like blocking_listener_key, and under the same rule: it must stay an R.id value to
     * be usable with setTag(int, Object).
     */
    public static final int is_footer_view_key = R.id.is_footer_view_key;
    /**
     * A weight rather than a percentage; the ids say nothing about how a layout applies it.
     */
    public static final int quotes_calendar_day_to_ltd_weight = R.integer.quotes_calendar_day_to_ltd_weight;
    public static final int realized_pnl_column_width_percent = R.integer.realized_pnl_column_width_percent;
    public static final int realized_pnl_column_width_percent_landscape = R.integer.realized_pnl_column_width_percent_landscape;
    /**
     * Unlike the other column entries, this has neither a _percent suffix nor a landscape partner.
     */
    public static final int related_positions_bid_column_width = R.integer.related_positions_bid_column_width;
    /**
     * The third view tag key at this level, under the same setTag rule as the other two.
     */
    public static final int shrinked_width_key = R.id.shrinked_width_key;
    public static final int time_value_column_weight = R.integer.time_value_column_weight;
    public static final int unrealized_pnl_perc_column_width_percent = R.integer.unrealized_pnl_perc_column_width_percent;
    public static final int unrealized_pnl_perc_column_width_percent_landscape = R.integer.unrealized_pnl_perc_column_width_percent_landscape;
    public static final int volume_column_width_percent = R.integer.volume_column_width_percent;
    public static final int volume_column_width_percent_landscape = R.integer.volume_column_width_percent_landscape;

    /** String resources. */
    public static final class StringIds {
        /**
         * The first of the strings, in name order; new entries keep that order.
         */
        public static final int ACCOUNT_MANAGEMENT_ACCESS_FAILED = R.string.ACCOUNT_MANAGEMENT_ACCESS_FAILED;
        public static final int ACCOUNT_MANAGEMENT_NOT_AVAILABLE = R.string.ACCOUNT_MANAGEMENT_NOT_AVAILABLE;
        public static final int ALL = R.string.ALL;
        public static final int AUTHORIZE_TRANSACTION = R.string.AUTHORIZE_TRANSACTION;
        public static final int AUTHORIZE_TRANSACTION_DETAILS = R.string.AUTHORIZE_TRANSACTION_DETAILS;
        public static final int BINGO_LOGIN_INFO_MESSAGE = R.string.BINGO_LOGIN_INFO_MESSAGE;
        public static final int CANCEL = R.string.CANCEL;
        public static final int CARD_VALUES = R.string.CARD_VALUES;
        public static final int CHALLENGE = R.string.CHALLENGE;
        public static final int CHALLENGE_DESCRIPTION = R.string.CHALLENGE_DESCRIPTION;
        public static final int CHANGE_DEFAULT = R.string.CHANGE_DEFAULT;
        public static final int COMMON_NAME = R.string.COMMON_NAME;
        public static final int COPY = R.string.COPY;
        public static final int CREATE_SCANNER = R.string.CREATE_SCANNER;
        public static final int DISCARD = R.string.DISCARD;
        public static final int EDIT = R.string.EDIT;
        public static final int EDIT_SCANNER = R.string.EDIT_SCANNER;
        public static final int EMPTY_SCANNER_NAME = R.string.EMPTY_SCANNER_NAME;
        public static final int ENTER_CODE = R.string.ENTER_CODE;
        public static final int ENTER_READ_DESCRIPTION = R.string.ENTER_READ_DESCRIPTION;
        public static final int ENTER_RESPONSE_CODE = R.string.ENTER_RESPONSE_CODE;
        public static final int ERROR = R.string.ERROR;
        public static final int EXCHANGES = R.string.EXCHANGES;
        public static final int EXPIRES_ON = R.string.EXPIRES_ON;
        public static final int EXPRESS_LOGIN_ACTIVATION_FAILED = R.string.EXPRESS_LOGIN_ACTIVATION_FAILED;
        /**
         * The IBKEY_ERROR_ group starts just below and runs to IBKEY_ERROR_USER_NOT_ALLOWED; the
         * name suffixes are kept exactly as they are in the resources.
         */
        public static final int IBKEY_DEBITCARD_MERCHANT_STANDARD = R.string.IBKEY_DEBITCARD_MERCHANT_STANDARD;
        public static final int IBKEY_ERROR_ACTIVATION_FAILED = R.string.IBKEY_ERROR_ACTIVATION_FAILED;
        public static final int IBKEY_ERROR_ACTIVATION_FAILED_OCRA = R.string.IBKEY_ERROR_ACTIVATION_FAILED_OCRA;
        public static final int IBKEY_ERROR_APP_ALREADY_ACTIVE = R.string.IBKEY_ERROR_APP_ALREADY_ACTIVE;
        public static final int IBKEY_ERROR_APP_NOT_ACTIVATED = R.string.IBKEY_ERROR_APP_NOT_ACTIVATED;
        public static final int IBKEY_ERROR_APP_NOT_ACTIVE = R.string.IBKEY_ERROR_APP_NOT_ACTIVE;
        public static final int IBKEY_ERROR_CLIENT_SERVER_M2_MISMATCH = R.string.IBKEY_ERROR_CLIENT_SERVER_M2_MISMATCH;
        public static final int IBKEY_ERROR_CONNECTION_TIMED_OUT = R.string.IBKEY_ERROR_CONNECTION_TIMED_OUT;
        public static final int IBKEY_ERROR_CONNECTION_TIMED_OUT_TITLE = R.string.IBKEY_ERROR_CONNECTION_TIMED_OUT_TITLE;
        public static final int IBKEY_ERROR_COULD_NOT_VERIFY_CHALLENGE = R.string.IBKEY_ERROR_COULD_NOT_VERIFY_CHALLENGE;
        public static final int IBKEY_ERROR_CV_100_SERVER_EXCEPTION = R.string.IBKEY_ERROR_CV_100_SERVER_EXCEPTION;
        public static final int IBKEY_ERROR_CV_101_INVALID_IB_KEY = R.string.IBKEY_ERROR_CV_101_INVALID_IB_KEY;
        public static final int IBKEY_ERROR_CV_103_HMAC_FAILED = R.string.IBKEY_ERROR_CV_103_HMAC_FAILED;
        public static final int IBKEY_ERROR_DC_01_INSUFFCIENT_FUNDS = R.string.IBKEY_ERROR_DC_01_INSUFFCIENT_FUNDS;
        public static final int IBKEY_ERROR_DC_100_SYSTEM_ERROR = R.string.IBKEY_ERROR_DC_100_SYSTEM_ERROR;
        public static final int IBKEY_ERROR_DC_101_INVALID_IB_KEY = R.string.IBKEY_ERROR_DC_101_INVALID_IB_KEY;
        public static final int IBKEY_ERROR_DC_102_INVALID_PRN = R.string.IBKEY_ERROR_DC_102_INVALID_PRN;
        public static final int IBKEY_ERROR_DC_103_INVALID_HMAC = R.string.IBKEY_ERROR_DC_103_INVALID_HMAC;
        public static final int IBKEY_ERROR_DC_99_UNABLE_TO_CREDIT_CHECK = R.string.IBKEY_ERROR_DC_99_UNABLE_TO_CREDIT_CHECK;
        public static final int IBKEY_ERROR_DD_REQUEST_EXPIRED = R.string.IBKEY_ERROR_DD_REQUEST_EXPIRED;
        public static final int IBKEY_ERROR_ERROR = R.string.IBKEY_ERROR_ERROR;
        public static final int IBKEY_ERROR_FAILED_TO_READ_DATA = R.string.IBKEY_ERROR_FAILED_TO_READ_DATA;
        public static final int IBKEY_ERROR_FAILED_TO_SAVE_DATA = R.string.IBKEY_ERROR_FAILED_TO_SAVE_DATA;
        public static final int IBKEY_ERROR_HTTP_CONNECTION_FAILED = R.string.IBKEY_ERROR_HTTP_CONNECTION_FAILED;
        public static final int IBKEY_ERROR_INCOMPLETE_SERVER_RESPONSE = R.string.IBKEY_ERROR_INCOMPLETE_SERVER_RESPONSE;
        public static final int IBKEY_ERROR_INIT_RECOVER_DATA_AUTH_LOSS_FALSE = R.string.IBKEY_ERROR_INIT_RECOVER_DATA_AUTH_LOSS_FALSE;
        public static final int IBKEY_ERROR_INVALID_CHALLENGE_RESPONSE = R.string.IBKEY_ERROR_INVALID_CHALLENGE_RESPONSE;
        public static final int IBKEY_ERROR_INVALID_COUNTRY_CODE = R.string.IBKEY_ERROR_INVALID_COUNTRY_CODE;
        public static final int IBKEY_ERROR_INVALID_JSON_RESPONSE = R.string.IBKEY_ERROR_INVALID_JSON_RESPONSE;
        public static final int IBKEY_ERROR_INVALID_SEAMLESS_AUTH_URL = R.string.IBKEY_ERROR_INVALID_SEAMLESS_AUTH_URL;
        public static final int IBKEY_ERROR_INVALID_USER_TOKEN = R.string.IBKEY_ERROR_INVALID_USER_TOKEN;
        public static final int IBKEY_ERROR_M1_REJECTED = R.string.IBKEY_ERROR_M1_REJECTED;
        public static final int IBKEY_ERROR_MAX_LOGINS_REACHED = R.string.IBKEY_ERROR_MAX_LOGINS_REACHED;
        public static final int IBKEY_ERROR_MISSING_MODULUS_OR_EXPONENT = R.string.IBKEY_ERROR_MISSING_MODULUS_OR_EXPONENT;
        public static final int IBKEY_ERROR_NO_DATA_DELIVERY_MSG_FOUND = R.string.IBKEY_ERROR_NO_DATA_DELIVERY_MSG_FOUND;
        public static final int IBKEY_ERROR_NO_INPUT_PIN = R.string.IBKEY_ERROR_NO_INPUT_PIN;
        public static final int IBKEY_ERROR_NO_NETWORK_CONNECTIVITY = R.string.IBKEY_ERROR_NO_NETWORK_CONNECTIVITY;
        public static final int IBKEY_ERROR_NO_SERVER_ENVIRONMENT = R.string.IBKEY_ERROR_NO_SERVER_ENVIRONMENT;
        public static final int IBKEY_ERROR_PHONE_DATA_NOT_SET = R.string.IBKEY_ERROR_PHONE_DATA_NOT_SET;
        public static final int IBKEY_ERROR_PIN_CHANGE_FAILED = R.string.IBKEY_ERROR_PIN_CHANGE_FAILED;
        public static final int IBKEY_ERROR_SEAMLESS_AUTH_EXPIRED = R.string.IBKEY_ERROR_SEAMLESS_AUTH_EXPIRED;
        public static final int IBKEY_ERROR_SEAMLESS_FROM_TWS_INCOMPLETE = R.string.IBKEY_ERROR_SEAMLESS_FROM_TWS_INCOMPLETE;
        public static final int IBKEY_ERROR_SEAMLESS_FROM_TWS_INVALID_CALLBACK = R.string.IBKEY_ERROR_SEAMLESS_FROM_TWS_INVALID_CALLBACK;
        public static final int IBKEY_ERROR_SEAMLESS_FROM_TWS_NO_VERIFIER = R.string.IBKEY_ERROR_SEAMLESS_FROM_TWS_NO_VERIFIER;
        public static final int IBKEY_ERROR_SECOND_FACTOR_AUTH_FAILED = R.string.IBKEY_ERROR_SECOND_FACTOR_AUTH_FAILED;
        public static final int IBKEY_ERROR_SERVER_ERROR = R.string.IBKEY_ERROR_SERVER_ERROR;
        public static final int IBKEY_ERROR_SERVER_INVALID_VERSION = R.string.IBKEY_ERROR_SERVER_INVALID_VERSION;
        public static final int IBKEY_ERROR_SE_SMS_NOT_VALIDATED = R.string.IBKEY_ERROR_SE_SMS_NOT_VALIDATED;
        public static final int IBKEY_ERROR_SE_UNKNOWN_USER = R.string.IBKEY_ERROR_SE_UNKNOWN_USER;
        public static final int IBKEY_ERROR_SE_USER_LOCKED_OUT = R.string.IBKEY_ERROR_SE_USER_LOCKED_OUT;
        public static final int IBKEY_ERROR_SE_WEB_SERVER_ERROR = R.string.IBKEY_ERROR_SE_WEB_SERVER_ERROR;
        public static final int IBKEY_ERROR_SRPINIT_LOOP_SAFEGUARD = R.string.IBKEY_ERROR_SRPINIT_LOOP_SAFEGUARD;
        public static final int IBKEY_ERROR_UNKNOWN_SECOND_FACTOR_TYPE = R.string.IBKEY_ERROR_UNKNOWN_SECOND_FACTOR_TYPE;
        public static final int IBKEY_ERROR_USER_NOT_ALLOWED = R.string.IBKEY_ERROR_USER_NOT_ALLOWED;
        public static final int IBKEY_RECOVERY_UUID_CHANGED = R.string.IBKEY_RECOVERY_UUID_CHANGED;
        /**
         * The IBKEY_VALIDATION_ entries are the texts for input checks; each constant is only the
         * id of its text.
         */
        public static final int IBKEY_VALIDATION_ERROR_CONSECUTIVE = R.string.IBKEY_VALIDATION_ERROR_CONSECUTIVE;
        public static final int IBKEY_VALIDATION_ERROR_GREATER_THAN_ZERO = R.string.IBKEY_VALIDATION_ERROR_GREATER_THAN_ZERO;
        public static final int IBKEY_VALIDATION_ERROR_MATCH = R.string.IBKEY_VALIDATION_ERROR_MATCH;
        public static final int IBKEY_VALIDATION_ERROR_MIN_LENGTH_1 = R.string.IBKEY_VALIDATION_ERROR_MIN_LENGTH_1;
        public static final int IBKEY_VALIDATION_ERROR_MIN_LENGTH_4 = R.string.IBKEY_VALIDATION_ERROR_MIN_LENGTH_4;
        public static final int IBKEY_VALIDATION_ERROR_MIN_LENGTH_6 = R.string.IBKEY_VALIDATION_ERROR_MIN_LENGTH_6;
        public static final int IBKEY_VALIDATION_ERROR_REQUIRE_NUMBER = R.string.IBKEY_VALIDATION_ERROR_REQUIRE_NUMBER;
        public static final int IBKEY_VALIDATION_PIN_SHOULD_NOT_MATCH = R.string.IBKEY_VALIDATION_PIN_SHOULD_NOT_MATCH;
        public static final int ISSUED_BY = R.string.ISSUED_BY;
        public static final int ISSUED_ON = R.string.ISSUED_ON;
        public static final int ISSUED_TO = R.string.ISSUED_TO;
        public static final int I_UNDERSTAND_THE_RISKS_SHORT = R.string.I_UNDERSTAND_THE_RISKS_SHORT;
        /**
         * Same name as the string that DirectDebitManager reads through atws.app.R; this field
         * holds the id from atws.shared.R.
         */
        public static final int LAUNCHING_ACCOUNT_MANAGEMENT = R.string.LAUNCHING_ACCOUNT_MANAGEMENT;
        public static final int LOADING_FAILED = R.string.LOADING_FAILED;
        public static final int LOGIN = R.string.LOGIN;
        public static final int MAXIMUM_NUMBER_OF_PAGES_EXCEEDED = R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED;
        public static final int MILLIONS_R = R.string.MILLIONS_R;
        public static final int MISSING_URL = R.string.MISSING_URL;
        public static final int NOT_PART_OF_CERTIFICATE = R.string.NOT_PART_OF_CERTIFICATE;
        public static final int NO_DATA = R.string.NO_DATA;
        public static final int NO_DSA_MESSAGE = R.string.NO_DSA_MESSAGE;
        public static final int OK = R.string.OK;
        public static final int OK_UPPERCASE = R.string.OK_UPPERCASE;
        public static final int ORGANIZATION = R.string.ORGANIZATION;
        public static final int ORGANIZATIONAL_UNIT = R.string.ORGANIZATIONAL_UNIT;
        public static final int PAGE_NAME_ALREADY_USED = R.string.PAGE_NAME_ALREADY_USED;
        public static final int PICK_YOUR_DELIVERY_METHOD = R.string.PICK_YOUR_DELIVERY_METHOD;
        public static final int QUOTES_MSG_1 = R.string.QUOTES_MSG_1;
        public static final int QUOTES_MSG_2 = R.string.QUOTES_MSG_2;
        public static final int REGULAR_TICK_COLORS_SCHEMA = R.string.REGULAR_TICK_COLORS_SCHEMA;
        public static final int REVERSE_TICK_COLORS_SCHEMA = R.string.REVERSE_TICK_COLORS_SCHEMA;
        public static final int SAVE = R.string.SAVE;
        public static final int SCANNER_ALREADY_EXISTS = R.string.SCANNER_ALREADY_EXISTS;
        public static final int SCANNER_EDIT_EXIT_MESSAGE = R.string.SCANNER_EDIT_EXIT_MESSAGE;
        public static final int SCANNER_REQUEST_FAILED = R.string.SCANNER_REQUEST_FAILED;
        public static final int SCANNER_SYSTEM_ERROR = R.string.SCANNER_SYSTEM_ERROR;
        public static final int SSL_CERTIFICATE = R.string.SSL_CERTIFICATE;
        public static final int SSL_CERTIFICATE_PROBLEM = R.string.SSL_CERTIFICATE_PROBLEM;
        public static final int SUBJECT_ALTERNATIVE_NAME = R.string.SUBJECT_ALTERNATIVE_NAME;
        public static final int SUBSCRIPTION_TO_STUDY_IS_REQUIRED = R.string.SUBSCRIPTION_TO_STUDY_IS_REQUIRED;
        public static final int TAP_MESSAGE_TO_COMPLETE_AUTHENTICATION = R.string.TAP_MESSAGE_TO_COMPLETE_AUTHENTICATION;
        public static final int TAP_MESSAGE_TO_VERIFY = R.string.TAP_MESSAGE_TO_VERIFY;
        public static final int TEXT = R.string.TEXT;
        public static final int TWO_FACTOR_ADVERTISEMENT = R.string.TWO_FACTOR_ADVERTISEMENT;
        public static final int VERIFICATION_RECEIVED = R.string.VERIFICATION_RECEIVED;
        public static final int VIEW_CERTIFICATE = R.string.VIEW_CERTIFICATE;
        public static final int VOICE = R.string.VOICE;
        public static final int WAITING_DSA = R.string.WAITING_DSA;
    }

    /** String resources, under the singular name some callers use. */
    public static final class StringId {
        public static final int UNUSUAL_BEHAVIOR = R.string.UNUSUAL_BEHAVIOR;
    }

    /** View ids. */
    public static final class ViewIds {
        /**
         * Capitalised names sort first in ASCII order, which is why these four come ahead of
         * adds_container.
         */
        public static final int RowLabel = R.id.RowLabel;
        public static final int SpinnerDecisionMakers = R.id.SpinnerDecisionMakers;
        public static final int SpinnerDecisionMakersLabel = R.id.SpinnerDecisionMakersLabel;
        public static final int TextViewDecisionMakersValue = R.id.TextViewDecisionMakersValue;
        public static final int adds_container = R.id.adds_container;
        public static final int adds_text_view = R.id.adds_text_view;
        public static final int auth_change_device = R.id.auth_change_device;
        public static final int auth_read_only_panel = R.id.auth_read_only_panel;
        public static final int auth_read_only_submit = R.id.auth_read_only_submit;
        public static final int auxiliary_row_text = R.id.auxiliary_row_text;
        public static final int btn_cancel = R.id.btn_cancel;
        public static final int btn_neutral = R.id.btn_neutral;
        public static final int btn_ok = R.id.btn_ok;
        public static final int button_cancel = R.id.button_cancel;
        public static final int button_req_new_security_code = R.id.button_req_new_security_code;
        public static final int button_submit = R.id.button_submit;
        public static final int challenge_description = R.id.challenge_description;
        public static final int challenge_txt = R.id.challenge_txt;
        public static final int close_button_id = R.id.close_button_id;
        public static final int discardButton = R.id.discardButton;
        public static final int edit_text = R.id.edit_text;
        public static final int filters_panel = R.id.filters_panel;
        public static final int header = R.id.header;
        public static final int image = R.id.image;
        public static final int info = R.id.info;
        public static final int issued_by = R.id.issued_by;
        public static final int issued_to = R.id.issued_to;
        public static final int label = R.id.label;
        public static final int no_dsa_message = R.id.no_dsa_message;
        public static final int picto = R.id.picto;
        public static final int ro_info = R.id.ro_info;
        public static final int row1 = R.id.row1;
        public static final int row2 = R.id.row2;
        public static final int row3 = R.id.row3;
        public static final int row_text = R.id.row_text;
        public static final int saveButton = R.id.saveButton;
        public static final int scanner_name_display = R.id.scanner_name_display;
        public static final int scanner_name_edit = R.id.scanner_name_edit;
        public static final int sdsa = R.id.sdsa;
        public static final int securityCodeHelp = R.id.securityCodeHelp;
        public static final int separator = R.id.separator;
        public static final int spinner = R.id.spinner;
        public static final int subtitle = R.id.subtitle;
        public static final int tail = R.id.tail;
        public static final int text = R.id.text;
        public static final int text1 = R.id.text1;
        public static final int text_bingo_message_txt = R.id.text_bingo_message_txt;
        public static final int text_index_numbers = R.id.text_index_numbers;
        public static final int title = R.id.title;
        public static final int value = R.id.value;
    }

    /** Layouts. */
    public static final class LayoutIds {
        public static final int app_compat_dialog_title = R.layout.app_compat_dialog_title;
        public static final int custom_combo_text = R.layout.custom_combo_text;
        public static final int detailed_error_dlg_with_buttons = R.layout.detailed_error_dlg_with_buttons;
        public static final int image_and_text = R.layout.image_and_text;
        public static final int label_text_editor = R.layout.label_text_editor;
        public static final int labeled_dropdown_editor = R.layout.labeled_dropdown_editor;
        public static final int order_entry_spinner_item_new = R.layout.order_entry_spinner_item_new;
        public static final int order_entry_spinner_item_with_separator = R.layout.order_entry_spinner_item_with_separator;
        public static final int simple_spinner_dropdown_item_unified = R.layout.simple_spinner_dropdown_item_unified;
        public static final int single_column_row = R.layout.single_column_row;
        public static final int single_column_row_new = R.layout.single_column_row_new;
        public static final int ssl_certificate_dialog = R.layout.ssl_certificate_dialog;
    }

    /** Drawables. */
    public static final class DrawableIds {
        public static final int baseline_phone_black = R.drawable.baseline_phone_black;
        public static final int baseline_textsms_black = R.drawable.baseline_textsms_black;
        public static final int button_background_nullifier = R.drawable.button_background_nullifier;
        public static final int cloud_checked_icon = R.drawable.cloud_checked_icon;
        public static final int scanner = R.drawable.scanner;
    }

    /** Dimensions. */
    public static final class DimenIds {
        public static final int chart_priceline_size_base = R.dimen.chart_priceline_size_base;
        public static final int chart_priceline_size_thin = R.dimen.chart_priceline_size_thin;
        public static final int component_med_gap = R.dimen.component_med_gap;
        public static final int fixed_column_shadow_width = R.dimen.fixed_column_shadow_width;
        public static final int horizontal_divider_line_thickness = R.dimen.horizontal_divider_line_thickness;
        public static final int horizontal_divider_text_margin = R.dimen.horizontal_divider_text_margin;
        public static final int horizontal_divider_text_size = R.dimen.horizontal_divider_text_size;
        public static final int link_button_border_width = R.dimen.link_button_border_width;
        public static final int link_button_radius = R.dimen.link_button_radius;
        public static final int order_entry_row_side_gap = R.dimen.order_entry_row_side_gap;
    }

    /** Theme color attributes, resolved against the current theme. */
    public static final class ColorIds {
        public static final int colorAccent = R.attr.colorAccent;
        public static final int common_red_100 = R.attr.common_red_100;
        public static final int primary_text = R.attr.primary_text;
        public static final int secondary_text = R.attr.secondary_text;
        public static final int simulated_yellow = R.attr.simulated_yellow;
    }

    /** Color resources. */
    public static final class ColorRes {
        public static final int horizontal_divider_line_color = R.color.horizontal_divider_line_color;
        public static final int horizontal_divider_text_color = R.color.horizontal_divider_text_color;
        public static final int link_button_bg_color = R.color.link_button_bg_color;
        public static final int link_button_disabled_bg_color = R.color.link_button_disabled_bg_color;
        public static final int link_button_disabled_fg_color = R.color.link_button_disabled_fg_color;
        public static final int link_button_main_color = R.color.link_button_main_color;
        public static final int order_entry_invalid_row_background = R.color.order_entry_invalid_row_background;
        public static final int transparent_black = R.color.transparent_black;
    }

    /** Styleables of the custom views and their attribute indexes. */
    public static final class Styleable {
        /**
         * Only the array reference is assigned, so this field and R.styleable.FlexboxLinearLayout
         * are the same array object; final fixes the reference, not the elements.
         */
        public static final int[] FlexboxLinearLayout = R.styleable.FlexboxLinearLayout;
        /**
         * An index, not an attribute id; it is used as, for example, the first argument of a
         * TypedArray getter after obtainStyledAttributes with the array above.
         */
        public static final int FlexboxLinearLayout_overflowGravity = R.styleable.FlexboxLinearLayout_overflowGravity;
        /**
         * The NewButton set shares its array object with R.styleable.NewButton, as
         * FlexboxLinearLayout does.
         */
        public static final int[] NewButton = R.styleable.NewButton;
        /**
         * NewButton indexes, one per declared attribute; each applies only to a TypedArray
         * obtained with the NewButton array.
         */
        public static final int NewButton_background_color = R.styleable.NewButton_background_color;
        public static final int NewButton_border_color = R.styleable.NewButton_border_color;
        public static final int NewButton_border_round_radius_dip = R.styleable.NewButton_border_round_radius_dip;
        public static final int NewButton_draw_chevron = R.styleable.NewButton_draw_chevron;
        public static final int NewButton_foreground_color = R.styleable.NewButton_foreground_color;
        public static final int NewButton_min_text_size = R.styleable.NewButton_min_text_size;
        public static final int NewButton_upper_case = R.styleable.NewButton_upper_case;
    }
}
