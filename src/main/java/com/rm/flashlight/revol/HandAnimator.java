/*
 * Thread that, every 500 ms, posts a HandAnimatorTick to the controller's help image while it
 * runs, so the hand frames alternate on the UI thread.
 */
package com.rm.flashlight.revol;

import android.widget.ImageView;

class HandAnimator extends Thread {
    final LockScreenController controller;
    boolean showFirstFrame;
    private boolean running = true;

    HandAnimator(LockScreenController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        while (running) {
            ImageView image = controller.helpImage;
            if (image != null)
                image.post(new HandAnimatorTick(this));
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                // Interrupting the thread during its sleep ends the loop; LockScreenController
                // uses this to stop the animation.
                running = false;
            }
        }
    }
}
