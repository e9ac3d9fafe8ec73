package com.example.mmm_android_lib_v1;

public final class R {
	public static final class color {
		public static final int black 	= 2131034129;
		public static final int gray 	= 2131034130;
		public static final int white 	= 2131034128;
		public static final int light_blue 	= 2131034131;
		public static final int color_01 = 2131034132;
	}
	public static final class drawable {
		public static final int default_head 			= 2130837604;
		public static final int default_list_item 		= 2130837605;
		public static final int dot_focused 			= 2130837610;
		public static final int dot_normal 				= 2130837611;
		public static final int wheel_bg 				= 2130837962;
		public static final int wheel_val 				= 2130837963;
		public static final int load_failed 			= 2130837627;
		public static final int load_succeed 			= 2130837628;
		public static final int loading_bg 				= 2130837630;
		public static final int loading 				= 2130837629;
		public static final int no_photo 				= 2130837653;
		public static final int pull_icon_big 			= 2130837668;
		public static final int pullup_icon_big 		= 2130837669;
		public static final int refresh_failed 			= 2130837810;
		public static final int refresh_succeed 		= 2130837811;
		public static final int refreshing 				= 2130837812;
		public static final int smile 					= 2130837816;
		public static final int delete 					= 2130837607;
		public static final int back 					= 2130837507;
		public static final int sure 					= 2130837818;
		public static final int update 					= 2130837960;
		public static final int face 					= 2130837612;
		public static final int border_radius_normal 	= 2130837509;
		
	}
	
	public static final class id {
		public static final int mPromptRelativeLayout 				= 2131362167;
		public static final int mPromptMessageRelativeLayout 		= 2131362163;
		public static final int mPromptMessageLoadingRelativeLayout = 2131362162;
		public static final int mPromptMessageProgressBar 			= 2131362164;
		public static final int mPromptMessageImageView 			= 2131362165;
		public static final int mPromptMessageTextView 				= 2131362166;
		public static final int mPromptMessageFaceImageView 		= 2131362168;
		
		public static final int mErrorMsgTextView 			= 2131362169;
		public static final int mTitleTextView 		= 2131361862;
		public static final int mRemarkTextView 	= 2131361873;
		public static final int mNameTextView 		= 2131361871;
		public static final int mCreatedtTextView 	= 2131361917;
		public static final int mPriceTextView 		= 2131362119;
		public static final int mMarketTextView 	= 2131362118;
		public static final int mIdTextView 		= 2131362116;
		public static final int mClassImageView 	= 2131362117;
		public static final int mImageView 			= 2131361949;
		public static final int mTextView 			= 2131361932;
		public static final int mLinearLayout 		= 2131361943;
		
		public static final int mAlertDialogRelativeLayout 	= 2131361963;
		public static final int mAlertDialogLinearLayout 	= 2131361965;
		
		public static final int mAlertDialogButton 			= 2131361964;
		public static final int mAlterDialogTitleTextView 	= 2131361966;
		
		public static final int mAlterDialogMessageTextView = 2131361967;
		public static final int mAlterDialogCancelTextView 	= 2131361968;
		public static final int mAlterDialogSureTextView 	= 2131361969;
		
		public static final int mCustonLeftImageView 		= 2131361970;
		
		public static final int mCustomNavTitleTextView 	= 2131361971;
		public static final int mRightTextView 		= 2131361972;
		public static final int mRightImageView 	= 2131361973;
		public static final int HorizontalSlideRelative 		= 2131362058;
		public static final int mCustomSpace 				= 2131362060;
		public static final int horizontalslide_viewpager 	= 2131362059;
		/**loadmore*/
		public static final int loading_icon 		= 2131362125;
		public static final int loadmore_view 		= 2131362123;
		
		public static final int loadstate_tv 		= 2131362126;
		public static final int loadstate_iv 		= 2131362127;
		public static final int pullup_icon			= 2131362124;
		/**refresh*/
		public static final int pull_icon 			= 2131362220;
		public static final int refreshing_icon		= 2131362221;
		public static final int state_tv 			= 2131362222;
		public static final int state_iv 			= 2131362223;
		public static final int head_view 			= 2131362219;
		public static final int update_progress 	= 2131362234;
	
	}
	
	public static final class anim {
		public static final int reverse_anim	 	= 2130968589;
		public static final int rotating	 		= 2130968590;
	}
	public static final class style {
		public static final int AppBaseTheme 	= 2131492878;
		public static final int AppTheme 		= 2131492879;
	}
	
	public static final class layout {
		public static final int list_item	 			= 2130903125;
		public static final int prompt_mesage	 		= 2130903134;
		public static final int load_more	 			= 2130903127;
		public static final int horizontalslide	 		= 2130903121;
		public static final int custom_alert_dialog	 	= 2130903082;
		public static final int custom_navigation	 	= 2130903083;
		public static final int refresh_head	 		= 2130903197;
		public static final int softupdate_progress	 	= 2130903208;
	}
	
	public static final class string {
		public static final int desc	 				= 2131427428;
		public static final int image_name	 			= 2131427427;
		public static final int pull_to_refresh	 		= 2131427429;
		public static final int release_to_refresh	 	= 2131427430;
		public static final int refreshing	 			= 2131427431;
		public static final int refresh_succeed	 		= 2131427432;
		public static final int refresh_fail	 		= 2131427433;
		public static final int pullup_to_load	 		= 2131427434;
		public static final int release_to_load	 		= 2131427435;
		public static final int loading	 				= 2131427436;
		public static final int load_succeed	 		= 2131427437;
		public static final int load_fail	 			= 2131427438;
	}
}
