/*
 * Named list of library records, giving Gson a concrete array type.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class LibraryRecords extends ArrayList<LibraryRecord> {
}
