/*
 * Named list of grid tiles, giving Gson a concrete type for an array.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class CubesGrid extends ArrayList<CubeGrid> {
}
