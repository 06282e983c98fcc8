package com.sina.push;

import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.sina.push.connection.AidReport;
import com.sina.push.connection.SwitchTagManager;
import com.sina.push.event.DialogDisplayer;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;
import com.sina.push.utils.SinaPushDB;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in every Robolectric test (a plugin, META-INF/services): each test's app starts as a new process
 * would, with none of the push SDK's singletons and static caches of an earlier test, and with its own AsyncTask
 * thread, so that a register still retrying (sleeping) from an earlier test can't hold this test's tasks. The
 * earlier SDK's push database is closed first.
 */
public class PushTestHost implements TestEnvironmentLifecyclePlugin {

	@Override
	public void onSetupApplicationState() {
		// A new executor for every test, so a task still sleeping from an earlier test holds none
		// of this test's.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		// The database is closed while its instance can still be reached, before the statics below
		// are cleared.
		Object db = ReflectionHelpers.getStaticField(SinaPushDB.class, "instance");
		if (db != null) {
			((SQLiteOpenHelper) ReflectionHelpers.getField(db, "dbHelper")).close();
		}
		for (Class<?> c : new Class<?>[] { PushSystemMethod.class, PushMsgRecvService.class, PreferenceUtil.class,
				SinaPushDB.class, PushLogMgr.class, AidReport.class, SwitchTagManager.class, DialogDisplayer.class }) {
			for (Field f : c.getDeclaredFields()) {
				// Final fields are left as they are. Collections are cleared in place, booleans
				// set to false and references set to null; other primitives keep their values.
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					try {
						f.setAccessible(true);
						// A null field is not a Collection and falls through to the type checks.
						if (f.get(null) instanceof Collection) {
							((Collection<?>) f.get(null)).clear();
						} else if (f.getType() == boolean.class) {
							f.setBoolean(null, false);
						} else if (!f.getType().isPrimitive()) {
							f.set(null, null);
						}
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}

	/** A device's NetworkInfo names its type ("WIFI", "MOBILE"); Robolectric's leaves the name null (robolectric.properties). */
	@Implements(NetworkInfo.class)
	public static class NamedNetworkInfo extends ShadowNetworkInfo {
		@Implementation
		protected String getTypeName() {
			// For example TYPE_WIFI gives "WIFI".
			return ConnectivityManager.getNetworkTypeName(getType());
		}
	}

	/** A device refuses implicit service intents only to apps that target API 21+; Robolectric refuses them to all. */
	@Implements(className = "android.app.ContextImpl")
	public static class ImplicitServiceIntents extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent intent) {
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				super.validateServiceIntent(intent);
			}
		}

		/** Between two tests there is no process: a late task of the earlier test's app that starts a service starts nothing. */
		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			// After teardown there is no application or activity thread, so the start is dropped
			// and null returned.
			if (RuntimeEnvironment.getApplication() == null || RuntimeEnvironment.getActivityThread() == null) {
				return null;
			}
			return super.startService(service);
		}
	}
}
