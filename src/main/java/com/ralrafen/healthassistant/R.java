package com.ralrafen.healthassistant;

public final class R {
  private R() {}

  public static final class color {
    public static int widget_bg = 0x7f030008;
    public static int widget_high = 0x7f030009;
    public static int widget_low = 0x7f03000a;
    public static int widget_muted = 0x7f03000b;
    public static int widget_ok = 0x7f03000c;
    public static int widget_text = 0x7f03000d;
    public static int window_background = 0x7f03000e;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f050007;
    public static int ic_launcher_foreground = 0x7f050008;
    public static int ic_stat_pulse = 0x7f050009;
    public static int widget_background = 0x7f050017;
    private drawable() {}
  }

  public static final class id {
    public static int widget_arrow = 0x7f060056;
    public static int widget_caption = 0x7f060057;
    public static int widget_root = 0x7f060058;
    public static int widget_value = 0x7f060059;
    private id() {}
  }

  public static final class layout {
    public static int widget_glucose = 0x7f080009;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;
    private mipmap() {}
  }

  public static final class string {
    public static int action_cancel = 0x7f0a0000;
    public static int action_hide = 0x7f0a0001;
    public static int action_paste = 0x7f0a0002;
    public static int action_save = 0x7f0a0003;
    public static int action_show = 0x7f0a0004;
    public static int alerts_allow = 0x7f0a0005;
    public static int alerts_basal_switch = 0x7f0a0006;
    public static int alerts_basal_text = 0x7f0a0007;
    public static int alerts_basal_title = 0x7f0a0008;
    public static int alerts_blocked = 0x7f0a0009;
    public static int alerts_card_body = 0x7f0a000a;
    public static int alerts_card_title = 0x7f0a000b;
    public static int alerts_channel_glucose = 0x7f0a000c;
    public static int alerts_channel_glucose_desc = 0x7f0a000d;
    public static int alerts_channel_reminders = 0x7f0a000e;
    public static int alerts_glucose_switch = 0x7f0a000f;
    public static int alerts_high_title = 0x7f0a0010;
    public static int alerts_low_title = 0x7f0a0011;
    public static int alerts_minutes_ago = 0x7f0a0012;
    public static int alerts_not_a_cgm_alarm = 0x7f0a0013;
    public static int alerts_open_settings = 0x7f0a0014;
    public static int alerts_urgent_low_title = 0x7f0a0015;
    public static int alerts_widget_hint = 0x7f0a0016;
    public static int app_name = 0x7f0a0018;
    public static int details_app_version = 0x7f0a0024;
    public static int details_bg_enabled = 0x7f0a0025;
    public static int details_bg_feature = 0x7f0a0026;
    public static int details_bg_grant = 0x7f0a0027;
    public static int details_bg_permission = 0x7f0a0028;
    public static int details_bg_status = 0x7f0a0029;
    public static int details_device_id = 0x7f0a002a;
    public static int details_device_id_none = 0x7f0a002b;
    public static int details_error = 0x7f0a002c;
    public static int details_key = 0x7f0a002d;
    public static int details_key_configured = 0x7f0a002e;
    public static int details_key_missing = 0x7f0a002f;
    public static int details_last_attempt = 0x7f0a0030;
    public static int details_last_fg_success = 0x7f0a0031;
    public static int details_last_message = 0x7f0a0032;
    public static int details_last_success = 0x7f0a0033;
    public static int details_manual_events = 0x7f0a0034;
    public static int details_manual_events_body = 0x7f0a0035;
    public static int details_manual_scalars = 0x7f0a0036;
    public static int details_manual_scalars_body = 0x7f0a0037;
    public static int details_manual_title = 0x7f0a0038;
    public static int details_no = 0x7f0a0039;
    public static int details_none = 0x7f0a003a;
    public static int details_pause_reason = 0x7f0a003b;
    public static int details_permissions = 0x7f0a003c;
    public static int details_progress = 0x7f0a003d;
    public static int details_sdk_status = 0x7f0a003e;
    public static int details_server = 0x7f0a003f;
    public static int details_subtitle = 0x7f0a0040;
    public static int details_summary = 0x7f0a0041;
    public static int details_sync_phase = 0x7f0a0042;
    public static int details_title = 0x7f0a0043;
    public static int details_work_state = 0x7f0a0044;
    public static int details_yes = 0x7f0a0045;
    public static int header_all_set = 0x7f0a0047;
    public static int header_subtitle = 0x7f0a0048;
    public static int header_tagline = 0x7f0a0049;
    public static int header_title = 0x7f0a004a;
    public static int inv_checked_at = 0x7f0a004d;
    public static int inv_empty = 0x7f0a004e;
    public static int inv_failed = 0x7f0a004f;
    public static int inv_has_data = 0x7f0a0050;
    public static int inv_loading = 0x7f0a0051;
    public static int inv_no_access = 0x7f0a0052;
    public static int inv_only_other_sources = 0x7f0a0053;
    public static int inv_other_sources_note = 0x7f0a0054;
    public static int inv_refresh = 0x7f0a0055;
    public static int inv_row_failed = 0x7f0a0056;
    public static int inv_row_latest = 0x7f0a0057;
    public static int inv_row_multiple_writers = 0x7f0a0058;
    public static int inv_row_no_access = 0x7f0a0059;
    public static int inv_row_none = 0x7f0a005a;
    public static int inv_sources = 0x7f0a005b;
    public static int inv_subtitle = 0x7f0a005c;
    public static int inv_title = 0x7f0a005d;
    public static int inv_type_basal_metabolic_rate = 0x7f0a005e;
    public static int inv_type_blood_pressure = 0x7f0a005f;
    public static int inv_type_body_fat = 0x7f0a0060;
    public static int inv_type_body_temperature = 0x7f0a0061;
    public static int inv_type_body_water_mass = 0x7f0a0062;
    public static int inv_type_bone_mass = 0x7f0a0063;
    public static int inv_type_exercise = 0x7f0a0064;
    public static int inv_type_heart_rate = 0x7f0a0065;
    public static int inv_type_hrv = 0x7f0a0066;
    public static int inv_type_lean_body_mass = 0x7f0a0067;
    public static int inv_type_resting_heart_rate = 0x7f0a0068;
    public static int inv_type_sleep = 0x7f0a0069;
    public static int inv_type_spo2 = 0x7f0a006a;
    public static int inv_type_steps = 0x7f0a006b;
    public static int inv_type_weight = 0x7f0a006c;
    public static int metric_basal_metabolic_rate = 0x7f0a00a5;
    public static int metric_blood_pressure = 0x7f0a00a6;
    public static int metric_body_fat = 0x7f0a00a7;
    public static int metric_body_temperature = 0x7f0a00a8;
    public static int metric_body_water_mass = 0x7f0a00a9;
    public static int metric_bone_mass = 0x7f0a00aa;
    public static int metric_exercise = 0x7f0a00ab;
    public static int metric_heart_rate = 0x7f0a00ac;
    public static int metric_hrv = 0x7f0a00ad;
    public static int metric_lean_body_mass = 0x7f0a00ae;
    public static int metric_resting_heart_rate = 0x7f0a00af;
    public static int metric_sleep = 0x7f0a00b0;
    public static int metric_spo2 = 0x7f0a00b1;
    public static int metric_steps = 0x7f0a00b2;
    public static int metric_weight = 0x7f0a00b3;
    public static int nav_sync = 0x7f0a00b4;
    public static int nav_sync_attention = 0x7f0a00b5;
    public static int nav_today = 0x7f0a00b6;
    public static int notice_key_removed = 0x7f0a00b9;
    public static int notice_key_saved = 0x7f0a00ba;
    public static int notice_save_failed = 0x7f0a00bb;
    public static int notice_url_reset = 0x7f0a00bc;
    public static int notice_url_saved = 0x7f0a00bd;
    public static int problem_health_connect_read = 0x7f0a00c0;
    public static int problem_health_connect_unavailable = 0x7f0a00c1;
    public static int problem_key_rejected = 0x7f0a00c2;
    public static int problem_other = 0x7f0a00c3;
    public static int problem_partial_read = 0x7f0a00c4;
    public static int problem_permission_revoked = 0x7f0a00c5;
    public static int problem_reconciliation = 0x7f0a00c6;
    public static int problem_server_error = 0x7f0a00c7;
    public static int problem_server_unreachable = 0x7f0a00c8;
    public static int rationale_close = 0x7f0a00cb;
    public static int rationale_how_body = 0x7f0a00cc;
    public static int rationale_how_title = 0x7f0a00cd;
    public static int rationale_title = 0x7f0a00ce;
    public static int rationale_what_body = 0x7f0a00cf;
    public static int rationale_what_title = 0x7f0a00d0;
    public static int share_failed = 0x7f0a00d2;
    public static int share_target_label = 0x7f0a00d3;
    public static int share_too_large = 0x7f0a00d4;
    public static int share_unsupported = 0x7f0a00d5;
    public static int step_access_body = 0x7f0a00d7;
    public static int step_access_grant = 0x7f0a00d8;
    public static int step_access_granted = 0x7f0a00d9;
    public static int step_access_install = 0x7f0a00da;
    public static int step_access_partial = 0x7f0a00db;
    public static int step_access_store_missing = 0x7f0a00dc;
    public static int step_access_sync_hint = 0x7f0a00dd;
    public static int step_access_title = 0x7f0a00de;
    public static int step_access_unavailable = 0x7f0a00df;
    public static int step_access_update_required = 0x7f0a00e0;
    public static int step_access_what = 0x7f0a00e1;
    public static int step_done = 0x7f0a00e2;
    public static int step_key_body = 0x7f0a00e3;
    public static int step_key_clipboard_empty = 0x7f0a00e4;
    public static int step_key_error_empty = 0x7f0a00e5;
    public static int step_key_error_malformed = 0x7f0a00e6;
    public static int step_key_error_prefix = 0x7f0a00e7;
    public static int step_key_field_hint = 0x7f0a00e8;
    public static int step_key_field_label = 0x7f0a00e9;
    public static int step_key_remove = 0x7f0a00ea;
    public static int step_key_replace = 0x7f0a00eb;
    public static int step_key_saved = 0x7f0a00ec;
    public static int step_key_title = 0x7f0a00ed;
    public static int step_number = 0x7f0a00ee;
    public static int step_server_advanced = 0x7f0a00ef;
    public static int step_server_body = 0x7f0a00f0;
    public static int step_server_current = 0x7f0a00f1;
    public static int step_server_default_note = 0x7f0a00f2;
    public static int step_server_error = 0x7f0a00f3;
    public static int step_server_error_http = 0x7f0a00f4;
    public static int step_server_field_hint = 0x7f0a00f5;
    public static int step_server_field_label = 0x7f0a00f6;
    public static int step_server_not_set = 0x7f0a00f7;
    public static int step_server_reset = 0x7f0a00f8;
    public static int step_server_title = 0x7f0a00f9;
    public static int step_sync_background = 0x7f0a00fa;
    public static int step_sync_background_body = 0x7f0a00fb;
    public static int step_sync_background_needs_permission = 0x7f0a00fc;
    public static int step_sync_background_unsupported = 0x7f0a00fd;
    public static int step_sync_background_waiting = 0x7f0a00fe;
    public static int step_sync_body = 0x7f0a00ff;
    public static int step_sync_busy = 0x7f0a0100;
    public static int step_sync_done = 0x7f0a0101;
    public static int step_sync_last_success = 0x7f0a0102;
    public static int step_sync_needs_previous = 0x7f0a0103;
    public static int step_sync_never = 0x7f0a0104;
    public static int step_sync_now = 0x7f0a0105;
    public static int step_sync_records = 0x7f0a0106;
    public static int step_sync_running = 0x7f0a0107;
    public static int step_sync_title = 0x7f0a0108;
    public static int web_error_body = 0x7f0a010e;
    public static int web_error_title = 0x7f0a010f;
    public static int web_no_site_body = 0x7f0a0110;
    public static int web_no_site_title = 0x7f0a0111;
    public static int web_open_sync = 0x7f0a0112;
    public static int web_retry = 0x7f0a0113;
    public static int week_action = 0x7f0a0114;
    public static int week_body = 0x7f0a0115;
    public static int week_needs_setup = 0x7f0a0116;
    public static int week_result_busy = 0x7f0a0117;
    public static int week_result_partial = 0x7f0a0118;
    public static int week_result_sent = 0x7f0a0119;
    public static int week_result_zero = 0x7f0a011a;
    public static int week_running = 0x7f0a011b;
    public static int week_title = 0x7f0a011c;
    public static int widget_caption = 0x7f0a011d;
    public static int widget_description = 0x7f0a011e;
    public static int widget_no_data = 0x7f0a011f;
    public static int widget_title = 0x7f0a0120;
    public static int widget_waiting = 0x7f0a0121;
    private string() {}
  }

  public static final class style {
    public static int Theme_HealthAssistant = 0x7f0b0008;
    private style() {}
  }

  public static final class xml {
    public static int glucose_widget_info = 0x7f0d0000;
    public static int site_file_paths = 0x7f0d0001;
    private xml() {}
  }
}
