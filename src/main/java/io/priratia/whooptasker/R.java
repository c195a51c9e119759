package io.priratia.whooptasker;

public final class R {
	private R() {}
	public static final class drawable {
		public static int ic_launcher_background=0x7f040007;
		public static int ic_launcher_foreground=0x7f040008;
		public static int ic_launcher_monochrome=0x7f040009;
		public static int ic_notification=0x7f04000a;
		public static int whoop_strap=0x7f040018;
		private drawable() {}
	}
	public static final class mipmap {
		public static int ic_launcher=0x7f080000;
		private mipmap() {}
	}
	public static final class string {
		public static int app_name=0x7f090001;
		public static int buzzing_strap=0x7f090002;
		public static int channel_name=0x7f09000a;
		public static int tab_log=0x7f090056;
		public static int tab_pairing=0x7f090057;
		public static int tab_tasker=0x7f090058;
		private string() {}
	}
	public static final class style {
		public static int Theme_WhoopTasker=0x7f0a000a;
		private style() {}
	}
}
