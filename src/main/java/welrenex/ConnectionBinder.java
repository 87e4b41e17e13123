package welrenex;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Binds an item to an activity. For an interface type the bound item is a proxy of that type
 * whose void calls made off the main thread run on the activity's UI thread (while the activity
 * is still held); other calls go straight to the item. Each binding is an object of its own, so
 * an item bound for two types gives two bindings. For a class type the item itself is returned.
 */
public class ConnectionBinder<T extends AdItem> {

	private static final Logger log = LoggerFactory.getLogger(ConnectionBinder.class);

	private final ActivityHolder holder;
	private final T item;
	private final Class<? extends T> type;

	public ConnectionBinder(ActivityHolder holder, T item, Class<? extends T> type) {
		this.holder = holder;
		this.item = item;
		this.type = type;
	}

	@SuppressWarnings("unchecked")
	public T bind() {
		// A class type cannot be proxied, so the item is returned unwrapped and calls run on the
		// caller's thread.
		if (!type.isInterface()) {
			return item;
		}
		// The proxy implements only type. Casting it to the item's class or to another interface
		// fails.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				new InvocationHandler() {

					@Override
					public Object invoke(Object proxy, final Method method, final Object[] args)
							throws Throwable {
						if (method.getDeclaringClass() == Object.class) {
							String name = method.getName();
							if ("equals".equals(name)) {
								// Equality is by proxy identity, so two bindings of the same item
								// are never equal.
								return proxy == args[0];
							}
							if ("hashCode".equals(name)) {
								return System.identityHashCode(proxy);
							}
							// Every remaining Object method, toString in practice, answers here
							// without touching the item.
							return "bound " + item;
						}
						// The activity is looked up on every call, so a binding keeps working
						// after the holder drops or swaps its activity.
						Activity activity = holder.getActivity();
						// A void call made off the main thread is posted and returns at once. With
						// no activity, it runs on the caller's thread instead.
						if (method.getReturnType() == Void.TYPE && activity != null
								&& Looper.myLooper() != Looper.getMainLooper()) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// An exception thrown on the UI thread is logged only. The
										// caller has already returned and never sees it.
										method.invoke(item, args);
									} catch (InvocationTargetException e) {
										log.error("ERROR:", e.getCause());
									} catch (IllegalAccessException e) {
										log.error("ERROR:", e);
									}
								}
							});
							return null;
						}
						try {
							return method.invoke(item, args);
						} catch (InvocationTargetException e) {
							// The item's own exception is rethrown, so callers see it as if they
							// had called the item directly.
							throw e.getCause();
						}
					}
				});
	}
}
