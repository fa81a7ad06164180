/*
 * Named list of creations, giving Gson a concrete type for an array.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class Creations extends ArrayList<Creation> {
}
