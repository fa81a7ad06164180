/*
 * Response type of the categories call: a plain list of Category values.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class Categories extends ArrayList<Category> {
}
