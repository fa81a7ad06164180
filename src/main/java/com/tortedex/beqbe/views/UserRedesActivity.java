/*
 * Edits a user's links through seven URL fields. onCreate fills the fields from the "user_links"
 * extra in order. On save, each field is compared with the original link at the same index to
 * build lists of removed, added and kept links. Changes go to the service in one update call, and
 * the kept list is returned as "user_links" with RESULT_OK. Links beyond the seventh cannot be
 * shown, so they are queued for removal when the fields are filled.
 */
package com.tortedex.beqbe.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.model.Link;
import com.tortedex.beqbe.services.MyIntentService;

import java.util.ArrayList;
import java.util.List;

public class UserRedesActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Links returned to the caller on save. addedLinks and removedLinks are the changes sent to
     * the service.
     */
    ArrayList<Link> savedLinks = new ArrayList<>();
    ArrayList<Link> originalLinks = new ArrayList<>();
    ArrayList<Link> addedLinks = new ArrayList<>();
    ArrayList<Link> removedLinks = new ArrayList<>();
    EditText urlField1, urlField2, urlField3, urlField4, urlField5, urlField6, urlField7;
    List<EditText> urlFields = new ArrayList<>();

    private void saveLinks() {
        // Field i is paired with original link i. For example, with originals a and b and fields
        // "a", "", "c": a is kept, b is removed and c is added.
        for (int i = 0; i < urlFields.size(); i++) {
            String currentUrl = urlFields.get(i).getText().toString();
            Link link = null;
            try {
                // Fields past the end of the originals leave link null and take the new-link
                // branch.
                link = originalLinks.get(i);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            if (link != null) {
                if (TextUtils.isEmpty(currentUrl)) { // Remove link
                    removedLinks.add(link);
                } else if (!link.url.equals(currentUrl)) { // Update link
                    removedLinks.add(link);
                    link = new Link();
                    link.url = currentUrl;
                    addedLinks.add(link);
                    savedLinks.add(link);
                } else { // Save link
                    savedLinks.add(link);
                }
            } else { // Save new link
                if (!TextUtils.isEmpty(currentUrl)) {
                    link = new Link();
                    link.url = currentUrl;
                    savedLinks.add(link);
                    addedLinks.add(link);
                }
            }
        }

        // The service is called only when something changed. Links removed by fillFields count as
        // a change, so they are always sent on save.
        if (!removedLinks.isEmpty() || !addedLinks.isEmpty()) {
            MyIntentService.startUpdateLinks(this, removedLinks, addedLinks);
        }
    }

    /**
     * Links at indexes with no field, past the seventh, cannot be shown, so they go into
     * removedLinks here.
     */
    private void fillFields(List<Link> data, List<EditText> urlFields) {
        for (int i = 0; i < data.size(); i++) {
            try {
                urlFields.get(i).setText(data.get(i).url);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                removedLinks.add(data.get(i));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveProfile:
                saveLinks();
                Intent data = getIntent();
                data.putExtra("user_links", savedLinks);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.cancelEditProfile:
                // Finishing without setResult returns RESULT_CANCELED and sends no update.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_redes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Configurar listeners de los botones
        findViewById(R.id.cancelEditProfile).setOnClickListener(this);
        findViewById(R.id.saveProfile).setOnClickListener(this);

        urlField1 = (EditText) findViewById(R.id.url1);
        urlField2 = (EditText) findViewById(R.id.url2);
        urlField3 = (EditText) findViewById(R.id.url3);
        urlField4 = (EditText) findViewById(R.id.url4);
        urlField5 = (EditText) findViewById(R.id.url5);
        urlField6 = (EditText) findViewById(R.id.url6);
        urlField7 = (EditText) findViewById(R.id.url7);

        // The order of this list sets the index mapping that fillFields and saveLinks use.
        urlFields.add(urlField1);
        urlFields.add(urlField2);
        urlFields.add(urlField3);
        urlFields.add(urlField4);
        urlFields.add(urlField5);
        urlFields.add(urlField6);
        urlFields.add(urlField7);

        Bundle data = getIntent().getExtras();
        // The extras bundle is read directly, and a missing "user_links" list becomes an empty
        // one, which leaves every field blank.
        originalLinks = (ArrayList) data.getSerializable("user_links");
        if(originalLinks == null){
            originalLinks = new ArrayList<>();
        } else {
            fillFields(originalLinks, urlFields);
        }
    }
}
