/*
 * Modes that decide which buttons CubeMenuController shows.
 */
package com.tortedex.beqbe.controllers;

/**
 * What the cube menu offers: the home and search screens, one's own cube, or another's cube.
 */
public enum CubeMenuType {
    HOME,
    SEARCH,
    USER_CUBE,
    OTHER_CUBE_NO_USER
}
