package me.belratro.legacy;

/**
 * Package ids of earlier versions of this app, offered for uninstall when found installed.
 */
public class OldVersionPackages {
	public static final String[] PREVIOUS_PACKAGES = {"me.belratro"};
	public static final String[] OLD_PACKAGES = {"me.app"};
	public static final String[] LEGACY_PACKAGES = {"me.belratro.legacy"};
}
