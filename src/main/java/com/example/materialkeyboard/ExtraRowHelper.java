package com.example.materialkeyboard;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.EditorInfo;

import java.lang.reflect.Method;
import java.util.List;

public class ExtraRowHelper {
    private static InputMethodService currentService = null;

    public static void onFinishInput(InputMethodService service) {
        RemoteControlManager.stopRealtimeSync();
    }

    public static void onStartInput(InputMethodService service, EditorInfo info) {
        setService(service);
        ContextualKeyRowHelper.onStartInput(service, info);
        RemoteControlManager.startRealtimeSync(service);
    }

    public static void setService(InputMethodService service) {
        if (service != null) {
            currentService = service;
        }
    }
    
    public static void appendExtraActions(List actions) {
    }

    public static InputMethodService getService() {
        if (currentService == null) {
            try {
                Class<?> serviceClass = Class.forName("com.example.materialkeyboard.KeyboardService");
                Method getInstanceMethod = serviceClass.getMethod("getInstance");
                currentService = (InputMethodService) getInstanceMethod.invoke(null);
            } catch (Throwable t) {
                // Ignore
            }
        }
        return currentService;
    }
}
