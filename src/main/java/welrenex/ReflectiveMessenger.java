/*
 * Forwards list-dialog results to a target object by calling its non-public sendMessage method
 * through reflection. Each send method looks up that method again, makes it accessible and invokes
 * it with a fixed first argument. sendSelection also passes the item count and a
 * SparseBooleanArray of checked positions, sendAction passes a position, and sendCancel passes -2
 * in the position slot. Reflection failures are logged and swallowed, so a target without a
 * matching sendMessage receives nothing and the caller is not told.
 */
package welrenex;

import android.util.SparseBooleanArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveMessenger {
	private final Object target;
	private final Class<? extends Object> targetClass;
	private final static Logger log = LoggerFactory.getLogger(ReflectiveMessenger.class);

	public ReflectiveMessenger(Object target) {
		this.target = target;
		targetClass = target.getClass();
	}

	public void sendSelection(int totalItems, SparseBooleanArray checked) {

		try {
			// sendMessage is looked up by name on the target's own class
			Method method = targetClass.getDeclaredMethod("sendMessage", int.class, int.class, int.class, Object.class);
			// setAccessible lets the call reach a private or package-level method. Without it,
			// invoke fails with IllegalAccessException, which is only logged.
			method.setAccessible(true);
			method.invoke(target, 123, totalItems, 0, checked);
		} catch (NoSuchMethodException e) {
			log.error("ERROR:", e);
		} catch (SecurityException e) {
			log.error("ERROR", e);
		} catch (IllegalAccessException e) {
			log.error("ERROR", e);
		} catch (IllegalArgumentException e) {
			log.error("ERROR", e);
		} catch (InvocationTargetException e) {
			log.error("ERROR", e);
		}

	}

	public void sendAction(int position) {

		log.debug("send ok " + targetClass.getName());
		// Diagnostic only: logs every method declared on the target class, showing what the lookup
		// below can match.
		for (Method method : targetClass.getDeclaredMethods()) {
			log.debug("method " + method.getName());
		}

		try {
			Method method = targetClass.getDeclaredMethod("sendMessage", int.class, int.class, int.class);
			method.setAccessible(true);
			method.invoke(target, 124, position, 0);
		} catch (NoSuchMethodException e) {
			log.error("ERROR:", e);
		} catch (SecurityException e) {
			log.error("ERROR", e);
		} catch (IllegalAccessException e) {
			log.error("ERROR", e);
		} catch (IllegalArgumentException e) {
			log.error("ERROR", e);
		} catch (InvocationTargetException e) {
			log.error("ERROR", e);
		}

	}

	public void sendCancel() {

		try {
			// Uses the three-int overload, the same one sendAction uses, not the four-argument
			// overload of sendSelection.
			Method method = targetClass.getDeclaredMethod("sendMessage", int.class, int.class, int.class);
			method.setAccessible(true);
			method.invoke(target, 124, -2, 0);
		} catch (NoSuchMethodException e) {
			log.error("ERROR:", e);
		} catch (SecurityException e) {
			log.error("ERROR", e);
		} catch (IllegalAccessException e) {
			log.error("ERROR", e);
		} catch (IllegalArgumentException e) {
			log.error("ERROR", e);
		} catch (InvocationTargetException e) {
			log.error("ERROR", e);
		}

	}
}
