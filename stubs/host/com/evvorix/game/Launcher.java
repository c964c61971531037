// Stand-in for the Android device that runs the game under Robolectric, and no more: it starts the
// download server stand-in on a folder and points the proxy settings at it, sets the device
// (mobile and Wi-Fi connected, external storage mounted with some GB free), starts the manifest's
// MAIN/LAUNCHER activity, starts each activity that one starts for a result and hands the result
// back when it finishes, and, while LodActivity is on top, plays the GL thread's part. Since the
// engine is a stand-in too, it makes the engine's calls into LodActivity when the user asks. It
// prints what a user would see: dialogs and the account pop-up with their buttons, the join
// button showing or hiding, the download status and progress text, the engine's and Flurry's log
// lines and, at the end, the files in the obb folder.
// stubs/start runs main(), which reads commands from standard input, one a line: the label of a
// button on the dialog or pop-up that shows or on the game screen, "back", "tap X Y" (a touch on
// the GL view), "doubletap X Y", "type TEXT" (into the pop-up's text field) or "engine NAME [ARG...]"
// (the engine's call of LodActivity's method NAME).
package com.evvorix.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Launcher {
	private static final int TASKS_PER_STEP = 100;
	private static final long STEP_MILLIS = 100;

	/** An activity on the stack, with the request code that it was started for. */
	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;

		Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	private final PrintStream out;
	private final DownloadServer server;
	private final List<Screen> stack = new ArrayList<Screen>();
	private final List<Activity> started = new ArrayList<Activity>();
	private final Set<Dialog> shownDialogs = Collections.newSetFromMap(new IdentityHashMap<Dialog, Boolean>());
	private final Map<Integer, String> shownTexts = new HashMap<Integer, String>();
	private int engineLines = 0;
	private String lastEngineLine = null;
	private int flurryLines = 0;
	private PopupWindow shownPopup = null;
	private boolean joinShown = false;
	private GLSurfaceView surface = null;
	private boolean printed;

	public Launcher(File files, PrintStream out) throws IOException {
		this.out = out;
		server = new DownloadServer(files);
		server.useAsProxy();
		setUpDevice(RuntimeEnvironment.getApplication());
	}

	/** Mobile and Wi-Fi connected, Wi-Fi on, external storage mounted with about 6 GB free. */
	public static void setUpDevice(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1500000, 1500000);
	}

	/** Gives a GL view's surface the frame that a device's window would give it. */
	public static void giveSurfaceFrame(GLSurfaceView view, final int width, final int height) {
		ShadowSurfaceView shadow = (ShadowSurfaceView) Shadow.extract(view);
		ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override public Rect getSurfaceFrame() {
				return new Rect(0, 0, width, height);
			}
		});
	}

	/** Starts the manifest's MAIN/LAUNCHER activity. */
	public Activity start() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		push(launch, -1);
		settle();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Every activity started so far, in order. */
	public List<Activity> started() {
		return started;
	}

	/** The LodActivity on the stack, whose methods the engine calls. */
	private LodActivity game() {
		for (Screen screen : stack)
			if (screen.controller.get() instanceof LodActivity)
				return (LodActivity) screen.controller.get();
		return null;
	}

	public boolean shutDown() {
		return ShadowProcess.wasKilled(android.os.Process.myPid());
	}

	/** Carries out one command: a button's label, "back", "tap X Y", "doubletap X Y", "type TEXT" or "engine NAME [ARG...]". */
	public void command(String line) {
		out.println("> " + line);
		String[] words = line.split(" ");
		if (line.equals("back")) {
			Dialog dialog = showingDialog();
			if (dialog != null)
				dialog.onBackPressed();
			else
				top().onBackPressed();
		} else if (words.length == 3 && (words[0].equals("tap") || words[0].equals("doubletap")) && surface != null) {
			long now = SystemClock.uptimeMillis();
			float x = Float.parseFloat(words[1]), y = Float.parseFloat(words[2]);
			for (int tap = 0; tap < (words[0].equals("tap") ? 1 : 2); tap++) {
				long down = now + 100 * tap;
				surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
				surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
			}
		} else if (words[0].equals("engine") && words.length > 1) {
			engine(words[1], Arrays.copyOfRange(words, 2, words.length));
		} else if (words[0].equals("type") && showingPopup() != null) {
			EditText field = (EditText) showingPopup().getContentView().findViewById(R.id.idedittext);
			field.setText(line.substring("type ".length()));
		} else if (!press(line)) {
			out.println("(no button \"" + line + "\" shows)");
		}
		settle();
	}

	/** Makes the engine's call of the game's method name, with the arguments converted to its parameters' types. */
	private void engine(String name, String[] args) {
		for (Method method : LodActivity.class.getDeclaredMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != args.length)
				continue;
			Class<?>[] types = method.getParameterTypes();
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				if (types[i] == int.class)
					values[i] = Integer.parseInt(args[i]);
				else if (types[i] == float.class)
					values[i] = Float.parseFloat(args[i]);
				else if (types[i] == boolean.class)
					values[i] = Boolean.parseBoolean(args[i]);
				else
					values[i] = args[i];
			}
			method.setAccessible(true);
			Object value;
			try {
				value = method.invoke(game(), values);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			if (method.getReturnType() != void.class)
				out.println("[returns] " + value);
			return;
		}
		out.println("(no engine call " + name + ")");
	}

	/** The shown buttons in a view and the views inside it. */
	private static List<Button> buttons(View view) {
		List<Button> found = new ArrayList<Button>();
		if (view instanceof Button && view.isShown())
			found.add((Button) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(buttons(((ViewGroup) view).getChildAt(i)));
		return found;
	}

	private PopupWindow showingPopup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup != null && popup.isShowing() ? popup : null;
	}

	private boolean press(String label) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing() || !(dialog instanceof AlertDialog))
				continue;
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && button.isShown() && label.equals(button.getText().toString()))
					return button.performClick();
			}
		}
		List<Button> shown = new ArrayList<Button>();
		if (showingPopup() != null)
			shown.addAll(buttons(showingPopup().getContentView()));
		if (top() != null)
			shown.addAll(buttons(top().getWindow().getDecorView()));
		for (Button button : shown)
			if (label.equals(button.getText().toString()))
				return button.performClick();
		return false;
	}

	private Dialog showingDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				return dialog;
		return null;
	}

	/** Steps until nothing new shows and no worker thread of the game runs, or 5 minutes of clock pass. */
	public void settle() {
		int quiet = 0;
		for (int steps = 0; steps < 3000 && quiet < 20 && !shutDown(); steps++) {
			printed = false;
			step();
			quiet = printed || workerRunning() ? 0 : quiet + 1;
		}
	}

	/** Runs the main looper's due tasks, a bounded number, then moves the clock on a little. */
	private void step() {
		ShadowPausedLooper looper = (ShadowPausedLooper) Shadow.extract(Looper.getMainLooper());
		for (int i = 0; i < TASKS_PER_STEP; i++) {
			long next = looper.getNextScheduledTaskTime().toMillis();
			if (next == 0 || next > SystemClock.uptimeMillis())
				break;
			looper.runOneTask();
		}
		report();
		followActivities();
		if (!shutDown() && top() instanceof LodActivity)
			drawFrame((LodActivity) top());
		ShadowSystemClock.advanceBy(Duration.ofMillis(STEP_MILLIS));
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static boolean workerRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.isAlive() && thread.getClass().getName().startsWith("com.evvorix.game."))
				return true;
		return false;
	}

	private void push(Intent intent, int requestCode) {
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).controller.pause().stop();
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		stack.add(new Screen(controller, intent, requestCode));
		started.add(controller.get());
		controller.setup();
	}

	private void followActivities() {
		Activity top = top();
		if (top == null)
			return;
		ShadowActivity shadow = shadowOf(top);
		Intent started;
		while ((started = shadow.getNextStartedActivity()) != null) {
			if (started.getComponent() != null && started.getComponent().getPackageName().equals(top.getPackageName())) {
				ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
				push(started, forResult != null ? forResult.requestCode : -1);
				return;
			}
			out.println("(opens " + started.getAction() + " " + started.getData() + ")");
		}
		if (top.isFinishing()) {
			Screen done = stack.remove(stack.size() - 1);
			done.controller.pause().stop().destroy();
			surface = null;
			if (stack.isEmpty())
				return;
			Screen parent = stack.get(stack.size() - 1);
			parent.controller.restart();
			if (done.requestCode >= 0)
				shadowOf(parent.controller.get()).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
			if (!shutDown())
				parent.controller.resume();
		}
	}

	private void drawFrame(LodActivity activity) {
		GLSurfaceView view = (GLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) view;
		if (surface != view) {
			surface = view;
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			giveSurfaceFrame(view, metrics.widthPixels, metrics.heightPixels);
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
		}
		renderer.onDrawFrame(null);
	}

	private void report() {
		if (top() instanceof DownloadActivity) {
			for (int id : new int[] { R.id.networkconnect, R.id.PrograssText }) {
				TextView view = (TextView) top().findViewById(id);
				String text = view.isShown() ? view.getText().toString() : "";
				if (!text.equals(shownTexts.getOrDefault(id, "")))
					print((id == R.id.networkconnect ? "[status] " : "[progress] ") + text);
				shownTexts.put(id, text);
			}
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing()) {
				shownDialogs.remove(dialog);
			} else if (shownDialogs.add(dialog) && dialog instanceof AlertDialog) {
				CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
				print("[dialog] " + (title != null && title.length() > 0 ? title + " | " : "")
						+ shadowOf((AlertDialog) dialog).getMessage());
				StringBuilder buttons = new StringBuilder("[buttons]");
				for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
					Button button = ((AlertDialog) dialog).getButton(which);
					if (button != null && button.isShown())
						buttons.append(" ").append(button.getText());
				}
				print(buttons.toString());
			}
		}
		PopupWindow popup = showingPopup();
		if (popup != null && popup != shownPopup) {
			StringBuilder buttons = new StringBuilder("[popup]");
			for (Button button : buttons(popup.getContentView()))
				buttons.append(" ").append(button.getText());
			print(buttons.toString());
		}
		shownPopup = popup;
		if (game() != null && joinShown != (game().findViewById(R.id.joinbtn).getVisibility() == View.VISIBLE)) {
			joinShown = !joinShown;
			print("[join button] " + (joinShown ? "shows" : "hides"));
		}
		List<ShadowLog.LogItem> engine = ShadowLog.getLogsForTag("LOD");
		for (; engineLines < engine.size(); engineLines++) {
			String line = engine.get(engineLines).msg;
			if (!line.equals(lastEngineLine))
				print("[engine] " + line);
			lastEngineLine = line;
		}
		List<ShadowLog.LogItem> flurry = ShadowLog.getLogsForTag("FlurryAgent");
		for (; flurryLines < flurry.size(); flurryLines++)
			print("[flurry] " + flurry.get(flurryLines).msg);
	}

	private void print(String line) {
		out.println(line);
		printed = true;
	}

	/** Lists the files in the obb folder and stops the download server. */
	public void end() {
		report();
		if (shutDown())
			out.println("(the game has shut down)");
		File folder = new File(Environment.getExternalStorageDirectory(), "android/obb/com.evvorix.game");
		out.println("[obb folder] " + folder);
		String[] names = folder.list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names)
				out.println("  " + name + " " + new File(folder, name).length());
		}
		server.stop();
	}

	/** The session that main() runs under Robolectric, on the files in stubs/dgbox. */
	public static class Session {
		@Test
		public void run() throws IOException {
			Launcher launcher = new Launcher(new File(System.getProperty("lod.files", "stubs/dgbox")), System.out);
			launcher.start();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String line;
			while (!launcher.shutDown() && launcher.top() != null && (line = in.readLine()) != null) {
				if (!line.trim().isEmpty())
					launcher.command(line.trim());
			}
			launcher.end();
		}
	}

	public static void main(String[] args) {
		RunNotifier notifier = new RunNotifier();
		notifier.addListener(new RunListener() {
			@Override public void testFailure(Failure failure) {
				failure.getException().printStackTrace();
			}
		});
		try {
			new RobolectricTestRunner(Session.class).run(notifier);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
}
