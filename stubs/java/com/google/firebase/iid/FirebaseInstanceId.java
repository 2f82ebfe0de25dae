// Stand-in for Firebase Instance ID (not on Maven Central): id and token are random UUIDs made once
// and kept in the application's SharedPreferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	public synchronized Task<InstanceIdResult> getInstanceId() {
		SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("firebase_instance_id", 0);
		if (!prefs.contains("id")) {
			prefs.edit().putString("id", UUID.randomUUID().toString())
					.putString("token", UUID.randomUUID().toString()).apply();
		}
		// The task comes back already complete, unlike Firebase's, which may finish
		// asynchronously; the token is never refreshed.
		return Tasks.forResult(new InstanceIdResult(prefs.getString("id", null), prefs.getString("token", null)));
	}
}
