// Stand-in for the Facebook SDK 3 session: no sign-in service, signs in as the account in the facebook.user system property.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;

public class Session {
	private static Session active;
	private SessionState state = SessionState.CREATED;
	// the signed-in account, read by Request
	JSONObject user;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		public Builder(Activity activity) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		/**
		 * Ignores the permissions, which the SDK asks the user to grant at login.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	public static Session getActiveSession() {
		return active;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	/**
	 * Settles the state and calls back at once; the SDK first goes through its login screens.
	 */
	public void openForRead(OpenRequest request) {
		Exception error = null;
		String json = System.getProperty("facebook.user");
		if (json == null) {
			error = new Exception("Login failed: no facebook.user account set");
		} else {
			try {
				user = new JSONObject(json);
			} catch (Exception e) {
				error = new Exception("Login failed: bad facebook.user account: " + e.getMessage());
			}
		}
		state = error == null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
		if (request.callback != null)
			request.callback.call(this, state, error);
	}

	// Nothing comes back from another activity here
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
