package com.valvatia.lookaround.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.valvatia.lookaround.model.Sex;

import java.io.IOException;

public class ToSexTypeAdapter extends TypeAdapter<Sex> {
    @Override
    public Sex read(JsonReader in) throws IOException {
        // Accepts a number or a string. Any other token, including JSON null, throws
        // IllegalStateException.
        JsonToken jsonToken = in.peek();
        switch (jsonToken) {
            case NUMBER:
                return Sex.valueOf(in.nextInt());
            case STRING:
                return Sex.valueOf(in.nextString());
            default:
                throw new IllegalStateException("Expected BOOLEAN or NUMBER but was " + jsonToken);
        }
    }

    @Override
    public void write(JsonWriter out, Sex value) throws IOException {
        // Always writes the numeric form, even if the value was read from a string.
        out.value(value.toInt());
    }
}
