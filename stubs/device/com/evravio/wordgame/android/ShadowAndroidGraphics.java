package com.evravio.wordgame.android;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES, which Robolectric does not have. As a Robolectric shadow
 * of libGDX's AndroidGraphics it reports GL ES 2.0 as present, and while the activity is resumed
 * it plays the GL thread of the device's GLSurfaceView: it hands the backend a GL that draws
 * nothing, reports a 540 x 960 surface (create and resize) and then draws frames in a loop
 * (runnables, input events, render, pause and dispose as the backend asks for them), moving
 * Robolectric's clock on with the real time between frames.
 */
@Implements(AndroidGraphics.class)
public class ShadowAndroidGraphics {

	public static final int WIDTH = 540;
	public static final int HEIGHT = 960;

	@RealObject
	private AndroidGraphics graphics;
	private volatile Thread glThread;

	@Implementation
	protected boolean checkGL20() {
		return true;
	}

	@Implementation
	public void onResumeGLSurfaceView() {
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// the device's surface exists once the view is in a window
				while (!graphics.getView().isAttachedToWindow()) {
					if (!sleep()) {
						return;
					}
				}
				GL10 gl10 = standIn(GL10.class);
				graphics.setGL20(standIn(GL20.class));
				// A device's GLSurfaceView calls onSurfaceCreated before onSurfaceChanged; this
				// stub never calls onSurfaceCreated and sets the GL on the backend itself.
				graphics.onSurfaceChanged(gl10, WIDTH, HEIGHT);
				long frameTime = System.nanoTime();
				while (glThread == Thread.currentThread()) {
					// Robolectric's clock stands still unless moved; on a device it runs on, and
					// the backend takes each frame's delta time from it.
					long now = System.nanoTime();
					ShadowSystemClock.advanceBy(Duration.ofNanos(now - frameTime));
					frameTime = now;
					graphics.onDrawFrame(gl10);
					sleep();
				}
			}
		}, "GLThread stand-in");
		glThread = thread;
		thread.start();
	}

	@Implementation
	public void onPauseGLSurfaceView() {
		Thread thread = glThread;
		glThread = null;
		try {
			if (thread != null) {
				thread.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static boolean sleep() {
		try {
			Thread.sleep(16);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	private static final AtomicInteger lastId = new AtomicInteger();
	private static final Map<Class<?>, Object> zero = Map.of(boolean.class, false, int.class, 0, float.class, 0f, long.class, 0L);

	/**
	 * A GL that draws nothing: shaders compile and link, objects get fresh non-zero ids, and every
	 * other call answers zero, false, an empty string or nothing.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T standIn(Class<T> type) {
		InvocationHandler handler = (proxy, method, args) -> {
			switch (method.getName()) {
			case "glGetShaderiv":
			case "glGetProgramiv":
				int name = (Integer) args[1];
				((IntBuffer) args[2]).put(0, name == GL20.GL_COMPILE_STATUS || name == GL20.GL_LINK_STATUS ? 1 : 0);
				return null;
			case "glCreateShader":
			case "glCreateProgram":
			case "glGenTexture":
			case "glGenBuffer":
				return lastId.incrementAndGet();
			case "glGetString":
				return "";
			case "toString":
				return "stand-in " + type.getSimpleName();
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			default:
				return zero.get(method.getReturnType());
			}
		};
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}
}
