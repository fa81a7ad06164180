/*
 * Declares a single no-argument refresh callback that implementers define themselves.
 */
package com.tortedex.beqbe.interfaces;

public interface Refreshable {
    void refresh();
}
