// Stand-in for the Facebook SDK 3 session states: only the states the app uses.
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED
}
