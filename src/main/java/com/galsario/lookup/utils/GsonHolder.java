/*
 * Builds one shared Gson instance at class load, with custom adapters for boxed and primitive int,
 * long, float and double that parse each JSON value from its text. Callers get the instance
 * through getGson, and the adapters log through the getLogger accessor. A JSON null reads as null.
 * Text that the matching valueOf cannot parse is logged with its exception and also read as null
 * instead of failing, so one bad field does not abort deserializing the surrounding object.
 */
package com.galsario.lookup.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GsonHolder {
    private final static Logger getLogger = LoggerFactory.getLogger("ST-Lookup");

    private static Gson getGson;

    static {
        final GsonBuilder gsonBuilder = new GsonBuilder();

        // Numeric adapters that log unparsable values and read them as null
        gsonBuilder.registerTypeAdapter(Integer.class, new IntegerAdapter())
                   .registerTypeAdapter(int.class, new IntegerAdapter());

        // Each type is registered for both its boxed and its primitive class, so fields declared
        // as long or as Long go through the same parsing.
        gsonBuilder.registerTypeAdapter(Long.class, new LongAdapter())
                   .registerTypeAdapter(long.class, new LongAdapter());

        gsonBuilder.registerTypeAdapter(Float.class, new FloatAdapter())
                   .registerTypeAdapter(float.class, new FloatAdapter());

        gsonBuilder.registerTypeAdapter(Double.class, new DoubleAdapter())
                   .registerTypeAdapter(double.class, new DoubleAdapter());

        getGson = gsonBuilder.create();
    }

    private GsonHolder() {
    }

    /**
     * Package-private so that the nested adapters, and any other class in this package, share the
     * "ST-Lookup" logger.
     */
    static Logger getLogger() {
        return getLogger;
    }

    private static class IntegerAdapter extends TypeAdapter<Integer> {
        @Override
        public Integer read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            // nextString returns a JSON number token as its literal text, just as it returns a
            // string token, so both 42 and "42" reach Integer.valueOf as "42".
            final String value = in.nextString();
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                // For example "4.5", "abc" or "3000000000" (beyond int range) throw
                // NumberFormatException, which is logged with the value and stack trace before
                // falling through to null.
                getLogger().error("read value<{}> to int error\n", value, e);
            }

            return null;
        }

        @Override
        public void write(JsonWriter out, Integer value) throws IOException {
            // Writing mirrors reading for null, and any other value is emitted as a JSON number,
            // not as a quoted string.
            if (value == null) {
                out.nullValue();
                return;
            }
            out.value(value);
        }
    }

    private static class LongAdapter extends TypeAdapter<Long> {
        @Override
        public Long read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            final String value = in.nextString();
            try {
                // Long.valueOf accepts only integer text, so "1.0" fails here and reads as null.
                return Long.valueOf(value);
            } catch (NumberFormatException e) {
                getLogger().error("read value<{}> to long error\n", value, e);
            }

            return null;
        }

        @Override
        public void write(JsonWriter out, Long value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.value(value);
        }
    }

    private static class FloatAdapter extends TypeAdapter<Float> {
        @Override
        public Float read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            final String value = in.nextString();
            try {
                // Float.valueOf also accepts text such as "1e3", "NaN" and "Infinity", and a value
                // beyond float range becomes Infinity rather than failing.
                return Float.valueOf(value);
            } catch (NumberFormatException e) {
                getLogger().error("read value<{}> to float error\n", value, e);
            }

            return null;
        }

        @Override
        public void write(JsonWriter out, Float value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.value(value);
        }
    }

    private static class DoubleAdapter extends TypeAdapter<Double> {
        @Override
        public Double read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            final String value = in.nextString();
            try {
                return Double.valueOf(value);
            } catch (NumberFormatException e) {
                getLogger().error("read value<{}> to double error\n", value, e);
            }

            return null;
        }

        @Override
        public void write(JsonWriter out, Double value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.value(value);
        }
    }

    public static Gson getGson() {
        return getGson;
    }
}
