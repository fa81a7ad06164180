// Stand-in for country-picker-android's CountryPickerListener (com.mukesh.countrypicker), which no registry serves.
package com.mukesh.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
