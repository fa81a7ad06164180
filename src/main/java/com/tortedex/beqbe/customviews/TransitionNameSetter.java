/*
 * Sets a view's shared-element transition name through ViewCompat, which also runs on platform
 * versions that lack that API.
 */
package com.tortedex.beqbe.customviews;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Gives a row view the transition name of the item it currently shows.
 */
public class TransitionNameSetter {

    public void setTransitionName(View view, String key) {
        ViewCompat.setTransitionName(view, key);
    }
}
