package com.quaranix.android.school.active;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
