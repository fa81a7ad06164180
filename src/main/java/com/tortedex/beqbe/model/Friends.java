/*
 * Named list of contacts, used as a concrete collection type.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class Friends extends ArrayList<Friend> {
}
