package com.galsario.streamer;

/**
 * Hand-named holder of the app's resources: each field points at the R id of the same resource.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class AnimRes {
        public static final int fadeIn = R.anim.fade_in;
    }

    public static final class ArrayIds {
        public static final int FRAMERATE_VALUES = R.array.FRAMERATE_VALUES;
        public static final int request_permission_entries = R.array.request_permission_entries;
        public static final int RESOLUTION_HEIGHT_VALUES = R.array.RESOLUTION_HEIGHT_VALUES;
        public static final int video_quality_entries = R.array.video_quality_entries;
        public static final int video_resolution_entries = R.array.video_resolution_entries;
    }

    public static final class DrawableRes {
        public static final int actionBarIcon = R.drawable.action_bar_icon;
        public static final int audioActive = R.drawable.audio_active;
        public static final int audioMuted = R.drawable.audio_muted;
        public static final int busyNotificationIcon = R.drawable.busy_notification_icon;
        public static final int closeActionIcon = R.drawable.close_action_icon;
        public static final int HOME_INDICATOR = R.drawable.home_indicator;
        public static final int indicatorDot = R.drawable.indicator_dot;
        public static final int micActive = R.drawable.mic_active;
        public static final int micMuted = R.drawable.mic_muted;
        public static final int notificationIcon = R.drawable.notification_icon;
        public static final int notificationLargeIcon = R.drawable.notification_large_icon;
        public static final int pauseActionIcon = R.drawable.pause_action_icon;
        public static final int peerMicActive = R.drawable.peer_mic_active;
        public static final int peerMicMuted = R.drawable.peer_mic_muted;
        public static final int permissionActionIcon = R.drawable.permission_action_icon;
        public static final int resumeActionIcon = R.drawable.resume_action_icon;
    }

    public static final class Drawables {
        public static final int HOME_INDICATOR = R.drawable.home_indicator;
    }

    public static final class Ids {
        public static final int accept = R.id.accept;
        public static final int appBar = R.id.appBar;
        public static final int barrier1 = R.id.barrier1;
        public static final int barrier10 = R.id.barrier10;
        public static final int barrier11 = R.id.barrier11;
        public static final int barrier2 = R.id.barrier2;
        public static final int barrier3 = R.id.barrier3;
        public static final int barrier4 = R.id.barrier4;
        public static final int barrier5 = R.id.barrier5;
        public static final int barrier6 = R.id.barrier6;
        public static final int barrier7 = R.id.barrier7;
        public static final int barrier8 = R.id.barrier8;
        public static final int barrier9 = R.id.barrier9;
        public static final int button1 = R.id.button1;
        public static final int button10 = R.id.button10;
        public static final int button11 = R.id.button11;
        public static final int button12 = R.id.button12;
        public static final int button13 = R.id.button13;
        public static final int button14 = R.id.button14;
        public static final int button15 = R.id.button15;
        public static final int button16 = R.id.button16;
        public static final int button17 = R.id.button17;
        public static final int button18 = R.id.button18;
        public static final int button2 = R.id.button2;
        public static final int button3 = R.id.button3;
        public static final int button4 = R.id.button4;
        public static final int button5 = R.id.button5;
        public static final int button6 = R.id.button6;
        public static final int button7 = R.id.button7;
        public static final int button8 = R.id.button8;
        public static final int button9 = R.id.button9;
        public static final int card = R.id.card;
        public static final int checkBox = R.id.checkBox;
        public static final int constraintLayout = R.id.constraintLayout;
        public static final int constraintLayout1 = R.id.constraintLayout1;
        public static final int constraintLayout2 = R.id.constraintLayout2;
        public static final int constraintLayout3 = R.id.constraintLayout3;
        public static final int container = R.id.container;
        public static final int containerLayout = R.id.containerLayout;
        public static final int CONTENT_FRAME = R.id.contentFrame2;
        public static final int contentFrame2 = R.id.contentFrame2;
        public static final int contentLayout = R.id.contentLayout;
        public static final int emptyView = R.id.emptyView;
        public static final int first = R.id.first;
        public static final int firstButton = R.id.firstButton;
        public static final int firstInput = R.id.firstInput;
        public static final int formCheckBox = R.id.formCheckBox;
        public static final int fragment_container = R.id.contentFrame2;
        public static final int frameTextButton = R.id.frameTextButton;
        public static final int frameTextTextView = R.id.frameTextTextView;
        public static final int hangup = R.id.hangup;
        public static final int headerLayout = R.id.headerLayout;
        public static final int hint = R.id.hint;
        public static final int imageView1 = R.id.imageView1;
        public static final int imageView10 = R.id.imageView10;
        public static final int imageView11 = R.id.imageView11;
        public static final int imageView12 = R.id.imageView12;
        public static final int imageView2 = R.id.imageView2;
        public static final int imageView3 = R.id.imageView3;
        public static final int imageView4 = R.id.imageView4;
        public static final int imageView5 = R.id.imageView5;
        public static final int imageView6 = R.id.imageView6;
        public static final int imageView7 = R.id.imageView7;
        public static final int imageView8 = R.id.imageView8;
        public static final int imageView9 = R.id.imageView9;
        public static final int incomingLabel = R.id.incomingLabel;
        public static final int input = R.id.input;
        public static final int input1 = R.id.input1;
        public static final int input2 = R.id.input2;
        public static final int inputField = R.id.inputField;
        public static final int inputLabel = R.id.inputLabel;
        public static final int label = R.id.label;
        public static final int label1 = R.id.label1;
        public static final int logo = R.id.logo;
        public static final int main_panel = R.id.main_panel;
        public static final int MENU_CLOSE = R.id.MENU_CLOSE;
        public static final int MENU_EXIT = R.id.MENU_EXIT;
        public static final int MENU_HELP = R.id.MENU_HELP;
        public static final int MENU_SETTINGS = R.id.MENU_SETTINGS;
        public static final int MENU_SUPPORT = R.id.MENU_SUPPORT;
        public static final int MENU_TOAST = R.id.MENU_TOAST;
        public static final int minimize = R.id.minimize;
        public static final int negativeButton = R.id.negativeButton;
        public static final int oldPager = R.id.oldPager;
        public static final int pager = R.id.pager;
        public static final int peerMicImage = R.id.peerMicImage;
        public static final int peerNameText = R.id.peerNameText;
        public static final int positiveButton = R.id.positiveButton;
        public static final int primaryText = R.id.primaryText;
        public static final int recyclerView = R.id.recyclerView;
        public static final int reject = R.id.reject;
        public static final int scrollConstraintImageView = R.id.scrollConstraintImageView;
        public static final int scrollConstraintTextView1 = R.id.scrollConstraintTextView1;
        public static final int scrollConstraintTextView2 = R.id.scrollConstraintTextView2;
        public static final int scrollConstraintTextView3 = R.id.scrollConstraintTextView3;
        public static final int scrollConstraintTextView4 = R.id.scrollConstraintTextView4;
        public static final int scrollConstraintTextView5 = R.id.scrollConstraintTextView5;
        public static final int scrollConstraintTextView6 = R.id.scrollConstraintTextView6;
        public static final int scrollConstraintTextView7 = R.id.scrollConstraintTextView7;
        public static final int scrollConstraintTextView8 = R.id.scrollConstraintTextView8;
        public static final int scrollConstraintTextView9 = R.id.scrollConstraintTextView9;
        public static final int scrollFormButton = R.id.button;
        public static final int scrollFormFirstEditText = R.id.scrollFormFirstEditText;
        public static final int scrollFormFirstInputLayout = R.id.scrollFormFirstInputLayout;
        public static final int scrollFormFirstTextView = R.id.scrollFormFirstTextView;
        public static final int scrollFormImageView = R.id.scrollFormImageView;
        public static final int scrollFormSecondEditText = R.id.scrollFormSecondEditText;
        public static final int scrollFormSecondInputLayout = R.id.scrollFormSecondInputLayout;
        public static final int scrollFormSecondTextView = R.id.second_text_view;
        public static final int scrollView = R.id.scrollView;
        public static final int secondaryText = R.id.secondaryText;
        public static final int secondButton = R.id.secondButton;
        public static final int secondInput = R.id.secondInput;
        public static final int secondText = R.id.secondText;
        public static final int settings_container = R.id.contentFrame2;
        public static final int statusText = R.id.statusText;
        public static final int subtitleText = R.id.subtitleText;
        public static final int tabs = R.id.tabs;
        public static final int textView1 = R.id.textView1;
        public static final int textView10 = R.id.textView10;
        public static final int textView11 = R.id.textView11;
        public static final int textView12 = R.id.textView12;
        public static final int textView13 = R.id.textView13;
        public static final int textView14 = R.id.textView14;
        public static final int textView15 = R.id.textView15;
        public static final int textView16 = R.id.textView16;
        public static final int textView17 = R.id.textView17;
        public static final int textView18 = R.id.textView18;
        public static final int textView19 = R.id.textView19;
        public static final int textView2 = R.id.textView2;
        public static final int textView20 = R.id.textView20;
        public static final int textView21 = R.id.textView21;
        public static final int textView22 = R.id.textView22;
        public static final int textView23 = R.id.textView23;
        public static final int textView24 = R.id.textView24;
        public static final int textView25 = R.id.textView25;
        public static final int textView26 = R.id.textView26;
        public static final int textView3 = R.id.textView3;
        public static final int textView4 = R.id.textView4;
        public static final int textView5 = R.id.textView5;
        public static final int textView6 = R.id.textView6;
        public static final int textView7 = R.id.textView7;
        public static final int textView8 = R.id.textView8;
        public static final int textView9 = R.id.textView9;
        public static final int timerText = R.id.timerText;
        public static final int titleText = R.id.titleText;
        public static final int toggleAudio = R.id.toggleAudio;
        public static final int toggleMic = R.id.toggleMic;
        public static final int toolbar = R.id.toolbar;
        public static final int view1 = R.id.view1;
        public static final int view10 = R.id.view10;
        public static final int view11 = R.id.view11;
        public static final int view12 = R.id.view12;
        public static final int view13 = R.id.view13;
        public static final int view14 = R.id.view14;
        public static final int view15 = R.id.view15;
        public static final int view2 = R.id.view2;
        public static final int view3 = R.id.view3;
        public static final int view4 = R.id.view4;
        public static final int view5 = R.id.view5;
        public static final int view6 = R.id.view6;
        public static final int view7 = R.id.view7;
        public static final int view8 = R.id.view8;
        public static final int view9 = R.id.view9;
        public static final int webView = R.id.webView;
    }

    public static final class IntegerIds {
        public static final int DEVICE_NAME_LIMIT = R.integer.device_name_max;
    }

    public static final class Layouts {
        public static final int chatList = R.layout.chat_list;
        public static final int editScroll = R.layout.edit_scroll;
        public static final int firstActivity = R.layout.first_activity;
        public static final int formScroll = R.layout.form_scroll;
        public static final int fragmentTermsOfService = R.layout.fragment_terms_of_service;
        public static final int frameText = R.layout.frame_text;
        public static final int inputScroll = R.layout.input_scroll;
        public static final int linearLayout = R.layout.linear_layout;
        public static final int linearWeb = R.layout.linear_web;
        public static final int mainTabs = R.layout.main_tabs;
        public static final int pager = R.layout.pager;
        public static final int panel_layout = R.layout.panel_layout;
        public static final int scrollConstraint = R.layout.scroll_constraint;
        public static final int scrollForm = R.layout.scroll_form;
        public static final int scrollView = R.layout.scroll_view;
        public static final int textOnly = R.layout.text_only;
        public static final int toolbarFrame = R.layout.toolbar_frame;
        public static final int twoText = R.layout.two_text;
        public static final int voiceCall = R.layout.voice_call;
        public static final int webPanel = R.layout.web_panel;
    }

    public static final class Menus {
        public static final int MAIN = R.menu.main;
    }

    public static final class MipmapRes {
        public static final int largeIcon = R.mipmap.large_icon;
    }

    public static final class RawRes {
        public static final int ACKNOWLEDGEMENT = R.raw.acknowledgement;
    }

    public static final class StringIds {
        public static final int ACCESS_CODE = R.string.ACCESS_CODE;
        public static final int ACCESS_ENABLED = R.string.ACCESS_ENABLED;
        public static final int ACTIVATED = R.string.ACTIVATED;
        public static final int ACTIVATION_TIME = R.string.ACTIVATION_TIME;
        public static final int alertButton = R.string.alertButton;
        public static final int alertMessage = R.string.alertMessage;
        public static final int alertTitle = R.string.alertTitle;
        public static final int AUDIO_SOURCE = R.string.AUDIO_SOURCE;
        public static final int audioActiveDescription = R.string.audioActiveDescription;
        public static final int audioActiveTooltip = R.string.audioActiveTooltip;
        public static final int audioMutedDescription = R.string.audioMutedDescription;
        public static final int audioMutedTooltip = R.string.audioMutedTooltip;
        public static final int AUTO_START = R.string.AUTO_START;
        public static final int BANNER_ACCOUNT_FORMAT = R.string.BANNER_ACCOUNT_FORMAT;
        public static final int CERTIFICATE_CHECK = R.string.CERTIFICATE_CHECK;
        public static final int clip_label = R.string.clip_label;
        public static final int COMPATIBLE_MODE = R.string.COMPATIBLE_MODE;
        public static final int copy_path = R.string.copy_path;
        public static final int CUSTOM_HOST = R.string.CUSTOM_HOST;
        public static final int DEFAULT_ACCOUNT_NAME = R.string.DEFAULT_ACCOUNT_NAME;
        public static final int DEPLOY_MODE = R.string.DEPLOY_MODE;
        public static final int DEVICE_ALIAS = R.string.DEVICE_ALIAS;
        public static final int device_info_empty = R.string.device_info_empty;
        public static final int DEVICE_NAMING = R.string.DEVICE_NAMING;
        public static final int dialog_button_cancel = R.string.dialog_button_cancel;
        public static final int dialog_button_unlock = R.string.dialog_button_unlock;
        public static final int dialog_unlock_title = R.string.dialog_unlock_title;
        public static final int DIRECT_CONNECT = R.string.DIRECT_CONNECT;
        public static final int DISABLE_SCREEN_DIM = R.string.DISABLE_SCREEN_DIM;
        public static final int DISPLAY_DIM = R.string.DISPLAY_DIM;
        public static final int file_saved_to = R.string.file_saved_to;
        public static final int HIDE_TRAY_ICON = R.string.HIDE_TRAY_ICON;
        public static final int IDENTITY_TOKEN = R.string.IDENTITY_TOKEN;
        public static final int IDLE_SESSION_TIMEOUT = R.string.IDLE_SESSION_TIMEOUT;
        public static final int introHighlight = R.string.introHighlight;
        public static final int introPrimary = R.string.introPrimary;
        public static final int introSecondary = R.string.introSecondary;
        public static final int LEGACY_MODE = R.string.LEGACY_MODE;
        public static final int LOCAL_DEPLOY = R.string.LOCAL_DEPLOY;
        public static final int micActiveDescription = R.string.micActiveDescription;
        public static final int micActiveTooltip = R.string.micActiveTooltip;
        public static final int micMutedDescription = R.string.micMutedDescription;
        public static final int micMutedTooltip = R.string.micMutedTooltip;
        public static final int NOTIFICATION_RATIONALE = R.string.NOTIFICATION_RATIONALE;
        public static final int NOTIFICATIONS = R.string.NOTIFICATIONS;
        public static final int NOTIFY_ENABLED = R.string.NOTIFY_ENABLED;
        public static final int ON_PREMISE_ENABLED = R.string.ON_PREMISE_ENABLED;
        public static final int openSettings = R.string.openSettings;
        public static final int permissionDeclined = R.string.permissionDeclined;
        public static final int permissions_title = R.string.permissions_title;
        public static final int play_service_not_ready = R.string.play_service_not_ready;
        public static final int play_service_ready = R.string.play_service_ready;
        public static final int POLICY_LEVEL = R.string.POLICY_LEVEL;
        public static final int QA_ENVIRONMENT = R.string.QA_ENVIRONMENT;
        public static final int QUALITY_INDEX = R.string.QUALITY_INDEX;
        public static final int recordAudioPermissionMessage = R.string.recordAudioPermissionMessage;
        public static final int RESOLUTION_HEIGHT = R.string.RESOLUTION_HEIGHT;
        public static final int SCREEN_LOCK = R.string.SCREEN_LOCK;
        public static final int SECONDARY_NAME = R.string.SECONDARY_NAME;
        public static final int SECURE_CONNECTION = R.string.SECURE_CONNECTION;
        public static final int SECURITY_CODE = R.string.SECURITY_CODE;
        public static final int SERVER_URL = R.string.SERVER_URL;
        public static final int startActivityFailed = R.string.startActivityFailed;
        public static final int support_mail_subject = R.string.support_mail_subject;
        public static final int systemSettingForbidden = R.string.systemSettingForbidden;
        public static final int TEAM_CODE = R.string.TEAM_CODE;
        public static final int TEAM_NAME = R.string.TEAM_NAME;
        public static final int termsOfService = R.string.termsOfService;
        public static final int TOAST_HINT = R.string.TOAST_HINT;
        public static final int TOAST_MESSAGE = R.string.TOAST_MESSAGE;
        public static final int TOUCH_EMULATION = R.string.TOUCH_EMULATION;
        public static final int UNLOCKED_SETTINGS = R.string.UNLOCKED_SETTINGS;
        public static final int VIDEO_FRAMERATE = R.string.VIDEO_FRAMERATE;
        public static final int VIDEO_QUALITY = R.string.VIDEO_QUALITY;
        public static final int VIDEO_RESOLUTION = R.string.VIDEO_RESOLUTION;
        public static final int WATCH_PHONE_STATE = R.string.WATCH_PHONE_STATE;
        public static final int WATERMARK = R.string.WATERMARK;
    }

    public static final class Strings {
        public static final int activeNotificationText = R.string.activeNotificationText;
        public static final int APP_INFO_FORMAT = R.string.APP_INFO_FORMAT;
        public static final int app_name = R.string.app_name;
        public static final int APP_NAME = R.string.app_name;
        public static final int app_version_info = R.string.app_version_info;
        public static final int appName = R.string.app_name;
        public static final int button_cancel = R.string.button_cancel;
        public static final int button_ok = R.string.button_ok;
        public static final int cancelRebootAction = R.string.cancelRebootAction;
        public static final int closeAction = R.string.closeAction;
        public static final int CUSTOM_LINK_SUMMARY = R.string.CUSTOM_LINK_SUMMARY;
        public static final int CUSTOM_LINK_URL = R.string.CUSTOM_LINK_URL;
        public static final int debug_title = R.string.debug_title;
        public static final int device_info = R.string.device_info;
        public static final int device_name_empty = R.string.device_name_empty;
        public static final int device_name_hint = R.string.device_name_hint;
        public static final int device_name_hint_arg = R.string.device_name_hint_arg;
        public static final int device_name_invalid = R.string.device_name_invalid;
        public static final int device_name_locked = R.string.device_name_locked;
        public static final int device_name_locked_suffix = R.string.device_name_locked_suffix;
        public static final int device_name_title = R.string.device_name_title;
        public static final int export_log_chooser_title = R.string.export_log_chooser_title;
        public static final int generate_unique_id_negative = R.string.generate_unique_id_negative;
        public static final int generate_unique_id_positive = R.string.generate_unique_id_positive;
        public static final int generate_unique_id_title = R.string.generate_unique_id_title;
        public static final int grantPermissionAction = R.string.grantPermissionAction;
        public static final int help_close = R.string.help_close;
        public static final int help_title = R.string.help_title;
        public static final int idle_timeout_title = R.string.idle_timeout_title;
        public static final int idleNotificationText = R.string.idleNotificationText;
        public static final int key_about = R.string.key_about;
        public static final int key_audio_aec = R.string.key_audio_aec;
        public static final int key_audio_agc = R.string.key_audio_agc;
        public static final int key_audio_enable = R.string.key_audio_enable;
        public static final int key_audio_mic_fallback = R.string.key_audio_mic_fallback;
        public static final int key_audio_ns = R.string.key_audio_ns;
        public static final int key_audio_quality = R.string.key_audio_quality;
        public static final int key_auto_start = R.string.key_auto_start;
        public static final int key_category_audio_options = R.string.key_category_audio_options;
        public static final int key_category_general = R.string.key_category_general;
        public static final int key_category_legacy_options = R.string.key_category_legacy_options;
        public static final int key_compatible_mode = R.string.key_compatible_mode;
        public static final int key_copy_session_code = R.string.key_copy_session_code;
        public static final int key_deploy_info = R.string.key_deploy_info;
        public static final int key_deploy_policy = R.string.key_deploy_policy;
        public static final int key_dev_backend_settings = R.string.key_dev_backend_settings;
        public static final int key_device_name = R.string.key_device_name;
        public static final int key_direct_connection = R.string.key_direct_connection;
        public static final int key_enable_debug = R.string.key_enable_debug;
        public static final int key_enable_dev_backend = R.string.key_enable_dev_backend;
        public static final int key_enable_device_naming = R.string.key_enable_device_naming;
        public static final int key_enable_system_audio = R.string.key_enable_system_audio;
        public static final int key_export_log = R.string.key_export_log;
        public static final int key_generate_uuid = R.string.key_generate_uuid;
        public static final int key_legacy_mode = R.string.key_legacy_mode;
        public static final int key_localization = R.string.key_localization;
        public static final int key_managed_policy = R.string.key_managed_policy;
        public static final int key_notifications = R.string.key_notifications;
        public static final int key_ping_server_settings = R.string.key_ping_server_settings;
        public static final int key_request_permission = R.string.key_request_permission;
        public static final int key_screen_category = R.string.key_screen_category;
        public static final int key_security_code = R.string.key_security_code;
        public static final int key_send_log_mail = R.string.key_send_log_mail;
        public static final int key_session_idle = R.string.key_session_idle;
        public static final int key_share_session_code = R.string.key_share_session_code;
        public static final int key_show_audio_options = R.string.key_show_audio_options;
        public static final int key_show_legacy_options = R.string.key_show_legacy_options;
        public static final int key_unlock_settings = R.string.key_unlock_settings;
        public static final int key_unlocked_settings = R.string.key_unlocked_settings;
        public static final int key_upload_log = R.string.key_upload_log;
        public static final int key_video_framerate = R.string.key_video_framerate;
        public static final int key_video_quality = R.string.key_video_quality;
        public static final int key_video_resolution = R.string.key_video_resolution;
        public static final int key_watch_phone_state = R.string.key_watch_phone_state;
        public static final int label_deploy_info = R.string.label_deploy_info;
        public static final int label_locked_by_policy = R.string.label_locked_by_policy;
        public static final int locale_info = R.string.locale_info;
        public static final int logoutNotificationText = R.string.logoutNotificationText;
        public static final int notificationTitle = R.string.notificationTitle;
        public static final int os_version_info = R.string.os_version_info;
        public static final int overlayPermissionText = R.string.overlayPermissionText;
        public static final int overlayPermissionTitle = R.string.overlayPermissionTitle;
        public static final int pauseAction = R.string.pauseAction;
        public static final int portalNotificationText = R.string.portalNotificationText;
        public static final int PREF_ACKNOWLEDGEMENTS = R.string.PREF_ACKNOWLEDGEMENTS;
        public static final int PREF_APP_INFO = R.string.PREF_APP_INFO;
        public static final int PREF_CUSTOM_LINK = R.string.PREF_CUSTOM_LINK;
        public static final int PREF_PRIVACY = R.string.PREF_PRIVACY;
        public static final int PREF_TERMS = R.string.PREF_TERMS;
        public static final int PREF_VERSION = R.string.PREF_VERSION;
        public static final int rebootCountdownText = R.string.rebootCountdownText;
        public static final int resumeAction = R.string.resumeAction;
        public static final int security_code_title = R.string.security_code_title;
        public static final int session_code_clip_label = R.string.session_code_clip_label;
        public static final int session_code_copied = R.string.session_code_copied;
        public static final int session_code_copy_failed = R.string.session_code_copy_failed;
        public static final int share_session_code_chooser_title = R.string.share_session_code_chooser_title;
        public static final int share_session_code_subject = R.string.share_session_code_subject;
        public static final int storagePermissionText = R.string.storagePermissionText;
        public static final int storagePermissionTitle = R.string.storagePermissionTitle;
        public static final int summary_deploy_info = R.string.summary_deploy_info;
        public static final int summary_device_name = R.string.summary_device_name;
        public static final int summary_session_idle = R.string.summary_session_idle;
        public static final int summary_video_quality = R.string.summary_video_quality;
        public static final int summary_video_resolution = R.string.summary_video_resolution;
        public static final int support_mail_date_format = R.string.support_mail_date_format;
        public static final int support_mail_default_body = R.string.support_mail_default_body;
        public static final int support_mail_failed = R.string.support_mail_failed;
        public static final int support_mail_label = R.string.support_mail_label;
        public static final int support_mail_subject = R.string.support_mail_subject;
        public static final int support_mail_title = R.string.support_mail_title;
        public static final int TITLE_ABOUT = R.string.TITLE_ABOUT;
        public static final int TITLE_ACKNOWLEDGEMENTS = R.string.TITLE_ACKNOWLEDGEMENTS;
        public static final int title_auto_start = R.string.title_auto_start;
        public static final int title_device_name = R.string.title_device_name;
        public static final int title_direct_connection = R.string.title_direct_connection;
        public static final int TITLE_PRIVACY = R.string.TITLE_PRIVACY;
        public static final int title_request_permission = R.string.title_request_permission;
        public static final int title_security_code = R.string.title_security_code;
        public static final int title_session_idle = R.string.title_session_idle;
        public static final int title_settings = R.string.title_settings;
        public static final int TITLE_TERMS = R.string.TITLE_TERMS;
        public static final int TOAST_DEV_COUNTDOWN = R.string.TOAST_DEV_COUNTDOWN;
        public static final int TOAST_DEV_ENABLED = R.string.TOAST_DEV_ENABLED;
        public static final int toast_generate_uuid_done = R.string.toast_generate_uuid_done;
        public static final int toast_generate_uuid_failed = R.string.toast_generate_uuid_failed;
        public static final int TOAST_QA_ENABLED = R.string.TOAST_QA_ENABLED;
        public static final int upload_log = R.string.upload_log;
        public static final int upload_log_failed = R.string.upload_log_failed;
        public static final int upload_log_success = R.string.upload_log_success;
        public static final int upload_log_title = R.string.upload_log_title;
        public static final int upload_log_uploading = R.string.upload_log_uploading;
        public static final int URL_PRIVACY = R.string.URL_PRIVACY;
        public static final int URL_TERMS = R.string.URL_TERMS;
    }

    public static final class Xml {
        public static final int preference_debug = R.xml.preference_debug;
        public static final int preference_upload_log = R.xml.preference_upload_log;
        public static final int settings_preferences = R.xml.settings_preferences;
    }

    public static final class XmlRes {
        public static final int PREFERENCES = R.xml.about_preferences;
    }
}
