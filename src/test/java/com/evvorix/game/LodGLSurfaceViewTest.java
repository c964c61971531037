/*
 * Robolectric tests of LodGLSurfaceView as LodActivity sets it up. Touches go to onTouchEvent and
 * are checked as the multitouchEvent line each one logs. The renderer callbacks are called
 * directly with a given surface size. chooseConfig is handed an EGL10 that answers from three
 * fixed configs.
 */
package com.evvorix.game;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

@RunWith(RobolectricTestRunner.class)
public class LodGLSurfaceViewTest {
	private ActivityController<LodActivity> controller;
	private LodGLSurfaceView view;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(LodActivity.class).setup();
		// The GL view is the first child of the activity's content frame.
		view = (LodGLSurfaceView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * The down time is now and the event time is now plus time. The returned string is the last
	 * engine line, which is the call this event produced.
	 */
	private String touch(int action, long time, float x, float y) {
		long base = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(base, base + time, action, x, y, 0));
		List<String> engine = LodActivityTest.engine();
		return engine.get(engine.size() - 1);
	}

	@Test
	public void touchesReachTheEngineAsPackedRecords() {
		// Action codes in the log are down 0, up 1 and move 2, followed by the event's point. The
		// last field is 1 for the first tap. It becomes 2 only on the up at 200, which ends a
		// second down and up at the same point after the first up at 50.
		assertEquals("multitouchEvent(0, 10, 20, 0, 1)", touch(MotionEvent.ACTION_DOWN, 0, 10, 20));
		assertEquals("multitouchEvent(2, 15, 26, 0, 1)", touch(MotionEvent.ACTION_MOVE, 20, 15, 26));
		// After the move to 15, 26, slots 5 and 6 still hold the down's 10 and 20.
		assertEquals(10f, view.multiData[5], 0);
		assertEquals(20f, view.multiData[6], 0);
		assertEquals("multitouchEvent(1, 15, 26, 0, 1)", touch(MotionEvent.ACTION_UP, 50, 15, 26));
		assertEquals("multitouchEvent(0, 15, 26, 0, 1)", touch(MotionEvent.ACTION_DOWN, 150, 15, 26));
		assertEquals("multitouchEvent(1, 15, 26, 0, 2)", touch(MotionEvent.ACTION_UP, 200, 15, 26));
	}

	@Test
	public void surfaceSizeGoesToInitAndFramesRenderUnlessPaused() {
		// The holder now reports an 800 by 480 frame, which onSurfaceCreated passes to init.
		Launcher.giveSurfaceFrame(view, 800, 480);
		view.onSurfaceCreated(null, null);
		assertTrue(LodActivityTest.engine().contains("init(800, 480)"));
		view.onDrawFrame(null);
		controller.pause();
		view.onDrawFrame(null);
		// Two draws are attempted but only one render line appears, because the draw after pause
		// is skipped.
		assertEquals(1, Collections.frequency(LodActivityTest.engine(), "render(0, 1280, 768, false)"));
	}

	/** Answers eglChooseConfig with the first matches of configs, of depth 24, 16 and 16, the last
	 * one slow; implemented directly, since a Proxy would initialize EGL10, whose fields need the
	 * platform's native EGL. */
	static class FakeEgl implements EGL10 {
		final EGLConfig[] configs = { new EGLConfig() {}, new EGLConfig() {}, new EGLConfig() {} };
		int matches = 3;
		/**
		 * Copies only the first matches configs and reports that count, so lowering matches
		 * shrinks the choice.
		 */
		public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] out, int size, int[] num) {
			System.arraycopy(configs, 0, out, 0, matches);
			num[0] = matches;
			return true;
		}
		public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
			// A config is known by its position; one not in the array gets index -1, so depth 16
			// and no caveat, and any other attribute reads 0.
			int i = Arrays.asList(configs).indexOf(c);
			value[0] = attribute == EGL10.EGL_DEPTH_SIZE ? (i == 0 ? 24 : 16)
					: attribute == EGL10.EGL_CONFIG_CAVEAT ? (i == 2 ? EGL10.EGL_SLOW_CONFIG : EGL10.EGL_NONE) : 0;
			return true;
		}
		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] num) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int readdraw) { return null; }
		public EGLDisplay eglGetDisplay(Object d) { return null; }
		public int eglGetError() { return 0; }
		public boolean eglInitialize(EGLDisplay d, int[] version) { return false; }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { return false; }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) { return false; }
		public String eglQueryString(EGLDisplay d, int name) { return null; }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglTerminate(EGLDisplay d) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
	}

	@Test
	public void chooseConfigTakesTheLowestScoredMatch() {
		FakeEgl egl = new FakeEgl();
		// Of three matches, config 0 has depth 24 and config 2 is slow, so config 1 (depth 16, no
		// caveat) must win. With one match, config 0 is the only candidate.
		assertSame(egl.configs[1], view.chooseConfig(egl, null));
		egl.matches = 1;
		assertSame(egl.configs[0], view.chooseConfig(egl, null));
	}
}
