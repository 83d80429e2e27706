package ru.selletix.utils;

public final class R {
	
	private R(){}
    
    public final static class drawable {
    	private drawable(){}
		
		public static final int close_button = 0x7f050002;
		public static final int ic_close_black_36dp = 0x7f050018;		
	}
    
    public final static class string {
    	private string(){}
		
		public static final int app_name = 0x7f0a0001;
	}
}
