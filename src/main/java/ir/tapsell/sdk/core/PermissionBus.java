/*
 * Process-wide registry that maps a permission request code to the listeners waiting for its
 * outcome. Callers subscribe under a code, and whoever learns the result calls one notify method
 * with that code. Each notify method runs the matching callback on every listener in the order
 * they subscribed, then drops the code. Listeners therefore fire at most once per subscription and
 * must subscribe again for a later request.
 */
package ir.tapsell.sdk.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class PermissionBus {

    private static PermissionBus instance = null;
    private final Map<Integer, List<PermissionListener>> subscribers = Collections.synchronizedMap(new HashMap<Integer, List<PermissionListener>>());
    private static final Semaphore instantiation_lock = new Semaphore(1);

    /**
     * Creates the shared bus on first use. The null check is repeated after taking the one-permit
     * semaphore, so two threads that both pass the first check still create only one instance.
     */
    public static PermissionBus getInstance()
    {
        if (instance == null)
        {
            instantiation_lock.acquireUninterruptibly();
                if (instance == null){
                    instance = new PermissionBus();
                }
            instantiation_lock.release();
        }
        return instance;
    }

    public boolean isRequestingPermissions(Integer request_code)
    {
        // True only while the code has a non-empty listener list. Because every notify method
        // removes the code, this turns false once an outcome has been delivered.
        return subscribers != null && subscribers.containsKey(request_code) && subscribers.get(request_code) != null && subscribers.get(request_code).size() > 0;
    }

    /**
     * Appends to the code's existing list, or starts a new synchronized list. Subscribing the same
     * listener twice stores it twice, so it is called twice.
     */
    public synchronized void subscribe(Integer request_code, PermissionListener permissionListener)
    {
        if (subscribers.containsKey(request_code))
        {
            List<PermissionListener> listeners = subscribers.get(request_code);
            listeners.add(permissionListener);
            subscribers.put(request_code, listeners);
        }
        else
        {
            List<PermissionListener> listeners = Collections.synchronizedList(new ArrayList<PermissionListener>());
            listeners.add(permissionListener);
            subscribers.put(request_code, listeners);
        }
    }

    /**
     * The loop reads the list and its size on every pass, so a listener subscribed under the same
     * code during a callback is also called before the code is removed.
     */
    public void notifyOnPermissionsGranted(Integer request_code)
    {
        if (subscribers.containsKey(request_code) && subscribers.get(request_code) != null)
            for(int i = 0 ; i < subscribers.get(request_code).size() ; i++)
                subscribers.get(request_code).get(i).onPermissionsGranted();
        // Runs even when no list was found, so notifying an unknown code changes nothing.
        subscribers.remove(request_code);
    }

    public void notifyOnPermissionsDenied(Integer request_code)
    {
        if (subscribers.containsKey(request_code) && subscribers.get(request_code) != null)
            for(int i = 0 ; i < subscribers.get(request_code).size() ; i++)
                subscribers.get(request_code).get(i).onPermissionsDenied();
        subscribers.remove(request_code);
    }

    public void notifyOnInvalidPermissions(Integer request_code)
    {
        if (subscribers.containsKey(request_code) && subscribers.get(request_code) != null)
            for(int i = 0 ; i < subscribers.get(request_code).size() ; i++)
                subscribers.get(request_code).get(i).onInvalidPermissions();
        subscribers.remove(request_code);
    }
}
