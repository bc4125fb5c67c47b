package com.garreza.selfie.cameras20.s20camera.camera.s20.util;

import java.util.Stack;

/**
 * Hands the stack of pending startup tasks to its subscribers; each event runs the next one.
 */
public class PrepareStackNextEvent {

    private final Stack<Runnable> stack;

    public PrepareStackNextEvent(Stack<Runnable> stack) {
        this.stack = stack;
    }

    public Stack<Runnable> getStack() {
        return stack;
    }
}
