package com.example.thinkandroid;

public final class R {
	 public static final class style {
	        public static final int AppBaseTheme = 0x7f090004;

	        public static final int AppTheme = 0x7f090083;
	    }
	 
	 public static final class string {
	        public static final int app_name = 0x7f060197;

	    }
	 public static final class drawable {
	        public static final int ic_launcher = 0x7f020197;

	    }
}
