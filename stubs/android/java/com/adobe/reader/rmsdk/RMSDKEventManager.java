// Stand-in for the reader SDK's native side: delivers a reader's events (internal navigation, link
// to open, current pages info) to the listeners registered for that reader.
package com.adobe.reader.rmsdk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Events are handled on the main thread, after the reader call that caused them, in the order
 * they were posted. msg is a Types.MSG_TYPE number; w.longVal is the reader handle.
 */
public class RMSDKEventManager
{
    public interface RMSDKEventListener
    {
        void handleEvent(int msg, RMSDKWrapperCallbackParam w, RMSDKWrapperCallbackParam l, RMSDKWrapperCallbackParam p);
    }

    private static final Map<Long, List<RMSDKEventListener>> sListeners = new ConcurrentHashMap<>();

    public static void addListener(long readerHandle, RMSDKEventListener listener)
    {
        sListeners.computeIfAbsent(readerHandle, h -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void removeListener(long readerHandle, RMSDKEventListener listener)
    {
        List<RMSDKEventListener> listeners = sListeners.get(readerHandle);
        if (listeners != null)
            listeners.remove(listener);
    }

    static void removeAllListeners(long readerHandle)
    {
        sListeners.remove(readerHandle);
    }

    static void postEvent(long readerHandle, Types.MSG_TYPE msg, RMSDKWrapperCallbackParam l, RMSDKWrapperCallbackParam p)
    {
        RMSDKWrapperCallbackParam w = new RMSDKWrapperCallbackParam();
        w.longVal = readerHandle;
        RMSDK_API.postToMainThread(() -> {
            List<RMSDKEventListener> listeners = sListeners.get(readerHandle);
            if (listeners != null)
                for (RMSDKEventListener listener : listeners)
                    listener.handleEvent(msg.getNumVal(), w, l, p);
        });
    }
}
