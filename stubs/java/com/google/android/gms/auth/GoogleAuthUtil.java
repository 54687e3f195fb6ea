// Stand-in for Google Play services' GoogleAuthUtil: there is no sign-in service here. It hands out
// a token for a Google account that is on the device; while consent is required (only a test's
// call sets that) it asks for the consent screen instead, as the real service does before the user
// has allowed the app.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	private static boolean consentRequired = false;

	private GoogleAuthUtil() {
	}

	public static void setConsentRequired(boolean required) {
		consentRequired = required;
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		boolean onDevice = false;
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			onDevice |= account.name.equals(accountName);
		}
		if (!onDevice) {
			throw new GoogleAuthException("BadUsername");
		}
		if (consentRequired) {
			throw new UserRecoverableAuthException("NeedPermission",
					new Intent("com.google.android.gms.auth.CONSENT").putExtra("scope", scope));
		}
		return "token-" + accountName;
	}

	public static void clearToken(Context context, String token) {
	}
}
