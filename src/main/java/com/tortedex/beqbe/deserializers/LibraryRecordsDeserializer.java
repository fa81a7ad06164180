/*
 * Builds a LibraryRecords from a JSON array, mapping each element into a LibraryRecord with a
 * plain Gson and adding it in array order. getAsJsonArray throws when the input is not an array,
 * and getAsJsonObject throws for any element that is not an object.
 */
package com.tortedex.beqbe.deserializers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.tortedex.beqbe.model.LibraryRecord;
import com.tortedex.beqbe.model.LibraryRecords;

import java.lang.reflect.Type;

public class LibraryRecordsDeserializer implements JsonDeserializer<LibraryRecords> {
    @Override
    public LibraryRecords deserialize(JsonElement libraryRecords, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonArray array = libraryRecords.getAsJsonArray();
        LibraryRecords records = new LibraryRecords();

        if(array != null){
            for (JsonElement o:array) {
                records.add(new Gson().fromJson(o.getAsJsonObject(),LibraryRecord.class));
            }
        }

        return records;
    }
}
