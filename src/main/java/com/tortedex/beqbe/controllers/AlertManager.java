/*
 * Stores alerts as one JSON file and changes them by reading, editing and rewriting the whole
 * list. addAlert and markAlertAsRead lock on the class, so two such cycles cannot interleave and
 * drop each other's change, even when they run on different instances.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.model.Alerts;

import java.io.File;

/**
 * Keeps the signed-in user's alerts in alerts.json in the files directory, so the logout's wipe of
 * that folder empties it. All state is on disk: each getInstance is a light handle on the caller's
 * files directory.
 */
public class AlertManager {

    private final File file;

    private AlertManager(Context context) {
        file = new File(context.getFilesDir(), "alerts.json");
    }

    public static AlertManager getInstance(Context context) {
        return new AlertManager(context);
    }

    /**
     * The stored alerts, newest first, or an empty list.
     */
    public Alerts getAlerts() {
        Alerts alerts = CreationsStore.readJson(file, Alerts.class);
        return alerts != null ? alerts : new Alerts();
    }

    public void saveAlerts(Alerts alerts) {
        CreationsStore.writeJson(file, alerts);
    }

    /**
     * Puts an alert that came with a push message in front of the stored ones. The push service and
     * the tap on its notification both hand it in, so one with the same id is replaced.
     */
    public void addAlert(Alert alert) {
        // CreationsStore locks each read and each write on its own. This outer lock covers the gap
        // between the read and the write.
        synchronized (AlertManager.class) {
            Alerts alerts = getAlerts();
            // Walks backward so that removing index i does not shift indexes still to be visited.
            // With stored ids [5, 3, 5] and a new alert with id 5, index 2 and then index 0 are
            // removed, leaving [3]; the new alert then gives [5, 3].
            for (int i = alerts.size() - 1; i >= 0; i--) {
                if (alerts.get(i).id == alert.id) {
                    alerts.remove(i);
                }
            }
            alerts.add(0, alert);
            saveAlerts(alerts);
        }
    }

    /**
     * Clears unread on the stored alert with the same id.
     */
    public void markAlertAsRead(Alert alert) {
        synchronized (AlertManager.class) {
            Alerts alerts = getAlerts();
            for (Alert stored : alerts) {
                if (stored.id == alert.id) {
                    // There is no break, so every stored copy of the id is cleared. An id that is
                    // not stored changes nothing, but the file is still rewritten.
                    stored.unread = false;
                }
            }
            saveAlerts(alerts);
        }
    }
}
