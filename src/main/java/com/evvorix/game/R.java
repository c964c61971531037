package com.evvorix.game;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int downloading=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int notify_panel_notification_icon_bg=0x7f020002;
    }
    public static final class layout {
        public static final int main=0x7f030003;
        public static final int inappsublayout = 0x7f030002;
        public static final int account = 0x7f030000;
        
        public static final int expension_download = 0x7f030001;
        public static final int popview = 0x7f030004;
        public static final int status_bar_ongoing_event_progress_bar = 0x7f030005;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
        public static final int kilobytes_per_second = 0x7f050016;
        public static final int notification_download_complete = 0x7f050002;
        public static final int notification_download_failed = 0x7f050003;
        public static final int state_completed = 0x7f050009;
        public static final int state_connecting = 0x7f050007;
        public static final int state_downloading = 0x7f050008;
        public static final int state_failed = 0x7f050015;
        public static final int state_failed_cancelled = 0x7f050014;
        public static final int state_failed_fetching_url = 0x7f050012;
        public static final int state_failed_sdcard_full = 0x7f050013;
        public static final int state_failed_unlicensed = 0x7f050011;
        public static final int state_fetching_url = 0x7f050006;
        public static final int state_idle = 0x7f050005;
        public static final int state_paused_by_request = 0x7f05000c;
        public static final int state_paused_network_setup_failure = 0x7f05000b;
        public static final int state_paused_network_unavailable = 0x7f05000a;
        public static final int state_paused_roaming = 0x7f05000f;
        public static final int state_paused_sdcard_unavailable = 0x7f050010;
        public static final int state_paused_wifi_disabled = 0x7f05000e;
        public static final int state_paused_wifi_unavailable = 0x7f05000d;
        public static final int state_unknown = 0x7f050004;
        public static final int time_remaining = 0x7f050017;
        public static final int time_remaining_notification = 0x7f050018;

    }
    public static final class bool {
        public static final int FIT_XY = 0x7f040000;
    }

	public static final class id {
		public static final int description=0x7f070014;		
        public static final int imageView1=0x7f070006;
        public static final int joinbtn=0x7f070000;
        public static final int inputbtn=0x7f07000b;
        public static final int cancelbtn=0x7f07000c;
        public static final int tableRow1=0x7f070004;
        public static final int tableRow2=0x7f070005;
        public static final int idtext=0x7f070007;
        public static final int tableRow3=0x7f070008;
        public static final int idedittext=0x7f070009;
        public static final int tableRow4=0x7f07000a;
        public static final int progressBar1=0x7f070002;
        public static final int progressBar2=0x7f070001;
                
        public static final int appIcon = 0x7f07000e;
        public static final int notificationLayout = 0x7f07000d;
        public static final int progress_text = 0x7f07000f;
        public static final int title = 0x7f070010;
        public static final int time_remaining = 0x7f070011;
        public static final int progress_bar_frame = 0x7f070012;
        public static final int progress_bar = 0x7f070013;
        public static final int PrograssText = 0x7f070003;
        public static final int networkconnect = 0x7f070015;
    }
    
    public static final class style {
         public static final int NotificationText = 0x7f060000;
        	
        public static final int NotificationTextShadow = 0x7f060001;
        public static final int NotificationTitle = 0x7f060002;
        public static final int ButtonBackground = 0x7f060003;
        public static final int NotificationTextSecondary = 0x7f060004;
    }
}
