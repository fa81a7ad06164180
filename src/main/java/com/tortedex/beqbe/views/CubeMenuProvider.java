/*
 * Implemented by objects that expose a CubeMenuController through a single getter.
 */
package com.tortedex.beqbe.views;

import com.tortedex.beqbe.controllers.CubeMenuController;

public interface CubeMenuProvider {
    CubeMenuController getCubeMenuController();
}
