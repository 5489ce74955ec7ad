/*
 * Picks the first camera that reports a flash when constructed, then switches that camera's torch
 * on and off. It records the last state that was set without error. When no such camera was found,
 * every torch call does nothing and isOn stays false.
 */
package com.rm.flashlight.revol;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Drives the camera torch through CameraManager's torch mode (API 23). Unsupported when no camera
 * reports a flash or the camera service fails.
 */
public class TorchController {

    private CameraManager cameraManager;
    private String cameraId;
    private boolean on;

    public TorchController(Context context) {
        try {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // Any exception in this search, including a failing camera service, leaves cameraId
            // null, so the controller reports itself unsupported.
            for (String id : cameraManager.getCameraIdList()) {
                Boolean flash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // FLASH_INFO_AVAILABLE can come back null; Boolean.TRUE.equals treats that as no
                // flash, with no unboxing error.
                if (Boolean.TRUE.equals(flash)) {
                    cameraId = id;
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    public boolean isUnsupported() {
        return cameraId == null;
    }

    public boolean isOn() {
        return on;
    }

    public void turnOn() {
        setTorch(true);
    }

    public void turnOff() {
        setTorch(false);
    }

    /** Leaves the torch off. */
    public void release() {
        if (on)
            setTorch(false);
    }

    private void setTorch(boolean enabled) {
        if (isUnsupported())
            return;
        try {
            cameraManager.setTorchMode(cameraId, enabled);
            // Set only after setTorchMode returns, so a call that throws keeps the previous state
            // and release still knows whether to switch off.
            on = enabled;
        } catch (Exception ignored) {
        }
    }
}
