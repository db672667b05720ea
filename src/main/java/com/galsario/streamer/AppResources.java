package com.galsario.streamer;

/**
 * Hand-named holder of the app's resources: each field points at the R id of the same resource.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Ids {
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
        public static final int contentFrame2 = R.id.contentFrame2;
        public static final int contentLayout = R.id.contentLayout;
        public static final int first = R.id.first;
        public static final int firstButton = R.id.firstButton;
        public static final int firstInput = R.id.firstInput;
        public static final int formCheckBox = R.id.formCheckBox;
        public static final int frameTextButton = R.id.frameTextButton;
        public static final int frameTextTextView = R.id.frameTextTextView;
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
        public static final int input = R.id.input;
        public static final int input1 = R.id.input1;
        public static final int input2 = R.id.input2;
        public static final int inputField = R.id.inputField;
        public static final int inputLabel = R.id.inputLabel;
        public static final int label = R.id.label;
        public static final int label1 = R.id.label1;
        public static final int negativeButton = R.id.negativeButton;
        public static final int oldPager = R.id.oldPager;
        public static final int pager = R.id.pager;
        public static final int positiveButton = R.id.positiveButton;
        public static final int primaryText = R.id.primaryText;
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
        public static final int scrollFormButton = R.id.scrollFormButton;
        public static final int scrollFormFirstEditText = R.id.scrollFormFirstEditText;
        public static final int scrollFormFirstInputLayout = R.id.scrollFormFirstInputLayout;
        public static final int scrollFormFirstTextView = R.id.scrollFormFirstTextView;
        public static final int scrollFormImageView = R.id.scrollFormImageView;
        public static final int scrollFormSecondEditText = R.id.scrollFormSecondEditText;
        public static final int scrollFormSecondInputLayout = R.id.scrollFormSecondInputLayout;
        public static final int scrollFormSecondTextView = R.id.scrollFormSecondTextView;
        public static final int scrollView = R.id.scrollView;
        public static final int secondaryText = R.id.secondaryText;
        public static final int secondButton = R.id.secondButton;
        public static final int secondInput = R.id.secondInput;
        public static final int secondText = R.id.secondText;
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
        public static final int titleText = R.id.titleText;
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

    public static final class Layouts {
        public static final int editScroll = R.layout.edit_scroll;
        public static final int formScroll = R.layout.form_scroll;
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
        public static final int webPanel = R.layout.web_panel;
    }

    public static final class Strings {
        public static final int app_name = R.string.app_name;
        public static final int app_version_info = R.string.app_version_info;
        public static final int device_info = R.string.device_info;
        public static final int locale_info = R.string.locale_info;
        public static final int os_version_info = R.string.os_version_info;
        public static final int support_mail_date_format = R.string.support_mail_date_format;
        public static final int support_mail_default_body = R.string.support_mail_default_body;
        public static final int support_mail_failed = R.string.support_mail_failed;
        public static final int support_mail_label = R.string.support_mail_label;
        public static final int support_mail_subject = R.string.support_mail_subject;
        public static final int support_mail_title = R.string.support_mail_title;
    }
}
