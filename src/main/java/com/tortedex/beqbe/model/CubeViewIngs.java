/*
 * Named list of cube view entries, used as a concrete collection type.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class CubeViewIngs extends ArrayList<CubeViewIng> {
}
