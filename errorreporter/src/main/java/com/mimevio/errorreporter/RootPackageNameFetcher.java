package com.mimevio.errorreporter;

/**
 * Returns the package of this class, "com.mimevio.errorreporter".
 */
public class RootPackageNameFetcher {

	public static String fetch() {
		return RootPackageNameFetcher.class.getPackage().getName();
	}
}
