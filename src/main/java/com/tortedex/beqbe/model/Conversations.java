/*
 * Named list of conversations, giving Gson a concrete type for an array.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class Conversations extends ArrayList<Conversation> {
}
