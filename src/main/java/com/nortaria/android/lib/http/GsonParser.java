/*
 * Supplies one shared Gson whose only customisation is a Date adapter, created on the first
 * getInstance call. The adapter writes each Date as a UTC string in the server pattern and reads
 * back either that string or a JSON number of epoch milliseconds. An empty string becomes null,
 * and unparseable text surfaces as JsonSyntaxException from the Gson call.
 */
package com.nortaria.android.lib.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one Gson the app parses server replies and stored JSON with. Dates travel in the server
 * format yyyy-MM-dd'T'HH:mm:ss.SSS'Z', always in UTC, e.g. "2016-03-01T09:30:00.000Z".
 */
public class GsonParser {

    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static class LazyHolder {
        /**
         * Built on the first getInstance call through class initialization, which the JVM runs
         * once and thread-safely. nullSafe wraps the adapter so a JSON null reads as null and a
         * null Date writes as JSON null, without reaching read or write.
         */
        private static final Gson INSTANCE = new GsonBuilder()
                .registerTypeAdapter(Date.class, new UTCDateAdapter().nullSafe())
                .create();
    }

    public static Gson getInstance() {
        return LazyHolder.INSTANCE;
    }

    private GsonParser() {
    }

    /**
     * Reads and writes java.util.Date in the server format. SimpleDateFormat is not thread-safe,
     * so each call gets its own.
     */
    private static class UTCDateAdapter extends TypeAdapter<Date> {

        private static SimpleDateFormat newFormat() {
            SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
            // The 'Z' in the pattern is a literal, not a zone field, so the zone must be set here.
            // Without it, formatting and parsing would use the device's zone while still printing
            // Z.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            out.value(newFormat().format(value));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            // A number is taken as epoch milliseconds; an empty string as no date.
            if (in.peek() == JsonToken.NUMBER) {
                // Lets the server send plain millisecond numbers, e.g. 1000 reads as one second
                // after the epoch.
                return new Date(in.nextLong());
            }
            String text = in.nextString();
            // An empty string is no date, so it reads as null rather than failing the parse.
            if (text.length() == 0) {
                return null;
            }
            try {
                return newFormat().parse(text);
            } catch (ParseException e) {
                // Wrapping the ParseException lets Gson callers catch the same exception type they
                // get for any other malformed JSON.
                throw new JsonSyntaxException("bad date: " + text, e);
            }
        }
    }
}
