/*
 * Lets the signed-in user view and edit their profile, change the avatar, open the preferences,
 * links, invite, language and terms screens, and sign out. Data takes two paths. The Profile
 * object comes from ProfileController, is refreshed by a GET_PROFILE broadcast, is edited in place
 * and is sent with startUpdateProfile. The formValues map, keyed by server field names, is filled
 * from the cube's profileInfo and by the watchers and pickers, then sent with
 * startUpdateProfileInfo. Every request goes through MyIntentService, and its reply returns as a
 * local broadcast to one receiver that is registered only between onResume and onPause.
 */
package com.tortedex.beqbe.views;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.CountryPickerListener;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.PersonalData;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.DisplayUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Serves as the click handler for every tappable view and as the listener for OptionPickerDialog
 * choices, which arrive in onSexSelected, onStudySelected and onCommunitySelected.
 */
public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener, OptionPickerDialog.OptionPickerListener {

    /**
     * Created on first use by showProgress and reused for every later message.
     */
    private ProgressDialog progressDialog;

    /**
     * Edited in place by the name watcher, the pickers and the result handlers; it is null until
     * the controller or a GET_PROFILE broadcast supplies one, and most edits to it are skipped
     * while it is null.
     */
    private Profile profile;

    private AppCompatImageView avatarImage;

    private EditText nameText;
    private EditText descriptionText;
    private EditText genderText;
    private EditText countryText;
    private EditText cityText;
    private EditText personTypeText;
    private EditText birthDateText;

    /**
     * Kept after an avatar upload starts, so the retry action offered on failure can resend the
     * same file path.
     */
    private Asset imageAsset;
    private BroadcastReceiver receiver;
    private RequestOptions requestOptions;
    /**
     * Set from the open_grid extra; when true, the sign-out link is hidden and leaving the screen
     * goes to MainCubesActivity instead of the previous screen.
     */
    private boolean fromGrid = false;

    private EditText lastNameText;
    private EditText emailText;
    private EditText studiesText;
    private EditText postalCodeText;
    private EditText regionText;
    private EditText phoneText;

    /**
     * Values sent by startUpdateProfileInfo, keyed by names such as last_name or phone_number;
     * fillFormFields replaces the whole map when the cube reply arrives, and the watchers and
     * pickers then write into the new map.
     */
    private HashMap<String, String> formValues = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_user_profile);

        // Built before anything can load an image into the avatar.
        initRequestOptions();

        // A cached profile, if there is one, is shown at once; the request below fetches a fresh
        // copy that may replace it.
        profile = ProfileController.getInstance(this).getProfile();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromGrid = extras.getBoolean("open_grid", false);
        }

        if (fromGrid) {
            findViewById(R.id.cerrarSesionTxt).setVisibility(View.GONE);
        }

        // The stored user id defaults to 0 when none has been saved.
        SharedPreferences settings =
                getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        int userId = settings.getInt("com.tortedex.beqbe.USER_ID", 0);
        // The reply comes back as a GET_PROFILE broadcast, which the receiver built below handles.
        MyIntentService.startGetProfile(this, userId, true);

        findViewById(R.id.cancelEditProfile).setOnClickListener(this);
        findViewById(R.id.saveProfile).setOnClickListener(this);
        findViewById(R.id.imagePerfilBtn).setOnClickListener(this);
        findViewById(R.id.cerrarSesionTxt).setOnClickListener(this);
        findViewById(R.id.txtConditionsProfile).setOnClickListener(this);
        findViewById(R.id.userPrefsTxt).setOnClickListener(this);
        findViewById(R.id.userLinksTxt).setOnClickListener(this);
        findViewById(R.id.inviteContactsTxt).setOnClickListener(this);
        findViewById(R.id.contentLanguageTxt).setOnClickListener(this);
        avatarImage = (AppCompatImageView)findViewById(R.id.userAvatar);
        nameText = (EditText)findViewById(R.id.nombre_usuario);
        descriptionText = (EditText)findViewById(R.id.descripcion);
        genderText = (EditText)findViewById(R.id.sexo);
        personTypeText= (EditText)findViewById(R.id.tipo_usuario);
        birthDateText = (EditText)findViewById(R.id.fecha_nacimiento);
        countryText = (EditText)findViewById(R.id.pais_usuario);
        cityText = (EditText)findViewById(R.id.ciudad_usuario);

        lastNameText = (EditText) findViewById(R.id.lastname);
        emailText = (EditText) findViewById(R.id.userEmail);
        studiesText = (EditText) findViewById(R.id.studies);
        postalCodeText = (EditText) findViewById(R.id.postal_code);
        regionText = (EditText) findViewById(R.id.region);
        phoneText = (EditText) findViewById(R.id.phone);

        // The cube request fetches the profileInfo map that fills the extra form fields through
        // the GET_CUBE broadcast.
        if (profile != null) {
            showProfile();
            MyIntentService.startGetCube(this, profile.id);
        }

        birthDateText.setOnClickListener(this);
        genderText.setOnClickListener(this);
        countryText.setOnClickListener(this);
        // findViewById returns null when the layout has no view with that id, so the optional
        // fields are wired only when present; the watchers below use the same guards.
        if (regionText != null) regionText.setOnClickListener(this);

        if (studiesText != null) studiesText.setOnClickListener(this);

        if (nameText != null) nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The name is written to both the profile and the form map, so both requests carry
                // it. Before any profile is there, only the form map gets it.
                if (profile != null) profile.name = editable.toString();
                formValues.put("name", editable.toString());
            }
        });

        // This watcher and the ones after it update only formValues, so edits to last name, email,
        // postal code and phone reach the server only through startUpdateProfileInfo and never
        // through the Profile object.
        if (lastNameText != null) lastNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                formValues.put("last_name", editable.toString());
            }
        });

        if (emailText != null) emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                formValues.put("email", editable.toString());
            }
        });

        if (postalCodeText != null) postalCodeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                formValues.put("postal_code", editable.toString());
            }
        });

        if (phoneText != null) phoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                formValues.put("phone_number", editable.toString());
            }
        });

        // One receiver serves all six actions registered in onResume and branches on the intent
        // action; it hides the progress dialog first for any action, including ones that never
        // showed it.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dismissProgress();
                if ("com.tortedex.beqbe.services.action.UPDATE_PROFILE".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Snackbar snackbar = Snackbar.make(
                                findViewById(R.id.edit_prof_parent),
                                R.string.error_guardar_perfil,
                                Snackbar.LENGTH_LONG
                        );
                        // Retry resends the whole current profile, including edits made after the
                        // failed attempt; formValues is not resent.
                        snackbar.setAction("REINTENTAR", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showProgress(getString(R.string.guardando_perfil));
                                MyIntentService.startUpdateProfile(EditProfileActivity.this, profile);
                            }
                        });
                        snackbar.show();
                    } else {
                        // When the screen was opened from the grid, MainCubesActivity is started
                        // with NO_HISTORY before this screen finishes.
                        if (fromGrid) {
                            Intent intent1 = new Intent(EditProfileActivity.this, MainCubesActivity.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            EditProfileActivity.this.startActivity(intent1);
                        }
                        finish();
                    }
                } else if ("com.tortedex.beqbe.services.action.UPDATE_PROFILE_IMAGE".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Snackbar snackbar = Snackbar.make(
                                findViewById(R.id.edit_prof_parent),
                                R.string.error_actualizar_imagen_perfil,
                                Snackbar.LENGTH_LONG
                        );
                        snackbar.setAction(R.string.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showProgress(getString(R.string.actualizando_imagen));
                                MyIntentService.startUpdateProfileImage(EditProfileActivity.this, imageAsset);
                            }
                        });
                        snackbar.show();
                    } else {
                        Snackbar.make(findViewById(R.id.edit_prof_parent),
                                R.string.imagen_actualizada, Snackbar.LENGTH_LONG)
                                .show();
                    }
                } else if ("com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction())) {
                    Profile userProfile =
                            (Profile) intent.getSerializableExtra("com.tortedex.beqbe.PROFILE");
                    if (userProfile != null) {
                        // A fetched profile replaces the current one only when none is held or the
                        // hash codes differ, so a reply with the same hash code neither resets the
                        // fields nor triggers another cube request.
                        if (profile == null || (userProfile.hashCode() != profile.hashCode())) {
                            profile = userProfile;
                            showProfile();
                            MyIntentService.startGetCube(EditProfileActivity.this, profile.id);
                        }
                    }
                } else if ("com.tortedex.beqbe.services.action.CLOSE_SESSION".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_cerrando_sesion,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // All stored settings are cleared, the user id included, and
                        // MainCubesActivity starts as the root of a fresh task with the old back
                        // stack removed.
                        SharedPreferences.Editor editor =
                                getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).edit();
                        editor.clear();
                        editor.apply();
                        Intent intent1 = new Intent(EditProfileActivity.this, MainCubesActivity.class);
                        intent1.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent1);
                    }
                } else if ("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_obtener_cubo, Toast.LENGTH_SHORT).show();
                    } else {
                        // The terms cube requested from txtConditionsProfile opens in
                        // CubeActivityWebView and this screen finishes; a reply with no cube extra
                        // is ignored.
                        Cube cube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                        if (cube == null) return;
                        Intent intent1 = new Intent(EditProfileActivity.this, CubeActivityWebView.class);
                        intent1.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
                        intent1.putExtra("com.tortedex.beqbe.CUBE", cube);
                        startActivity(intent1);
                        finish();
                    }
                } else if ("com.tortedex.beqbe.services.action.GET_CUBE".equals(intent.getAction())) {
                    // Errors are ignored here without a message; on success, the cube's
                    // profileInfo map replaces formValues and fills the extra fields.
                    if (!intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Cube cube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                        if (cube == null) return;
                        fillFormFields(cube.profileInfo);
                    }
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgress();
        // Pairs with the registration in onResume, so broadcasts sent while the screen is paused
        // are not handled by this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(
                "com.tortedex.beqbe.services.action.GET_PROFILE"
        );
        intentFilter.addAction("com.tortedex.beqbe.services.action.UPDATE_PROFILE");
        intentFilter.addAction("com.tortedex.beqbe.services.action.CLOSE_SESSION");
        intentFilter.addAction("com.tortedex.beqbe.services.action.UPDATE_PROFILE_IMAGE");
        intentFilter.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN");
        intentFilter.addAction("com.tortedex.beqbe.services.action.GET_CUBE");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver, intentFilter);
    }

    @Override
    public void onBackPressed() {
        if (fromGrid) {
            Intent intent = new Intent(this, MainCubesActivity.class);
            // CLEAR_TASK together with NEW_TASK empties the task and makes MainCubesActivity its
            // new root, so pressing back there does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelEditProfile:
                finish();
                break;
            // saveProfileFields must run first so the profile sent holds the typed values. Two
            // separate requests go out, and the spinner is hidden by whichever broadcast arrives
            // first. Nothing is saved before a profile is there.
            case R.id.saveProfile:
                if (profile == null) break;
                saveProfileFields();
                showProgress(getString(R.string.guardando_perfil));
                MyIntentService.startUpdateProfile(this, profile);
                MyIntentService.startUpdateProfileInfo(this, formValues);
                break;
            case R.id.imagePerfilBtn:
                openCubeImageChooser();
                break;
            case R.id.cerrarSesionTxt:
                showProgress(getString(R.string.closing_sesion));
                MyIntentService.startCloseSession(this);
                break;
            case R.id.txtConditionsProfile:
                // The reply arrives as GET_CUBE_BYSLUG_NOTOKEN, and the receiver then opens the
                // terms in a web view.
                MyIntentService.startGetCubeBySlugNoToken(this, getString(R.string.termsAndConditionsUrl));
                break;
            case R.id.userPrefsTxt:
                // Both sub-screens take the profile's current lists, so they do nothing until a
                // profile is loaded.
                if (profile == null) break;
                // Request codes 7997 and 7998 route the returned categories and links to
                // onActivityResult, which overwrites the profile's lists.
                startActivityForResult(new Intent(this, UserPrefsActivity.class)
                        .putIntegerArrayListExtra("user_prefs", profile.category_ids), 7997);
                break;
            case R.id.userLinksTxt:
                if (profile == null) break;
                startActivityForResult(new Intent(this, UserRedesActivity.class)
                        .putExtra("user_links", profile.links), 7998);
                break;
            case R.id.inviteContactsTxt:
                startActivity(new Intent(this, InviteContactsActivity.class));
                break;
            case R.id.contentLanguageTxt:
                startActivity(new Intent(this, SelectLanguageActivity.class));
                break;
            case R.id.sexo:
                OptionPickerDialog.newInstance(
                        R.array.sexos,
                        R.string.pick_gender
                ).show(getSupportFragmentManager(), "CustomPickerFragment");
                break;
            case R.id.studies:
                OptionPickerDialog.newInstance(
                        R.array.studies,
                        R.string.studies).show(getSupportFragmentManager(), "CustomPickerFragment");
                break;
            case R.id.pais_usuario:
                CountryPicker picker = CountryPicker.newInstance("Elige País");
                picker.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppCompatAlertDialogStyleTres);
                // The country code goes into the profile and the display name into formValues, so
                // the two requests carry the country in different forms; showProfile accepts
                // either form when reading it back.
                picker.setListener(new CountryPickerListener() {
                    @Override
                    public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                        countryText.setText(name);
                        if (profile != null) profile.personalData.country = code;
                        formValues.put("country", name);
                    }
                });
                picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
                break;
            case R.id.region:
                OptionPickerDialog.newInstance(
                        R.array.communities,
                        R.string.autonomous_community).show(getSupportFragmentManager(), "CustomPickerFragment");
                break;
            case R.id.fecha_nacimiento:
                // The calendar starts at the current moment, so the dialog opens on today and the
                // chosen date keeps the current time of day.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker picker, int y, int m, int d) {
                                if (birthDateText != null) {
                                    calendar.set(Calendar.YEAR, y);
                                    // DatePicker passes the month zero-based, the same as
                                    // Calendar.MONTH, so it is set without adjustment.
                                    calendar.set(Calendar.MONTH, m);
                                    calendar.set(Calendar.DAY_OF_MONTH, d);
                                    birthDateText.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                                            .format(calendar.getTime()));
                                    // The field shows only day, month and year, while the form map
                                    // gets a full timestamp with milliseconds and zone offset; for
                                    // example, picking 15 March 1990 displays 15/03/1990.
                                    formValues.put("birth_date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
                                            .format(calendar.getTime()));
                                }
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
                datePickerDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Copies the non-empty name, description, birth year and city into the profile and stores it
     * through ProfileController; an empty field leaves the profile's value as it was. Gender and
     * country are not read here because the pickers have already written them to the profile.
     */
    private void saveProfileFields() {
        if (!TextUtils.isEmpty(nameText.getText())) {
            profile.name = nameText.getText().toString();
        }

        if (!TextUtils.isEmpty(descriptionText.getText())) {
            profile.description = descriptionText.getText().toString();
        }

        // A picked date such as 15/03/1990 splits into three parts and gives birthyear 1990. When
        // the field holds only a year, as showProfile writes it, the split gives one part,
        // parts[2] throws, and the catch leaves birthyear unchanged.
        if (!TextUtils.isEmpty(birthDateText.getText())) {
            try {
                String date = birthDateText.getText().toString();
                if (!date.isEmpty()) {
                    String[] parts = date.split("/");
                    String part3 = parts[2];
                    profile.personalData.birthyear = Integer.parseInt(part3);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(cityText.getText())) {
            profile.personalData.city = cityText.getText().toString();
        }

        // Stored locally before the update request is sent, so the cached profile holds the edits
        // whatever the request's outcome.
        ProfileController.getInstance(this).saveProfile(profile);
    }

    private void openCubeImageChooser() {
        // The result returns to onActivityResult under request code 7777, or with result code 1114
        // when the user asks for the gallery.
        startActivityForResult(new Intent(this, ChoseCubeImageActivity.class), 7777);
    }

    /**
     * Built once and shared by both avatar loads: images are cached on disk as decoded resources,
     * and default_picture shows while loading and on failure.
     */
    private void initRequestOptions() {
        if (requestOptions == null) {
            requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.default_picture)
                    .error(R.drawable.default_picture);
        }
    }

    /**
     * Branches first on the result code and then, for RESULT_OK, on the request code; a cancelled
     * result does nothing.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1114 is a separate result code coming back from the chooser.
        switch (resultCode) {
            case RESULT_CANCELED:

                break;
            case RESULT_OK:
                switch (requestCode) {
                    // image picked in ChoseCubeImageActivity, or in the gallery (10011)
                    case 10011:
                    case 7777: {
                        if (data != null) {

                            // A content uri is copied into app storage so the upload has a real
                            // file path, and if copying fails the uri's own path is used. Without
                            // a uri, the chooser's image_path extra gives the path.
                            Uri uri = data.getData();
                            String dataPath;
                            if (uri != null) {
                                try {
                                    File file = copyUriToFile(uri);
                                    dataPath = file.getPath();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    dataPath = uri.getPath();
                                }
                            } else {
                                dataPath = data.getStringExtra("image_path");
                            }

                            imageAsset = new Asset();
                            imageAsset.filePath = dataPath;

                            // The upload starts and the local file is shown in the avatar at once,
                            // before the server confirms; the UPDATE_PROFILE_IMAGE broadcast later
                            // reports success or offers a retry.
                            MyIntentService.startUpdateProfileImage(this, imageAsset);

                            com.bumptech.glide.Glide.with(EditProfileActivity.this)
                                    .load(dataPath)
                                    .apply(requestOptions)
                                    .into(avatarImage);

                            showProgress(getString(R.string.actualizando_imagen));
                        }
                    }
                    break;
                    case 7997:
                        // The category id list returned by UserPrefsActivity replaces the
                        // profile's list; it reaches the server only on the next save.
                        if (data.hasExtra("cube_cats")) {
                            ArrayList<Integer> cats =
                                    data.getIntegerArrayListExtra("cube_cats");
                            profile.category_ids = cats;
                        }
                        break;
                    case 7998:
                        // The links returned by UserRedesActivity replace the profile's links and,
                        // like the categories, are sent only on the next save.
                        if (data.hasExtra("user_links")) {
                            ArrayList links =
                                    (ArrayList)
                                            data.getSerializableExtra("user_links");
                            profile.links = links;
                        }
                        break;
                }
                break;
            // the chooser asked to pick the image from the gallery instead
            case 1114:
                // The gallery result returns with request code 10011 and is handled the same way
                // as the chooser's 7777 above.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 10011);
                break;
        }
    }

    /**
     * Copies the content behind the uri into a new file in the app's private files directory,
     * named with a random UUID plus the extension DisplayUtils reports, so repeated picks do not
     * overwrite each other. An IOException from opening, creating or copying goes to the caller.
     */
    private File copyUriToFile(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        String ext = DisplayUtils.getFileExtension(this, uri);
        String filename = UUID.randomUUID().toString() + "." + ext;
        File outFile = new File(getFilesDir(), filename);
        outFile.createNewFile();
        DisplayUtils.copyStreamToFile(in, outFile);
        return outFile;
    }

    /**
     * Fills the basic fields from profile; an empty value leaves its field as it is, so earlier
     * text is not cleared.
     */
    private void showProfile() {
        if (!TextUtils.isEmpty(profile.name)) {
            nameText.setText(profile.name);
        }

        if (!TextUtils.isEmpty(profile.description)) {
            descriptionText.setText(profile.description);
        }

        // Both places that assign profile call this method, so after it runs the pickers and
        // saveProfileFields can dereference personalData.
        if (profile.personalData == null) {
            profile.personalData = new PersonalData();
        }

        if (!TextUtils.isEmpty(profile.personalData.country)) {
            com.mukesh.countrypicker.Country country;
            // A value longer than two characters is looked up as a country name, the form the
            // picker writes to formValues, and a shorter one as an ISO code, the form the picker
            // writes to the profile; for example, ES is looked up by ISO code.
            if (profile.personalData.country.length() > 2) {
                country = com.mukesh.countrypicker.Country.getCountryByName(profile.personalData.country);
            } else {
                country = com.mukesh.countrypicker.Country.getCountryByISO(profile.personalData.country);
            }
            if (country != null) countryText.setText(country.getName());
        }

        if (!TextUtils.isEmpty(profile.personalData.city)) {
            cityText.setText(profile.personalData.city);
        }

        if (!TextUtils.isEmpty(profile.personalData.gender)) {
            // Only female and male, in any letter case, map to a label; any other value leaves the
            // field untouched.
            if ("female".equalsIgnoreCase(profile.personalData.gender)) {
                genderText.setText(R.string.femenino);
            } else if ("male".equalsIgnoreCase(profile.personalData.gender)) {
                genderText.setText(R.string.masculino);
            }
        }

        if (!TextUtils.isEmpty(profile.person_type)) {
            // Any non-empty person_type shows the same persona label.
            personTypeText.setText(R.string.persona);
        }

        if (profile.personalData.birthyear != 0) {
            // Only the year is shown because the profile stores no day or month; saveProfileFields
            // keeps the stored year unchanged when reading this back.
            birthDateText.setText(String.valueOf(profile.personalData.birthyear));
        }

        initRequestOptions();
        com.bumptech.glide.Glide.with(EditProfileActivity.this)
                .load(profile.thumbnail)
                .apply(requestOptions)
                .into(avatarImage);
    }

    /**
     * The dialog is created once and reused; each call shows it with its own message.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(EditProfileActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMessage(message);
        // Calling this while the dialog is already showing only changes its message.
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    /**
     * Runs on every broadcast, whether or not the dialog was shown, and before the dialog has ever
     * been created.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
        }
    }

    @Override
    public void onSexSelected(String text, int which) {
        // Index 0 stores female in the profile and mujer in the form map, and index 1 stores male
        // and hombre; any other index changes neither but still copies the label into the field.
        switch (which) {
            case 0:
                if (profile != null) profile.personalData.gender = "female";
                formValues.put("gender", "mujer");
                break;
            case 1:
                if (profile != null) profile.personalData.gender = "male";
                formValues.put("gender", "hombre");
                break;
        }
        if (genderText != null) genderText.setText(text);
    }

    @Override
    public void onStudySelected(String text, int which) {
        // The label is stored as its key; for example, Educación primaria becomes primaria, and a
        // label not listed in educationKey is stored as an empty string.
        formValues.put("education_level", educationKey(text));
        if (studiesText != null) studiesText.setText(text);
    }

    @Override
    public void onCommunitySelected(String text, int which) {
        // The community label is stored exactly as shown, with no key conversion.
        formValues.put("region", text);
        if (regionText != null) regionText.setText(text);
    }

    /**
     * Inverse of educationKey, used to show a stored key as its label; an unknown key gives an
     * empty string. The Doctorado key keeps its capital letter in both directions.
     */
    private String educationLabel(String key) {
        switch (key) {
            case "sin_estudios":
                return "Sin estudios";
            case "primaria":
                return "Educación primaria";
            case "secundaria":
                return "Educación secundaria";
            case "bachillerato":
                return "Bachillerato";
            case "diplomatura":
                return "Diplomatura";
            case "licenciatura":
                return "Licenciatura";
            case "Doctorado":
                return "Doctorado";
            case "otros":
                return "Otros";
        }
        return "";
    }

    private String educationKey(String label) {
        switch (label) {
            case "Sin estudios":
                return "sin_estudios";
            case "Educación primaria":
                return "primaria";
            case "Educación secundaria":
                return "secundaria";
            case "Bachillerato":
                return "bachillerato";
            case "Diplomatura":
                return "diplomatura";
            case "Licenciatura":
                return "licenciatura";
            case "Doctorado":
                return "Doctorado";
            case "Otros":
                return "otros";
        }
        return "";
    }

    /**
     * Replaces formValues with a copy of the server's map, then fills the extra fields from it.
     * Each setText fires that field's watcher, which writes the same value back into the new map,
     * and the name watcher also overwrites profile.name.
     */
    private void fillFormFields(Map<String, String> formValues) {
        if (this.formValues == null) return;
        this.formValues = new HashMap<>(formValues);

        String name = getFormValue("name");
        if (nameText != null && !TextUtils.isEmpty(name)) nameText.setText(name);

        String lastName = getFormValue("last_name");
        if (lastNameText != null && !TextUtils.isEmpty(lastName)) lastNameText.setText(lastName);

        String email = getFormValue("email");
        if (emailText != null && !TextUtils.isEmpty(email)) emailText.setText(email);

        String postalCode = getFormValue("postal_code");
        if (postalCodeText != null && !TextUtils.isEmpty(postalCode)) postalCodeText.setText(postalCode);

        String phone = getFormValue("phone_number");
        if (phoneText != null && !TextUtils.isEmpty(phone)) phoneText.setText(phone);

        String region = getFormValue("region");
        if (regionText != null && !TextUtils.isEmpty(region)) regionText.setText(region);

        String education = getFormValue("education_level");
        // The stored key is shown as its label; for example, primaria displays as Educación
        // primaria.
        if (studiesText != null && !TextUtils.isEmpty(education)) studiesText.setText(educationLabel(education));

    }

    /**
     * HashMap.get returns null for a missing key, and the callers' TextUtils.isEmpty checks treat
     * null as empty.
     */
    private String getFormValue(String key) {
        try {
            return this.formValues.get(key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
