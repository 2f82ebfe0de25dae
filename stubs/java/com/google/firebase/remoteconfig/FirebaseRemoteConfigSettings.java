// Stand-in for Firebase Remote Config's settings (old API; not on Maven Central).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
	private final boolean developerModeEnabled;

	private FirebaseRemoteConfigSettings(Builder builder) {
		developerModeEnabled = builder.developerModeEnabled;
	}

	public boolean isDeveloperModeEnabled() {
		return developerModeEnabled;
	}

	public static class Builder {
		/**
		 * No setter exists, so developer mode is always false here, unlike Firebase's builder,
		 * which has setDeveloperModeEnabled.
		 */
		private boolean developerModeEnabled;

		public FirebaseRemoteConfigSettings build() {
			return new FirebaseRemoteConfigSettings(this);
		}
	}
}
