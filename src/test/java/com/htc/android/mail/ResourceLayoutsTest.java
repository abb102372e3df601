package com.htc.android.mail;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Inflates every layout of R.layout and every preference screen, and checks that the views and
 * preferences the code looks up in them are there, of the types the code casts them to.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceLayoutsTest {

    private static final String PW = "com.htc.lib1.popup.widget.";
    private static final String W = "com.htc.android.mail.widget.";

    /** layout name -> "id Type" pairs that the code finds in it (Type: pw./w. prefix or android class). */
    private static final Map<String, String[]> LOOKUPS = new HashMap<>();

    private static void expect(String layout, String... idTypes) {
        LOOKUPS.put(layout, idTypes);
    }

    static {
        String[] setupBase = {"overlap w.MailOverLapLayout", "scrollView android.widget.ScrollView",
                "mailFooterBar w.MailFooterBar", "setup_wizard_desc_stub android.view.ViewStub"};
        expect("china139_creation", "confirmButton android.widget.Button", "cancelButton android.widget.Button");
        expect("common_account_item", "account pw.HtcListItem2LineText");
        expect("common_frame_menu_content", "listview pw.HtcListView");
        expect("common_htc_list_item_checkbox_1text", "checkBox pw.HtcCheckBox", "list_item_text pw.HtcListItem2LineText");
        expect("common_htc_list_item_radiobtn_2text", "radioBtn pw.HtcRadioButton", "list_item_text pw.HtcListItem2LineText");
        expect("common_htc_list_item_simple_dropdown_item_1line", "text pw.HtcListItem2LineText");
        expect("common_htc_list_item_text_checkbox", "htc_list_item_checkbox pw.HtcCheckBox",
                "htc_list_item_text pw.HtcListItem2LineText");
        expect("common_list_item_image_text", "icon pw.HtcListItemColorIcon", "text pw.HtcListItem2LineText");
        expect("common_list_item_image_text_dark", "icon pw.HtcListItemColorIcon", "text pw.HtcListItem2LineText");
        expect("common_mail_list_search_item", "text pw.HtcListItem2LineText", "stamp pw.HtcListItem7Badges1LineBottomStamp");
        expect("common_mail_simple_list_item", "list_item_image pw.HtcListItemTileImage", "list_item_text pw.HtcListItem2LineText");
        expect("common_provider_list_item", "provider_list_text pw.HtcListItemSingleText",
                "provider_list_icon pw.HtcListItemColorIcon");
        expect("common_recipient_dropdown_separator", "loading_text pw.HtcListItem1LineCenteredText");
        expect("common_restore_account_list_item", "text pw.HtcListItem2LineText", "icon pw.HtcListItemColorIcon");
        expect("common_select_default_account_list_item", "text pw.HtcListItem2LineText", "radioButton pw.HtcRadioButton");
        expect("dialog_listitem_radio", "@text1 pw.HtcListItemSingleText");
        expect("main_debug_activity", "version android.widget.TextView", "debug android.widget.CheckBox",
                "debug_detail android.widget.CheckBox", "debug_exchange android.widget.CheckBox",
                "rd_version android.widget.CheckBox", "overlap w.MailOverLapLayout");
        expect("main_easc_account_name", concat(setupBase, "edt_account_name pw.HtcAutoCompleteTextView",
                "set_default pw.HtcCheckBox", "set_default_listitem pw.HtcListItem",
                "set_default_text pw.HtcListItemSingleText", "default_account_divider android.view.View"));
        String[] incoming = {"server_label pw.HtcListItemLabeledLayout", "server pw.HtcAutoCompleteTextView",
                "in_emailaddr pw.HtcAutoCompleteTextView", "in_username pw.HtcAutoCompleteTextView",
                "protocol pw.HtcRimButton", "security_in pw.HtcRimButton", "port pw.HtcAutoCompleteTextView"};
        expect("main_ec_edit_account_incoming", concat(concat(setupBase, incoming), "password_block pw.HtcListItem",
                "in_password pw.HtcAutoCompleteTextView", "in_password_divider android.view.View"));
        expect("main_ec_new_account_incoming", concat(concat(setupBase, incoming), "password pw.HtcAutoCompleteTextView"));
        String[] outgoing = {"out_username_block pw.HtcListItem", "out_username_label pw.HtcListItemLabeledLayout",
                "out_username pw.HtcAutoCompleteTextView", "out_username_divider android.view.View",
                "out_password_block pw.HtcListItem", "out_password_label pw.HtcListItemLabeledLayout",
                "out_password_divider android.view.View", "outbound_server pw.HtcAutoCompleteTextView",
                "require_login pw.HtcCheckBox", "require_login_listitem pw.HtcListItem",
                "account_detail_require_login_text pw.HtcListItemSingleText", "security_out pw.HtcRimButton",
                "outbound_port pw.HtcAutoCompleteTextView"};
        expect("main_ec_edit_account_outgoing", concat(concat(setupBase, outgoing), "out_password pw.HtcAutoCompleteTextView"));
        expect("main_ec_new_account_outgoing", concat(concat(setupBase, outgoing), "password pw.HtcAutoCompleteTextView"));
        String[] save = {"name pw.HtcAutoCompleteTextView", "desc pw.HtcAutoCompleteTextView",
                "default_account pw.HtcCheckBox", "default_account_listitem pw.HtcListItem",
                "ec_default_account pw.HtcListItemSingleText", "default_account_divider android.view.View"};
        expect("main_ec_edit_account_save_settings", concat(setupBase, save));
        expect("main_ec_new_account_save_settings", concat(setupBase, save));
        expect("main_fragment_container", "overlap w.MailOverLapLayout", "fragmentContainer android.view.ViewGroup");
        expect("specific_frame_menu", "sliding_menu android.widget.LinearLayout", "drawer_title android.widget.LinearLayout");
        expect("main_hux_server_setting_switch_activity", "testing_server_setting pw.HtcCheckBox",
                "testing_server_setting_listitem pw.HtcListItem", "enable_testing_server_setting pw.HtcListItem2LineText",
                "overlap w.MailOverLapLayout");
        expect("main_landing_page", "container android.widget.LinearLayout", "textView android.widget.TextView",
                "permissionButton pw.HtcRimButton");
        expect("main_mail_search_activity", "overlap w.MailOverLapLayout", "list pw.HtcListView");
        expect("main_manage_recipient_tab", "list pw.HtcListView", "emptyView pw.HtcEmptyView");
        expect("main_oauth_authentication_activity", "overlap w.MailOverLapLayout", "webview android.webkit.WebView");
        expect("main_out_of_office", "btn_oof_status pw.HtcRimButton", "overlap w.MailOverLapLayout",
                "start_time_text pw.HtcRimButton", "start_time2_text pw.HtcRimButton", "end_time_text pw.HtcRimButton",
                "end_time2_text pw.HtcRimButton", "mailFooterBar w.MailFooterBar", "etOofMessage pw.HtcEditText",
                "etOofMessage_external pw.HtcEditText", "chk_reply_external pw.HtcCheckBox",
                "chk_reply_external_layout android.widget.LinearLayout", "external_recipient android.widget.TextView",
                "startTimeBlock android.view.View", "start_time_divider android.view.View", "endTimeBlock android.view.View",
                "end_time_divider android.view.View", "reply_block android.view.View", "external_reply_divider android.view.View");
        expect("main_read_screen_detail_fragment", "@list android.widget.ListView", "@empty pw.HtcEmptyView");
        expect("main_select_account_activity", "overlap w.MailOverLapLayout", "accountlist pw.HtcListView");
        expect("main_server_setting", concat(setupBase, "mainScreen android.widget.LinearLayout",
                "edt_accountname pw.HtcAutoCompleteTextView", "edt_email_addr pw.HtcAutoCompleteTextView",
                "edt_exchange_svr pw.HtcAutoCompleteTextView", "edt_user_id pw.HtcAutoCompleteTextView",
                "password pw.HtcAutoCompleteTextView", "edt_domain_name pw.HtcAutoCompleteTextView",
                "chk_use_ssl pw.HtcCheckBox", "chk_use_ssl_listitem pw.HtcListItem", "use_ssl pw.HtcListItemSingleText",
                "cert_label android.widget.TextView", "btn_select_cert pw.HtcRimButton", "btn_remove_cert pw.HtcImageButton",
                "tv_email_addr pw.HtcListItemLabeledLayout", "tv_exchange_svr pw.HtcListItemLabeledLayout",
                "tv_user_id pw.HtcListItemLabeledLayout", "tv_user_pwd pw.HtcListItemLabeledLayout",
                "tv_accountname pw.HtcListItemLabeledLayout", "li_domain_name android.view.View",
                "domain_divider android.view.View", "show_pwd_listitem android.view.View", "li_accountname android.view.View",
                "account_name_divider android.view.View", "show_cert_layout android.widget.LinearLayout",
                "btn_cert_alias_cert pw.HtcRimButton"));
        expect("main_synchronization_setting", concat(setupBase, "list_schedule pw.HtcListView",
                "list_sync_source pw.HtcListView"));
        expect("search_server_mail_picker", "progress android.widget.ProgressBar", "search_box com.htc.widget.SearchBoxView",
                "search_go_btn android.widget.Button", "@empty android.widget.TextView", "title android.widget.TextView",
                "title_shadow android.widget.TextView", "@list com.htc.widget.HtcListView");
        expect("simple_dropdown_item_1line_2", "@text1 android.widget.TextView");
        String[] accountItem = {"text pw.HtcListItem2LineText", "bubble android.widget.TextView",
                "icon pw.HtcListItemColorIcon", "folder pw.HtcIconButton"};
        expect("specific_account_address_list_item", accountItem);
        expect("specific_account_address_list_item_dark", accountItem);
        expect("specific_account_setup_showpwd", "password pw.HtcAutoCompleteTextView", "show_pwd pw.HtcCheckBox",
                "show_pwd_listitem android.widget.LinearLayout");
        expect("specific_attach_list_item", "attachLayoutView w.simpleListItem.AttachmentSimpleListItem",
                "attachListDivider android.view.View");
        expect("specific_checkbox_preference", "control_layout android.widget.LinearLayout", "checkbox android.widget.CheckBox");
        expect("specific_radio_button_preference", "control_layout android.widget.LinearLayout",
                "radio_btn android.widget.RadioButton");
        expect("specific_compose_activity_quoted_area", "quoted_text_header pw.HtcListItem",
                "quoted_text_label pw.HtcListItem2LineText", "quoted_text_delete pw.HtcImageButton",
                "quoted_text_header_divider android.view.View", "quoted_header_pannel_from_block pw.HtcListItem",
                "quoted_from pw.HtcEditText", "quoted_from_button pw.HtcImageButton",
                "quoted_header_pannel_date_block pw.HtcListItem", "quoted_date pw.HtcEditText",
                "compose_activity_quoted_area_detail android.view.ViewStub");
        expect("specific_compose_quoted_area_detail", "quoted_detail_layout w.SlideAnimationLayout",
                "quoted_from_bottom android.view.View", "quoted_to_block pw.HtcListItem", "quoted_to pw.HtcEditText",
                "quoted_to_divider android.view.View", "quoted_cc_block pw.HtcListItem", "quoted_cc pw.HtcEditText",
                "quoted_cc_divider android.view.View", "quoted_subject_block pw.HtcListItem", "quoted_subject pw.HtcEditText");
        expect("specific_compose_activity_style_bar", "landing_style_bar_picker pw.HtcImageButton", "divider android.view.View",
                "compose_activity_style_bar_detail android.view.ViewStub");
        expect("specific_compose_style_bar_detail", "landing_font_size pw.HtcImageButton", "landing_text_color pw.HtcImageButton",
                "landing_font_style pw.HtcImageButton", "landing_text_alignment pw.HtcImageButton",
                "landing_text_highlight_color pw.HtcImageButton", "landing_resize_image pw.HtcImageButton",
                "landing_redraw_image pw.HtcImageButton");
        expect("specific_compose_activity_style_bar_image_item", "icon pw.HtcImageButton");
        expect("main_compose_activity", "composeMain w.ComposeScrollView", "overlap w.MailOverLapLayout",
                "recipient_block_to com.htc.lib1.cc.widget.recipientblock.RecipientBlock", "list_subject_block pw.HtcListItem",
                "list_subject android.widget.LinearLayout", "subject_text pw.HtcEditText",
                "web_body_text_container android.widget.FrameLayout", "composeFooterBar w.MailFooterBar",
                "compose_recipient_block android.view.View", "compose_priority_layout android.view.ViewStub",
                "compose_activity_meeting android.view.ViewStub", "compose_activity_quoted_area_layout android.view.ViewStub",
                "compose_recipient_cc_bcc_block android.view.ViewStub", "resizeViewStub android.view.ViewStub",
                "compose_activity_style_bar_in_top android.view.ViewStub", "compose_activity_dummy_view android.view.ViewStub",
                "fullScreenWebView android.view.ViewStub");
        expect("specific_compose_recipient_cc_bcc", "recipient_block_cc com.htc.lib1.cc.widget.recipientblock.RecipientBlock",
                "recipient_block_bcc com.htc.lib1.cc.widget.recipientblock.RecipientBlock");
        expect("specific_compose_priority", "priority_image android.widget.ImageView", "priority_text android.widget.TextView");
        expect("specific_compose_meeting_block", "where_text_label android.widget.TextView", "meeting_location pw.HtcEditText",
                "meeting_location_picker pw.HtcImageButton", "btnCheckCalendar pw.HtcRimButton",
                "start_time_text pw.HtcRimButton", "start_time2_text pw.HtcRimButton", "end_time_text pw.HtcRimButton",
                "end_time2_text pw.HtcRimButton", "meeting_block_layout android.view.View",
                "meetingStartTime pw.HtcListItemLabeledLayout", "meetingStartTimeBtns android.view.View",
                "meetingEndTime pw.HtcListItemLabeledLayout", "meetingEndTimeBtns android.view.View",
                "startTimeBlock android.view.View", "endTimeBlock android.view.View", "locationBlock android.view.View",
                "checkCalendarBlock android.view.View", "checkCalendarBlock_divider android.view.View");
        expect("specific_compose_quoted_area_stub", "quoted_text_label pw.HtcListItem2LineText");
        expect("specific_ec_new_account_setup", concat(setupBase, "emailaddress pw.HtcAutoCompleteTextView",
                "email_password w.AccountSetupPasswordItem", "password pw.HtcAutoCompleteTextView"));
        expect("specific_hux_account_detail", "overlap w.MailOverLapLayout", "emailaddress pw.HtcAutoCompleteTextView",
                "password_layout w.AccountSetupPasswordItem", "account_name pw.HtcAutoCompleteTextView",
                "your_name pw.HtcAutoCompleteTextView", "screen2 android.widget.LinearLayout",
                "screen3 android.widget.LinearLayout", "screen4 android.widget.LinearLayout",
                "screen_1_listView pw.HtcListView", "screen_2_1_listView pw.HtcListView", "default_account pw.HtcCheckBox",
                "default_account_listitem pw.HtcListItem", "ec_default_account pw.HtcListItem2LineText",
                "edit_email pw.HtcAutoCompleteTextView", "edit_pwd pw.HtcAutoCompleteTextView",
                "edit_accountName pw.HtcAutoCompleteTextView", "edit_your_name pw.HtcAutoCompleteTextView",
                "update_pwd pw.HtcCheckBox", "update_pwd_text pw.HtcListItem2LineText", "update_pwd_listitem pw.HtcListItem",
                "setup_wizard_desc_stub android.view.ViewStub", "edit_pwd_desc android.view.View",
                "otherScreens android.view.View", "footer w.AbstractMailFooterBar");
        expect("specific_restore_account_enter_pwd", "restore_email pw.HtcListItemSingleText", "reset_pwd pw.HtcAutoCompleteTextView",
                "show_reset_pwd pw.HtcCheckBox", "show_reset_pwd_listitem android.widget.LinearLayout",
                "dialog_password_layout android.view.View");
        expect("specific_mail_download_attach_dialog_layout", "mail_dl_attach_list android.widget.ListView");
        expect("specific_mail_download_attach_dialog_signlechoice", "@text1 android.widget.TextView");
        expect("specific_mail_download_attach_list_foot", "mail_dl_attach_wifi_cb android.widget.CheckBox");
        expect("specific_mail_list_sort_indicator", "left_text android.widget.TextView", "right_text android.widget.TextView",
                "right_icon android.widget.ImageView");
        expect("specific_mail_meeting_detail_item", "meeting_start_time android.widget.TextView",
                "meeting_end_time android.widget.TextView", "meeting_location android.widget.TextView");
        expect("specific_mail_progress_anim_btn", "relatedAttachBtn pw.HtcRimButton");
        expect("specific_read_action_list_item", "img android.widget.ImageView", "primarytext android.widget.TextView",
                "secondary_text android.widget.TextView", "text android.widget.LinearLayout");
        expect("specific_read_item_header", "contactImage pw.HtcListItemQuickContactBadge", "itemText pw.HtcListItem2LineText",
                "flag android.view.View", "timeStamp android.widget.TextView");
        expect("specific_read_recipient_bar", "primary_text android.widget.TextView", "secondary_text android.widget.TextView");
        expect("specific_read_screen_expand_item", "itemHeader w.ReadItemHeader", "inlineActionBar w.ReadRecipientBar",
                "content android.view.View", "messageActionBar android.view.ViewStub",
                "getunfinishedBtnStub android.view.ViewStub", "attachmentBar android.view.ViewStub",
                "tagBar android.view.ViewStub", "readscreenMeetingLayout android.view.ViewStub",
                "checkCalendarLayout android.view.ViewStub", "relatedAttachLayout android.view.ViewStub");
        expect("specific_read_screen_message_action_bar", "indicatorBtn pw.HtcImageButton", "showAllText android.widget.TextView",
                "showAllBtn android.widget.LinearLayout");
        expect("specific_server_setting_atuodiscover", concat(setupBase, "mainScreen android.widget.LinearLayout",
                "email_password w.AccountSetupPasswordItem", "edt_email_addr pw.HtcAutoCompleteTextView",
                "li_service pw.HtcListItem", "tv_service pw.HtcListItemLabeledLayout", "btn_service pw.HtcRimButton",
                "divider_service android.view.View"));
        expect("test_folder_action_bar", "action_bar_title android.widget.TextView", "action_bar_edit android.widget.EditText",
                "action_bar_add android.widget.Button");
        expect("test_folder_manager", "list android.widget.ListView");
        expect("test_folder_list_item", "mailbox_name android.widget.TextView");
    }

    private static String[] concat(String[] a, String... b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Root types that the code casts a layout's root (or the ViewStub that inflates it) to. */
    private static final Map<String, String> ROOTS = new HashMap<>();
    static {
        ROOTS.put("common_mail_footer_button", "pw.HtcFooterButton");
        ROOTS.put("common_account_separator_list_item", "pw.HtcListItemSeparator");
        ROOTS.put("common_account_separator_list_item_dark", "pw.HtcListItemSeparator");
        ROOTS.put("common_htc_list_item_checkbox_1text", "pw.HtcListItem");
        ROOTS.put("common_htc_list_item_radiobtn_2text", "pw.HtcListItem");
        ROOTS.put("specific_mail_list_dropdown_auto", "com.htc.android.mail.autotest.MailListDropDownISREntry");
        ROOTS.put("specific_read_screen_expand_item_layout", "w.ReadScreenExpandItem");
        ROOTS.put("specific_read_screen_collapse_item_layout", "w.ReadScreenCollapseItem");
        ROOTS.put("specific_setup_wizard_desc", "android.widget.TextView");
        ROOTS.put("specific_compose_style_bar_stub", "w.ComposeStyleBar");
        ROOTS.put("specific_compose_quoted_area_stub", "w.ComposeQuotedArea");
        ROOTS.put("specific_compose_resize_view", "w.ComposeResizeView");
        ROOTS.put("specific_compose_full_screen", "android.widget.FrameLayout");
        ROOTS.put("specific_read_message_action_bar_stub", "w.ReadScreenMessageActionBar");
        ROOTS.put("specific_read_get_remaining_stub", "w.MailProgressAnimBtn");
        ROOTS.put("specific_read_action_item_stub", "w.ReadActionListItem");
        ROOTS.put("specific_read_meeting_stub", "w.MailMeetingDetailItem");
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        if (name.startsWith("pw.")) name = PW + name.substring(3);
        else if (name.startsWith("w.")) name = W + name.substring(2);
        return Class.forName(name);
    }

    private static int id(Context context, String name) {
        if (name.startsWith("@")) return context.getResources().getIdentifier(name.substring(1), "id", "android");
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    @Test
    public void everyLayoutInflatesWithTheViewsItsCodeLooksUp() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.HtcDeviceDefault);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failures = new ArrayList<>();
        int checked = 0;
        for (Field f : R.layout.class.getFields()) {
            String name = f.getName();
            View root;
            try {
                root = inflater.inflate(f.getInt(null), new FrameLayout(context), false);
            } catch (RuntimeException e) {
                // <merge> layouts need a parent to attach to
                try {
                    root = inflater.inflate(f.getInt(null), new FrameLayout(context), true);
                } catch (RuntimeException e2) {
                    Throwable cause = e2;
                    while (cause.getCause() != null) cause = cause.getCause();
                    failures.add(name + ": does not inflate: " + cause);
                    continue;
                }
            }
            if (ROOTS.containsKey(name) && !type(ROOTS.get(name)).isInstance(root)) {
                failures.add(name + ": root is " + root.getClass().getName() + ", not " + ROOTS.get(name));
            }
            String[] lookups = LOOKUPS.get(name);
            if (lookups == null) continue;
            for (String lookup : lookups) {
                String[] p = lookup.split(" ");
                View found = root.findViewById(id(context, p[0]));
                if (found == null) failures.add(name + ": no view " + p[0]);
                else if (!type(p[1]).isInstance(found))
                    failures.add(name + ": " + p[0] + " is " + found.getClass().getName() + ", not " + p[1]);
                checked++;
            }
        }
        for (String name : LOOKUPS.keySet()) {
            if (context.getResources().getIdentifier(name, "layout", context.getPackageName()) == 0)
                failures.add(name + ": no such layout");
        }
        if (!failures.isEmpty()) fail(failures.size() + " problems:\n" + String.join("\n", failures));
        assertTrue("looked up " + checked, checked > 300);
    }

    private static final String CP = "com.htc.lib1.cc.widget.preference.";

    /** preference screen -> "key Type" pairs that the fragments find in it. */
    private static final Map<String, String[]> KEYS = new HashMap<>();
    static {
        String[] frequency = {"frequency_peak_time HtcListPreference", "frequency_off_peak_time HtcListPreference"};
        String[] peak = {"peak_days HtcPreference", "peak_time_start HtcPreference", "peak_time_end HtcPreference"};
        String[] easCommon = concat(frequency, "mail_download_days HtcPreference", "peak_time_setting HtcPreference",
                "mail_formats HtcListPreference", "mail_download_sizes HtcListPreference",
                "mail_download_attach_sizes w.MailDLAttachPreference");
        KEYS.put("mailsettings", new String[] {"account_info HtcPreference", "receive_send HtcPreference",
                "display_setting HtcPreference", "misc HtcPreference", "account_detail_delete_account HtcPreference"});
        KEYS.put("miscsettings", new String[] {"account_detail_email_notifications HtcCheckBoxPreference",
                "account_detail_play_notify_sound HtcCheckBoxPreference", "account_detail_notify_sound HtcPreference",
                "account_detail_notify_vibrate HtcCheckBoxPreference"});
        KEYS.put("receivesendsettings", concat(frequency, "account_detail_fetch_type HtcPreference",
                "PreferenceCategory_title_sync_settings HtcPreferenceCategory",
                "account_refresh_mail_when_open_folder HtcCheckBoxPreference",
                "hux_account_detail_download_days HtcListPreference", "hux_account_folder_to_sync HtcPreference",
                "PreferenceCategory_title HtcPreferenceCategory", "account_detail_auto_download_message HtcCheckBoxPreference",
                "PreferenceCategory_title_send HtcPreferenceCategory", "hux_unified_settings_verbiage HtcPreference",
                "PreferenceCategory_title_sync_hux_settings HtcPreferenceCategory",
                "mail_download_attach_sizes w.MailDLAttachPreference", "account_reply_with_text_value HtcCheckBoxPreference",
                "account_detail_mailsize_value HtcListPreference", "account_detail_poll_frequency_value HtcPreference"));
        KEYS.put("foldersyncsetting", new String[] {"Preference_Category_fetch_type HtcPreferenceCategory",
                "Preference_Category_folder_to_sync HtcPreferenceCategory"});
        KEYS.put("easc_setting_home", concat(easCommon, "server_setting HtcPreference", "conflict_resolve HtcListPreference",
                "cal_sync_days HtcListPreference", "cal_sync_body_format HtcListPreference"));
        KEYS.put("easc_receivesendsetting", concat(easCommon, "refresh_mail_when_open HtcCheckBoxPreference",
                "account_reply_with_text_value HtcCheckBoxPreference",
                "account_detail_always_bcc_myself_value HtcCheckBoxPreference",
                "account_detail_auto_download_message HtcCheckBoxPreference",
                "PreferenceCategory_title_receive_settings HtcPreferenceCategory"));
        KEYS.put("easc_peak_time_setting", peak);
        KEYS.put("easc_peak_time_setting2", concat(frequency, peak));
    }

    @Test
    public void preferenceScreensHoldTheKeysTheirFragmentsFind() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Preference);
        // PreferenceManager's constructor and inflateFromResource are hidden; the framework calls them the same way.
        java.lang.reflect.Constructor<PreferenceManager> ctor = PreferenceManager.class.getDeclaredConstructor(Context.class);
        ctor.setAccessible(true);
        java.lang.reflect.Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource",
                Context.class, int.class, PreferenceScreen.class);
        inflate.setAccessible(true);
        List<String> failures = new ArrayList<>();
        for (Map.Entry<String, String[]> e : KEYS.entrySet()) {
            int res = context.getResources().getIdentifier(e.getKey(), "xml", context.getPackageName());
            PreferenceScreen screen;
            try {
                screen = (PreferenceScreen) inflate.invoke(ctor.newInstance(context), context, res, null);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                Throwable cause = ex;
                while (cause.getCause() != null) cause = cause.getCause();
                failures.add(e.getKey() + ": does not inflate: " + cause);
                continue;
            }
            for (String lookup : e.getValue()) {
                String[] p = lookup.split(" ");
                Preference found = screen.findPreference(p[0]);
                Class<?> want = p[1].startsWith("w.") ? type(p[1]) : Class.forName(CP + p[1]);
                if (found == null) failures.add(e.getKey() + ": no preference " + p[0]);
                else if (!want.isInstance(found)) failures.add(e.getKey() + ": " + p[0] + " is " + found.getClass().getName());
                else if (found instanceof ListPreference) {
                    // the fragments call setValueIndex, which reads the entry values
                    ListPreference list = (ListPreference) found;
                    if (list.getEntries() == null || list.getEntryValues() == null
                            || list.getEntries().length != list.getEntryValues().length)
                        failures.add(e.getKey() + ": " + p[0] + " has no matching entries and values");
                }
            }
        }
        if (!failures.isEmpty()) fail(failures.size() + " problems:\n" + String.join("\n", failures));
    }

    @Test
    public void arraysHoldTheEntriesTheirUsersIndex() {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // SearchFilterAdapter reads positions 0..3 and 0..6; SynchronizationSetting falls back to entry 5.
        assertTrue(res.getStringArray(R.array.search_filter_search_in).length >= 4);
        assertTrue(res.getStringArray(R.array.search_filter_filter_by).length >= 7);
        assertTrue(res.getStringArray(R.array.scheduling_entries).length >= 6);
        // every scheduling value parses as a schedule code, one entry per value
        String[] values = res.getStringArray(R.array.scheduling_values);
        assertTrue(values.length == res.getStringArray(R.array.scheduling_entries).length);
        for (String v : values) Integer.parseInt(v);
        // peak days are shown Monday first, seven of them
        assertTrue(res.getStringArray(R.array.days_of_week_short).length == 7);
        // day counts 1..5 and 0 map to positions 0..5; server options -1..5 and 0 to positions 0..6
        assertTrue(res.getStringArray(R.array.mail_dl_days_entries).length == 6);
        assertTrue(res.getStringArray(R.array.eas_account_fetch_mail_labels_default).length == 7);
        // folder options have one leading "default" entry before the fetch options
        assertTrue(res.getStringArray(R.array.account_detail_fetch_mail_labels_default).length
                == res.getStringArray(R.array.account_detail_fetch_mail_by_number_labels).length + 1);
        assertTrue(res.getStringArray(R.array.account_detail_fetch_mail_by_day_labels_default).length
                == res.getStringArray(R.array.account_detail_fetch_mail_labels_default_values).length);
        // the attachment size list runs to index 6; the plain and MIME size lists to 9 and 8
        assertTrue(res.getStringArray(R.array.mail_dl_attach_entries).length == 7);
        assertTrue(res.getStringArray(R.array.mail_dl_size_entries).length == 10);
        assertTrue(res.getStringArray(R.array.mail_mime_dl_size_entries).length == 9);
        // the drawing entry of the picture menu is found by its text and removed when no drawing app exists
        assertTrue(java.util.Arrays.asList(res.getStringArray(R.array.compose_attachment_picture))
                .contains(res.getString(R.string.insert_drawing)));
    }
}
