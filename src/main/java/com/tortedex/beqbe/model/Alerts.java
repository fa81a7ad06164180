/*
 * Named list of alerts, giving Gson a concrete type for an alert array.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class Alerts extends ArrayList<Alert> {
}
