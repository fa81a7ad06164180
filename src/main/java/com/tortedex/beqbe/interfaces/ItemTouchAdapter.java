/*
 * Single-method contract for adapters that move one of their items from index from to index to.
 */
package com.tortedex.beqbe.interfaces;

/**
 * An adapter whose items can be dragged to a new position.
 */
public interface ItemTouchAdapter {
    boolean onItemMove(int from, int to);
}
