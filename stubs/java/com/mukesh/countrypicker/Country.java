// Stand-in for country-picker-android's Country (com.mukesh.countrypicker), which no registry serves.
// Countries are the ones java.util.Locale knows, named in the default locale. There is no data
// source for dialling codes or flags here, so dialCode is "" and flag is 0.
package com.mukesh.countrypicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Country {

    final String code;
    final String name;
    final String dialCode = "";
    final int flag = 0;

    Country(String code) {
        this.code = code;
        this.name = new Locale("", code).getDisplayCountry();
    }

    public String getName() {
        return name;
    }

    /** All countries, sorted by name. */
    static List<Country> getAllCountries() {
        List<Country> countries = new ArrayList<Country>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(code));
        }
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        return countries;
    }

    /** The country with this two-letter ISO code, or null when there is none. */
    public static Country getCountryByISO(String countryIsoCode) {
        for (String code : Locale.getISOCountries()) {
            if (code.equalsIgnoreCase(countryIsoCode)) {
                return new Country(code);
            }
        }
        return null;
    }

    /** The country with this name in the default locale, or null when there is none. */
    public static Country getCountryByName(String countryName) {
        for (Country country : getAllCountries()) {
            if (country.name.equalsIgnoreCase(countryName)) {
                return country;
            }
        }
        return null;
    }
}
