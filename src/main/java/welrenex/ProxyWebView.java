/*
 * Extends WebView for use with a context that is not an Activity, and later points the view's
 * hidden context fields at an Activity. On API levels below 19 with a non-Activity context, the
 * constructor reaches the WebView's private message handler by reflection and wraps it. The
 * wrapper reads list box requests out of their runnable and shows them through a SelectionDialog,
 * while every other message goes on to the saved handler. setActivity walks the object graph with
 * injectContext, sets the mContext fields of the view, its provider and its core object to the
 * Activity, and puts the saved handler back.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import lombok.SneakyThrows;

public class ProxyWebView extends WebView {
    private static final Logger logger = LoggerFactory.getLogger(ProxyWebView.class);
    /**
     * Shows list box entries taken from intercepted messages; it is set only when the handler swap
     * gets this far, so it stays null for Activity contexts and on API 19 and up.
     */
    private SelectionView listBoxHandler;
    /**
     * The WebView's own private handler as read before the swap; dispatchMessage forwards every
     * message that is not a list box request to it, and setActivity writes it back.
     */
    private Handler originalHandler;
    /**
     * Object that holds the private handler field: either this view, when WebView itself declares
     * mPrivateHandler, or the value of the view's mProvider field.
     */
    private Object provider;
    /**
     * Reflected mPrivateHandler field, always read and written against provider.
     */
    private Field privateHandlerField;

    public ProxyWebView(Context context, final Executor executor) {
        super(context);
        // An Activity context needs none of the setup below, so the constructor stops right after
        // super, with no touch listener and no handler swap.
        if (context instanceof Activity) {
            return;
        }
        setFocusable(true);
        // Requests focus on each press and release if the view lacks it; returning false leaves
        // the event to the WebView's normal touch handling.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN :
                    case MotionEvent.ACTION_UP :
                        if (v.hasFocus() == false) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // The handler swap below only runs on API levels before 19.
        if (Build.VERSION.SDK_INT >= 19) {
            return;
        }

        // Replaces the WebView's private handler so that list box requests are shown by our own dialog.
        Runnable remoteSetupRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // Field names are gathered over WebView and its superclasses; the map's
                    // iteration order is not fixed, and the loop keeps trying fields until one
                    // leads to an mWebViewCore field.
                    Map<String, Field> webViewFields = collectFields(WebView.class);
                    for (Field field : webViewFields.values()) {
                        // When WebView itself declares mPrivateHandler, this view is the provider;
                        // otherwise only mProvider is followed, and the handler field is looked up
                        // on the class of the provider object.
                        if (field.getName().equals("mPrivateHandler")) {
                            privateHandlerField = field;
                            provider = ProxyWebView.this;
                        } else {
                            if (!field.getName().equals("mProvider")) {
                                continue;
                            }
                            field.setAccessible(true);
                            provider = field.get(ProxyWebView.this);
                            Map<String, Field> providerFields = collectFields(provider.getClass());
                            privateHandlerField = providerFields.get("mPrivateHandler");
                        }
                        Map<String, Field> translated = collectFields(provider.getClass());
                        ArrayList<Field> values = new ArrayList<Field>(translated.values());
                        Collections.sort(values, new Comparator<Field>() {

                            @Override
                            public int compare(Field o1, Field o2) {
                                return o1.getName().compareTo(o2.getName());
                            }
                        });
                        // Without an mWebViewCore field the loop moves on to the next WebView
                        // field, while privateHandlerField and provider keep the values just set.
                        Field webViewCoreField = (Field) translated.get("mWebViewCore");
                        if (webViewCoreField == null) {
                            continue;
                        }
                        webViewCoreField.setAccessible(true);
                        // The dialog is built around a messenger that wraps the provider's
                        // mWebViewCore value.
                        ReflectiveMessenger messenger = new ReflectiveMessenger(webViewCoreField.get(ProxyWebView.this.provider));
                        ProxyWebView.this.listBoxHandler = new SelectionDialog(getContext(), messenger, executor);
                        privateHandlerField.setAccessible(true);
                        // The handler is saved before it is replaced so that dispatchMessage and
                        // setActivity can still reach it.
                        originalHandler = (Handler) privateHandlerField.get(provider);
                        Handler handler = new BaseHandler() {

                            @SuppressWarnings("unchecked")
                            public void dispatchMessage(Message msg) {
                                try {
                                    // Only messages whose callback class name ends with
                                    // InvokeListBox are intercepted; everything else, including
                                    // messages with no callback, goes to the original handler, and
                                    // a failure there is logged and not rethrown.
                                    if (msg.getCallback() == null || !msg.getCallback().getClass().getName().endsWith("InvokeListBox")) {
                                        try {
                                            originalHandler.dispatchMessage(msg);
                                        } catch (Throwable t) {
                                            logger.error("ERROR", t);
                                        }
                                        return;
                                    }
                                    Runnable listRunnable = msg.getCallback();
                                    List<ListEntry> entries = new ArrayList<ListEntry>();
                                    boolean mMultiple = false;
                                    try {
                                        // Reads the multiple-selection flag and the container
                                        // array from the intercepted runnable, then turns each
                                        // container's text, enabled value and id into a
                                        // ListBoxEntry.
                                        Field multipleField = listRunnable.getClass().getDeclaredField("mMultiple");
                                        multipleField.setAccessible(true);
                                        mMultiple = multipleField.getBoolean(listRunnable);
                                        Field containerField = listRunnable.getClass().getDeclaredField("mContainers");
                                        containerField.setAccessible(true);
                                        Object containers = containerField.get(listRunnable);
                                        Object[] lst = (Object[]) containers;
                                        for (Object container : lst) {
                                            Field stringField = container.getClass().getDeclaredField("mString");
                                            Field enableField = container.getClass().getDeclaredField("mEnabled");
                                            Field idField = container.getClass().getDeclaredField("mId");
                                            stringField.setAccessible(true);
                                            enableField.setAccessible(true);
                                            idField.setAccessible(true);
                                            String mString = (String) stringField.get(container);
                                            int mEnabled = ((Integer) enableField.get(container)).intValue();
                                            int mId = ((Integer) idField.get(container)).intValue();
                                            entries.add(new ListBoxEntry(mString, mEnabled, mId));
                                        }
                                    } catch (NoSuchFieldException e) {
                                        // If any expected field is missing or unreadable the
                                        // message is dropped: it is logged, not shown, and not
                                        // passed to the original handler.
                                        logger.error("ERROR:", e);
                                        return;
                                    } catch (SecurityException e2) {
                                        logger.error("ERROR:", e2);
                                        return;
                                    } catch (IllegalArgumentException ex4) {
                                        logger.error("ERROR:", ex4);
                                        return;
                                    } catch (IllegalAccessException e3) {
                                        logger.error("ERROR:", e3);
                                        return;
                                    }
                                    // Fills the dialog with the collected entries and then shows
                                    // it; any error here falls to the outer Throwable catch.
                                    SelectionView listBoxHandler = ProxyWebView.this.listBoxHandler;
                                    listBoxHandler.showItems(entries, mMultiple);
                                    ProxyWebView.this.listBoxHandler.show();
                                } catch (Throwable t2) {
                                    logger.error("ERROR:", t2);
                                }
                            }
                        };
                        // The return ends the loop once the wrapper is written, so at most one
                        // swap happens per construction.
                        privateHandlerField.set(provider, handler);
                        return;
                    }
                } catch (Throwable e4) {
                    // Failures are only logged; if one happens before the field is written, the
                    // WebView keeps its original handler.
                    logger.error("ERROR", e4);
                }
            }
        };

        // The handler swap has to happen on the main thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // Already on the main thread, so the swap runs at once, inside the constructor.
            remoteSetupRunnable.run();
        } else {
            // From any other thread it is posted to the main looper, so the swap may happen after
            // the constructor has returned.
            Handler handle = new BaseHandler(Looper.getMainLooper());
            handle.post(remoteSetupRunnable);
        }
    }

    /**
     * Maps each field name to its Field across the class and every superclass up to the top; a
     * name declared lower in the hierarchy hides the same name in a superclass. Static fields are
     * included, and interfaces are not walked.
     */
    private static Map<String, Field> collectFields(Class<?> clazz) {
        Map<String, Field> result = new HashMap<String, Field>();
        for (Field field : clazz.getDeclaredFields()) {
            result.put(field.getName(), field);
        }
        if (clazz.getSuperclass() != null) {
            for (Map.Entry<String, Field> entry : collectFields(clazz.getSuperclass()).entrySet()) {
                // Superclass entries only fill names not already present, so a subclass's field
                // wins.
                if (!result.containsKey(entry.getKey())) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    /**
     * Points the WebView's internal context references at the given Activity. Each of the two
     * stages catches its own errors, so a failure in the object-graph walk does not stop the
     * direct field updates.
     */
    public void setActivity(Activity a) {
        try {
            // Searches the object graph from this view for objects whose class name contains
            // CallbackProxy and replaces their Context fields.
            injectContext("CallbackProxy", this, a, new HashSet<Class<?>>());
        } catch (Throwable t) {
            logger.error("ERROR", t);
        }
        logger.info("1");
        try {
            Map<String, Field> fields = collectFields(WebView.class);
            Field mContext = (Field) fields.get("mContext");
            // Setting mContext on the view is also where the saved handler is put back, once the
            // constructor's swap has recorded all three parts; from then on list box messages
            // reach the WebView's own handler.
            if(mContext!=null){
            	mContext.setAccessible(true);
            	mContext.set(this, a);
            	if(privateHandlerField!=null && this.provider!=null && this.originalHandler!=null){
            		privateHandlerField.set(provider, originalHandler);
            	}
            }
            // Only the first mProvider or mPrivateHandler entry met in the map's order is
            // processed, because of the break at the end; a null mProvider value is skipped, so
            // mPrivateHandler may be used instead.
            for (Field field : fields.values()) {
                Object provider = null;
                if (field.getName().equals("mProvider")) {
                    field.setAccessible(true);
                    provider = field.get(this);
                } else if (field.getName().equals("mPrivateHandler")) {
                    provider = this;
                }
                if (provider == null) {
                    continue;
                }
                Map<String, Field> wFields = collectFields(provider.getClass());
                Field ctx = (Field) wFields.get("mContext");
                if (ctx != null) {
                    ctx.setAccessible(true);
                    ctx.set(provider, a);
                    // Puts the original handler back again when the swap had recorded it.
                    if (this.provider != null && this.originalHandler != null) {
                        privateHandlerField.set(this.provider, originalHandler);
                    }
                }
                // The core object found through mWebViewCore also gets its mContext set to the
                // Activity.
                Field coreField = (Field) wFields.get("mWebViewCore");
                if (coreField != null) {
                    coreField.setAccessible(true);
                    Object webViewCore = coreField.get(provider);
                    if (webViewCore != null) {
                        Field coreCtx = (Field) collectFields(webViewCore.getClass()).get("mContext");
                        if (coreCtx != null) {
                            coreCtx.setAccessible(true);
                            coreCtx.set(webViewCore, a);
                        }
                    }
                }
                break;
            }
            logger.info("4");
        } catch (Throwable t2) {
            logger.error("ERROR", t2);
        }
    }

    /**
     * Recursively walks the fields of obj, replacing Context values with c. With baseClazz set, it
     * follows non-null values into classes not yet visited; once a value's class name contains
     * baseClazz, a Context value is replaced and any other value is walked again with baseClazz
     * null. With baseClazz null, only Context fields directly on obj are replaced and nothing
     * further is followed. SneakyThrows lets reflection exceptions escape unchecked.
     */
    @SneakyThrows
    public static void injectContext(String baseClazz, Object obj, Context c, HashSet<Class<?>> visited) {
        Class<?> clazz = obj.getClass();
        logger.info("setting context 1 " + clazz.getCanonicalName());
        // visited is keyed by class and filled before the fields are read, so a second object of
        // an already seen class, including a back reference, is never entered.
        visited.add(clazz);
        for (Field field : collectFields(clazz).values()) {
            logger.info("field " + field.getName());
            field.setAccessible(true);
            Object value = field.get(obj);
            // Example: with baseClazz CallbackProxy, an unvisited object whose class string
            // contains CallbackProxy has its own Context fields replaced by a null-base pass, and
            // any other unvisited object is searched deeper with the same base.
            if (baseClazz == null || (value != null && value.getClass() != null && !visited.contains(value.getClass()))) {
                if (baseClazz == null || value.getClass().toString().contains(baseClazz)) {
                    if (value instanceof Context) {
                        logger.info("setting context " + field.getName());
                        field.set(obj, c);
                    } else if (baseClazz != null) {
                        injectContext(null, value, c, visited);
                    }
                } else {
                    injectContext(baseClazz, value, c, visited);
                }
            }
        }
    }
}
