package com.belrelix.smhamobeka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The phone's part, for the start and the tests: grants the app's permissions, creates the real
 * services that the app starts or binds and hands them their intents, lets the media player play
 * any data source, and shows what a screen shows.
 */
public final class Device {
	/** Length that the media player gives every data source. */
	public static final int TRACK_MILLIS = 60000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	/** Robolectric lists bindService's intents with the started ones: a phone starts none of them. */
	private final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<>());
	private int startId;

	public Device() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				shadowOf(app).grantPermissions(info.requestedPermissions);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		bindRealServices();
		forgetEarlierProcess();
	}

	/**
	 * The support library's LocalBroadcastManager is a static that outlives a test: unregister the
	 * receivers of an earlier test's screens and services (never stopped), so that they receive
	 * nothing of this one, as in a new process.
	 */
	private void forgetEarlierProcess() {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
		try {
			for (Object receiver : receivers(manager)) {
				for (Field field : receiver.getClass().getDeclaredFields()) {
					field.setAccessible(true);
					if (field.getName().startsWith("this$") && field.get(receiver) instanceof Context
							&& ((Context) field.get(receiver)).getApplicationContext() != app) {
						manager.unregisterReceiver((BroadcastReceiver) receiver);
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ends the test's process: what its services' threads still broadcast reaches no receiver,
	 * so that it cannot run in the next test's start.
	 */
	public void close() {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
		try {
			for (Object receiver : receivers(manager)) {
				manager.unregisterReceiver((BroadcastReceiver) receiver);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<Object> receivers(LocalBroadcastManager manager) throws ReflectiveOperationException {
		Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		receivers.setAccessible(true);
		return new ArrayList<>(((Map<?, ?>) receivers.get(manager)).keySet());
	}

	/** Starts the manifest's MAIN/LAUNCHER activity. */
	public Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		return open(main.setClassName(app, launcher.activityInfo.name));
	}

	/** Starts the activity of an intent, as the system would. */
	public Activity open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			run();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the activity that the app asked for last. */
	public Activity openStarted() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity was started");
		}
		return open(intent);
	}

	/** Runs what is due: posted work, broadcasts, and the services started meanwhile. */
	public void run() {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			if (!bindIntents.remove(intent)) {
				deliver(intent);
			}
		}
	}

	/** Runs until the condition holds, for background threads' work, at most ten seconds. */
	public void runUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			run();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The running instance of a service class, or null when the app has not started it. */
	@SuppressWarnings("unchecked")
	public <S extends Service> S service(Class<S> cls) {
		return (S) services.get(cls.getName());
	}

	private void deliver(Intent intent) {
		service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
	}

	private Service service(ComponentName component) {
		Service service = services.get(component.getClassName());
		if (service == null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
				service = Robolectric.buildService(cls).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(component.getClassName(), service);
		}
		return service;
	}

	/** Makes bindService reach the real service: its onBind answers, as on a phone. */
	private void bindRealServices() {
		Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		try {
			Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
			field.setAccessible(true);
			Class<?> wrapper = Class.forName(ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper");
			Constructor<?> make = wrapper.getConstructor(ComponentName.class, IBinder.class);
			field.set(instrumentation, new HashMap<Object, Object>() {
				@Override
				public Object getOrDefault(Object key, Object fallback) {
					Intent intent = ((Intent.FilterComparison) key).getIntent();
					ComponentName component = intent.getComponent();
					if (component == null) {
						return fallback;
					}
					bindIntents.add(intent);
					try {
						return make.newInstance(component, service(component).onBind(intent));
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}

				@Override
				public boolean containsKey(Object key) {
					return true;
				}
			});
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Long-presses a view: the context menu that its listener builds. */
	public static ContextMenu longPress(View view) {
		ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
		shadowOf(view).getOnCreateContextMenuListener().onCreateContextMenu(menu, view, null);
		return menu;
	}

	/** Picks the context menu's entry of a group, as a tap on it would; false when there is none. */
	public boolean choose(Activity activity, ContextMenu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
				run();
				return true;
			}
		}
		return false;
	}

	/** The texts a screen shows, top to bottom. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Writes a PNG of the screen; the test class needs Robolectric's native graphics. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
