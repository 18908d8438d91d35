import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test class in MicroEmulator's headless host, reaches the game's
 * classes through the MIDlet's class loader and presses keys on its canvas.
 */
public abstract class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static MIDlet midlet;

	@BeforeClass
	public static void startMidlet() throws Exception {
		if (midlet != null) {
			return;
		}
		Headless.main(new String[] { "MotoManiacs" });
		long end = System.currentTimeMillis() + 30000;
		while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || !"MotoManiacs".equals(midlet.getClass().getName())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(50);
		}
		waitState(11, 30000);
	}

	static Class<?> type(String name) throws Exception {
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	static Field field(Class<?> c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A static field of a game class. */
	static Object get(String cls, String name) throws Exception {
		return field(type(cls), name).get(null);
	}

	static void set(String cls, String name, Object value) throws Exception {
		field(type(cls), name).set(null, value);
	}

	/** A field of a game object. */
	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static int state() throws Exception {
		return (Integer) get("GameThread", "state");
	}

	static String text(int i) throws Exception {
		return ((String[]) get("Strings", "texts"))[i];
	}

	static Object canvas() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static void press(int code) throws Exception {
		call(canvas(), "keyPressed", code);
	}

	static void release(int code) throws Exception {
		call(canvas(), "keyReleased", code);
	}

	/** Presses and releases a key once the game has read it. */
	static void tap(int code) throws Exception {
		press(code);
		Thread.sleep(30);
		release(code);
		Thread.sleep(100);
	}

	/** Waits for a state that holds over three polls, since a transition shows its target briefly. */
	static void waitState(int wanted, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		for (int seen = 0; seen < 3; seen = state() == wanted ? seen + 1 : 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state() + " instead of " + wanted);
			}
			Thread.sleep(20);
		}
		// most states ignore keys while their delay counts down; the race (state 0) never counts it
		for (int i = 0; wanted != 0 && i < 250 && (Integer) get("GameThread", "delay") > 0; i++) {
			Thread.sleep(20);
		}
	}

	/** The caption text selected in the current menu. */
	static String selected() throws Exception {
		Object menu = get("GameThread", "currentScreen");
		Object[] items = (Object[]) get(menu, "items");
		return (String) get(items[(Integer) get(menu, "selected")], "text");
	}

	/** Moves the selection of the current menu down to the caption and selects it. */
	static void choose(String caption) throws Exception {
		highlight(caption);
		tap(FIRE);
	}

	static void highlight(String caption) throws Exception {
		for (int i = 0; i < 12 && !selected().equals(caption); i++) {
			tap(DOWN);
		}
		if (!selected().equals(caption)) {
			throw new AssertionError(caption + " not found, at " + selected());
		}
	}
}
