// Stand-in for country-picker-android's CountryPicker (com.mukesh.countrypicker), which no registry serves.
// A dialog with a plain ListView of the countries java.util.Locale knows; a tap hands the country to
// the listener and closes the dialog. dialCode is "" and the flag 0, since nothing here supplies them.
package com.mukesh.countrypicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class CountryPicker extends DialogFragment {

    private static final String ARG_TITLE = "dialogTitle";

    private CountryPickerListener listener;

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, dialogTitle);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getArguments() != null) {
            getDialog().setTitle(getArguments().getString(ARG_TITLE));
        }
        final List<Country> countries = Country.getAllCountries();
        List<String> names = new ArrayList<String>();
        for (Country country : countries) {
            names.add(country.name);
        }
        // There is no search field here, unlike the library's dialog, whose search box filters the
        // list as the user types.
        ListView listView = new ListView(inflater.getContext());
        listView.setAdapter(new ArrayAdapter<String>(inflater.getContext(),
                android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country country = countries.get(position);
                if (listener != null) {
                    listener.onSelectCountry(country.name, country.code, country.dialCode, country.flag);
                }
                dismiss();
            }
        });
        return listView;
    }
}
