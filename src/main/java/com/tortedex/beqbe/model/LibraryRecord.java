/*
 * Serializable library record with no fields, so Gson fills nothing in it.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class LibraryRecord implements Serializable {
}
