// Stand-in for the Facebook SDK 3 request: answers the "me" request with the session's signed-in account.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;
import org.json.JSONObject;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/**
	 * Sends no network request and returns nothing; the SDK returns a RequestAsyncTask querying
	 * the Graph API.
	 */
	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		// no signed-in account to answer
		if (!session.isOpened())
			return;
		final JSONObject json = session.user;
		final GraphUser user = new GraphUser() {
			public String getId() {
				return json.optString("id", null);
			}

			public String getUsername() {
				return json.optString("username", null);
			}

			public String getName() {
				return json.optString("name", null);
			}

			public String getLastName() {
				return json.optString("last_name", null);
			}

			public Object getProperty(String key) {
				return json.opt(key);
			}
		};
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(user, new Response());
			}
		});
	}
}
