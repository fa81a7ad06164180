/*
 * Turns a JSON object into a Cube, reading it from a nested "qube" member when there is one and
 * otherwise from the object itself. Gson maps the Cube fields first, and then each member of
 * "profile_info" is copied as a string into the result's profileInfo map. A failure while copying
 * that map is logged, and any entries copied before it stay in the result.
 */
package com.tortedex.beqbe.deserializers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.tortedex.beqbe.model.Cube;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

public class CubeDeserializer implements JsonDeserializer<Cube> {

    @Override
    public Cube deserialize(JsonElement cube, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject cubeObject = cube.getAsJsonObject();
        JsonElement qube = cubeObject;
        if (cubeObject.has("qube")) {
            qube = cube.getAsJsonObject().get("qube");
        }
        Cube result = new Cube();

        if (qube != null) {
            JsonObject qubeObject = qube.getAsJsonObject();
            // A plain Gson has no adapters registered, so custom adapters on the calling Gson
            // (this one included) are not applied here, and the nested mapping cannot recurse back
            // into this deserializer.
            result = new Gson().fromJson(qubeObject, Cube.class);

            // fill in the profile_info
            if (qubeObject.has("profile_info")) {
                try {
                    Set<Map.Entry<String, JsonElement>> entrySet = qubeObject.getAsJsonObject("profile_info").entrySet();//will return members of your object
                    for (Map.Entry<String, JsonElement> entry : entrySet) {
                        // getAsString throws for an object or array value, which stops the loop
                        // and jumps to the catch below.
                        result.profileInfo.put(entry.getKey(), entry.getValue().getAsString());
                    }
                } catch (Exception e) {
                    Log.e("PARSE_ERROR", e.getLocalizedMessage());
                }
            }
        }

        return result;
    }
}
