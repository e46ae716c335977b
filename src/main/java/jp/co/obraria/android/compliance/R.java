package jp.co.obraria.android.compliance;

public final class R {
	/**
	 * String
	 *
	 */
	public static final class string {
		public static final int app_name							= 0x7f0a0000;
		public static final int agreement_agree						= 0x7f0a0002;
		public static final int agreement_decline					= 0x7f0a0003;
		public static final int agreement_title						= 0x7f0a0001;
		public static final int agreement_age_policy				= 0x7f0a0004;
		public static final int retry								= 0x7f0a0015;
		public static final int age_conf_title						= 0x7f0a0005;
		public static final int age_conf_confirmation				= 0x7f0a0006;
		public static final int age_conf_cancel						= 0x7f0a0007;
		public static final int age_conf_text1						= 0x7f0a0008;
		public static final int age_conf_month						= 0x7f0a000b;
		public static final int age_conf_year						= 0x7f0a000a;
		public static final int age_conf_a_d						= 0x7f0a0009;
		public static final int age_regist_title					= 0x7f0a000c;
		public static final int age_regist_text2					= 0x7f0a000d;
		public static final int age_regist_text3					= 0x7f0a000e;
		public static final int age_regist_birth_year_month_text	= 0x7f0a000f;
		public static final int age_regist_age_text					= 0x7f0a0010;
		public static final int age_regist_registration				= 0x7f0a0013;
		public static final int age_regist_age						= 0x7f0a0011;
		public static final int age_regist_text4					= 0x7f0a0012;
		public static final int age_regist_date_format				= 0x7f0a0014;
		public static final int minor_conf_title					= 0x7f0a0016;
		public static final int minor_conf_agree					= 0x7f0a0017;
		public static final int minor_conf_decline					= 0x7f0a0018;
		public static final int minor_error_title					= 0x7f0a0019;
		public static final int minor_error_close					= 0x7f0a001a;
		public static final int age_conf_error01					= 0x7f0a001b;
		public static final int age_conf_error02					= 0x7f0a001c;
		public static final int minor_conf_url						= 0x7f0a001d;
		public static final int minor_error_url						= 0x7f0a001e;
	}
	
	/**
	 * ID
	 *
	 */
	public static final class id {
		public static final int layout_base 			= 0x7f0e002c;
		public static final int action_area 			= 0x7f0e002d;
		public static final int dialog_negative_button 	= 0x7f0e002e;
		public static final int dialog_positive_button 	= 0x7f0e002f;
		public static final int linearlayout_base 		= 0x7f0e0030;
		public static final int btn_agree 				= 0x7f0e0044;
		public static final int btn_decline 			= 0x7f0e0043;
		public static final int dialog_layout_base 		= 0x7f0e0045;
		public static final int dialog_main_content_linearlayout = 0x7f0e0047;
		public static final int daialog_action_area 	= 0x7f0e0048;
		public static final int dialog_neutral_button 	= 0x7f0e0049;
		public static final int dialog_title_textview 	= 0x7f0e0046;
		public static final int main_content 			= 0x7f0e0032;
		public static final int age_conf_text1 			= 0x7f0e0031;
		public static final int age_conf_month_spinner 	= 0x7f0e0036;
		public static final int age_conf_year_spinner 	= 0x7f0e0034;
		public static final int age_conf_month 			= 0x7f0e0037;
		public static final int age_conf_year 			= 0x7f0e0035;
		public static final int age_conf_a_d 			= 0x7f0e0033;
		public static final int age_conf_text_error 	= 0x7f0e0038;
		public static final int age_regist_text2 		= 0x7f0e0039;
		public static final int age_regist_text3 		= 0x7f0e003a;
		public static final int arg_regist_table_layout = 0x7f0e003b;
		public static final int age_regist_birth_year_month_text = 0x7f0e003c;
		public static final int age_regist_birth_year_month = 0x7f0e003d;
		public static final int age_regist_age_text 	= 0x7f0e003e;
		public static final int age_regist_age 			= 0x7f0e003f;
		public static final int age_regist_text4 		= 0x7f0e0040;
		/** textView_agepolicy */
		public static final int textView_agepolicy 		= 0x7f0e0042;
		/** webview_base */
		public static final int webview_base     		= 0x7f0e004a;
		/** progress_bar */
		public static final int progress_bar     		= 0x7f0e004d;
		/** age_regist_text_error */
		public static final int age_regist_text_error   = 0x7f0e0041;
		/** retry_button */
		public static final int retrybutton   		    = 0x7f0e004b;
		/** webview */
		public static final int webview		    	    = 0x7f0e004c;
		
	}
	
	/**
	 * Dimen
	 *
	 */
	public static final class dimen {
		/** dimen size  */
		public static final int dialog_action_area						= 0x7f0c0002;
		/** dimen size  */
		public static final int dialog_button_height					= 0x7f0c0001;
		/** dimen size  */
		public static final int dialog_padding_around_button			= 0x7f0c0000;
		/** dimen size  */
		public static final int dialog_padding_around_content_area		= 0x7f0c0004;
		/** dimen size  */
		public static final int dialog_padding_bet_title_body			= 0x7f0c0003;
		/** dimen size  */
		public static final int dialog_spinner_width_year				= 0x7f0c0005;
		/** dimen size  */
		public static final int dialog_spinner_width_month				= 0x7f0c0006;
		/** dimen size  */
		public static final int dialog_button_min_width					= 0x7f0c0007;
		/** dimen size  */
		public static final int dialog_default_text_size				= 0x7f0c0008;
		/** dimen size  */
		public static final int dialog_min_text_size					= 0x7f0c0009;
		/** dimen size  */
		public static final int dialog_large_text_size					= 0x7f0c000a;
		/** dimen size  */
		public static final int dialog_padding_around_content_area2		= 0x7f0c000b;
	}
	
	/**
	 * Layout
	 *
	 */
	public static final class layout {
		/** agreement footer layout */
		public static final int layout_agreement_footer = 0x7f040003;
		/** dialog layout*/
		public static final int layout_dialog = 0x7f040004;
		/** minor conf layout*/
		public static final int layout_minor_conf_dialog = 0x7f040005;
		/** age conf layout*/
		public static final int layout_age_conf_dialog = 0x7f040001;
		/** age regist dialog layout*/
		public static final int layout_age_regist_dialog = 0x7f040002;
	}
	
	/**
	 * Color
	 *
	 */
	public static final class color {
		/** base background*/
		public static final int agreement_dialog_base_background = 0x7f0b0000;
		/** base background*/
		public static final int minors_dialog_base_background = 0x7f0b0001;
	}
	
	/**
	 * Int
	 *
	 */
	public static final class integer {
		/** min year*/
		public static final int min_year = 0x7f0d0001;
		/** max year*/
		public static final int max_year = 0x7f0d0000;
	}
}
