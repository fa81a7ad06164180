/*
 * The stored alerts from AlertManager fill the list in onCreate, and the same call starts the
 * GET_ALERTS service request. The reply comes back as a local broadcast, which replaces the
 * adapter. The receiver is registered only between onResume and onPause, so a reply that arrives
 * while the screen is paused is not shown. Taps on a row open either the other user's profile or
 * the cube viewer.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.AlertsAdapter;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.AlertManager;
import com.tortedex.beqbe.model.Alerts;
import com.tortedex.beqbe.services.MyIntentService;

/**
 * Lists the stored alerts at once, then asks the server for them and shows its answer.
 */
public class AlertsActivity extends AppCompatActivity implements AlertsAdapter.OnAlertActionListener {

    private RecyclerView alertsList;

    /**
     * The service's reply carries the alerts as a serializable extra named "alerts".
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On an error the stored alerts stay on screen.
            if (!intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                showAlerts((Alerts) intent.getSerializableExtra("alerts"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);

        alertsList = (RecyclerView) findViewById(R.id.alerts_list);
        // The stored alerts are shown before the request goes out, so the screen has content while
        // it waits.
        showAlerts(AlertManager.getInstance(this).getAlerts());
        // Page 0 asks for all alerts, as login does.
        MyIntentService.startGetAlerts(this, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("com.tortedex.beqbe.services.action.GET_ALERTS"));
    }

    private void showAlerts(Alerts alerts) {
        // A new adapter is built for every set of alerts; a null set, whether nothing is stored or
        // the extra is missing, becomes an empty Alerts.
        alertsList.setAdapter(new AlertsAdapter(alerts != null ? alerts : new Alerts(), this));
    }

    @Override
    public void onAlertClicked(int conversator_id) {
        // IS_MINE is false because the alert's conversator is opened as another user's profile.
        Intent intent = new Intent(this, OtherProfileActivity.class);
        intent.putExtra("com.tortedex.beqbe.IS_MINE", false);
        intent.putExtra("com.tortedex.beqbe.USER_ID", conversator_id);
        startActivity(intent);
    }

    @Override
    public void onAlertQubeClicked(int cube_id) {
        Intent intent = new Intent(this, CubeActivityWebView.class);
        intent.putExtra("com.tortedex.beqbe.CUBE_ID", cube_id);
        startActivity(intent);
    }
}
