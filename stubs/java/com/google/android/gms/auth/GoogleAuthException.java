// Stand-in for Google Play services' sign-in (not available here): the error of a token request.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
