/*
 * Named list of boxes, giving Gson a concrete type for a JSON array.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class BoxesNew extends ArrayList<BoxNew> {
}
