package it.veltemex.ISushi;

public final class BuildConfig {
	 public static final boolean DEBUG = true;
}
