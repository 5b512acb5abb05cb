/*
 * Static helpers that each wrap one Android framework constructor or field store, so callers reach
 * these platform types through one overloaded call picked by argument types.
 */
package androidx.tracing;

import android.app.NotificationChannel;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * The returned loader searches the given dex path before asking its parent loader.
     */
    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static void m() {
    }

    public static void m(EditorInfo editorInfo, String[] strArr) {
        // Stores the caller's array reference itself, so later edits to that array show through.
        editorInfo.contentMimeTypes = strArr;
    }
}
