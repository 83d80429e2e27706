/*
 * Holds one app's package and banner URL; the banner bytes are filled in after construction.
 */
package ru.selletix.utils;

final class AppData {
	final String appPackage;
	final String bannerUrl;
	byte[] bannerInBytes;

	AppData(String appPackage, String bannerUrl) {
		this.appPackage = appPackage;
		this.bannerUrl = bannerUrl;
	}
}
