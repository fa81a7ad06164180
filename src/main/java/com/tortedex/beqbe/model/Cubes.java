/*
 * Named list of full cubes, giving Gson a concrete type for an array.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class Cubes extends ArrayList<Cube> {
}
