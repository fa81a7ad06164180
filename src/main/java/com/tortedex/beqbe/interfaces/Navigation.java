/*
 * Declares three navigation callbacks: move forward, move back, and cancel.
 */
package com.tortedex.beqbe.interfaces;

public interface Navigation {
    public void goNext();

    public void goPrevious();

    public void cancel();
}
