package com.obvilor.myfiles;

public final class BuildConfig {
	
    public static final boolean DEBUG = false;
}
