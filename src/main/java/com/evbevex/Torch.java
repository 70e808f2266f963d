/*
 * Controls the camera flashlight through CameraManager, choosing one camera and caching its id.
 * available() finds that camera and, the first time one is found, registers a torch callback on
 * the main looper. From then on, both set() and torch changes made elsewhere update the shared
 * `on` flag, and the callback also runs the listener.
 */
package com.evbevex;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

/** La linterna de la cámara (preferentemente la trasera). */
final class Torch {
    /**
     * Written by set() and by the callback on the main thread; volatile so readers on other
     * threads see the latest value.
     */
    static volatile boolean on;
    private static String cameraId;
    private static Runnable listener;
    private static boolean registered;

    private Torch() {}

    static void setListener(Runnable l) {
        listener = l;
    }

    /**
     * Two passes: first a back-facing camera with flash, otherwise the first camera with flash in
     * list order; null when none has one or a query throws.
     */
    private static String findCamera(CameraManager mgr) {
        try {
            // preferir la trasera, y si no, cualquiera con flash
            for (String id : mgr.getCameraIdList()) {
                Boolean flash = mgr.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                Integer facing = mgr.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (Boolean.TRUE.equals(flash) && facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    return id;
                }
            }
            for (String id : mgr.getCameraIdList()) {
                Boolean flash = mgr.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) return id;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    static boolean available(Context ctx) {
        CameraManager mgr = ctx.getSystemService(CameraManager.class);
        if (mgr == null) return false;
        // Once found, the id is kept; while none is found, the search repeats on every call.
        if (cameraId == null) cameraId = findCamera(mgr);
        // The flag keeps a single callback registered, however often this is called.
        if (cameraId != null && !registered) {
            // mantiene `on` sincronizado si el sistema o la cámara la apagan
            mgr.registerTorchCallback(new Callback(), new Handler(Looper.getMainLooper()));
            registered = true;
        }
        return cameraId != null;
    }

    static boolean set(Context ctx, boolean turnOn) {
        if (!available(ctx)) return false;
        try {
            ctx.getSystemService(CameraManager.class).setTorchMode(cameraId, turnOn);
            on = turnOn;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static final class Callback extends CameraManager.TorchCallback {
        @Override
        public void onTorchModeChanged(String id, boolean enabled) {
            // Torch changes on other cameras are ignored.
            if (id.equals(cameraId)) {
                on = enabled;
                Runnable l = listener;
                if (l != null) l.run();
            }
        }
    }
}
