/*
 * Runs on the help image's thread, sets one of two hand frames and flips the owner's flag, so each
 * tick shows the other frame.
 */
package com.rm.flashlight.revol;

class HandAnimatorTick implements Runnable {
    final HandAnimator owner;

    HandAnimatorTick(HandAnimator owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.controller.helpImage != null) {
            owner.controller.helpImage.setImageResource(owner.showFirstFrame ? R.drawable.handanim1 : R.drawable.handanim2);
        }
        owner.showFirstFrame = !owner.showFirstFrame;
    }
}
