/*
 * Callback through which RecyclerTouchListener hands a tapped row's adapter position to screen
 * code.
 */
package com.tortedex.beqbe.interfaces;

/**
 * Receives the adapter position of a tapped list row.
 */
public interface ItemClickListener {
    void onItemClick(int position);
}
