// Stand-in for the ad SDK (not available here): the SDK's hidden strings stay hidden; decode
// decodes nothing and gives its argument back.
package com.nortevik;

public final class AdEncryption {
	private AdEncryption() {
	}

	public static String decode(String hidden) {
		return hidden;
	}
}
