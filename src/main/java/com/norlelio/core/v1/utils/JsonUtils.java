package com.norlelio.core.v1.utils;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Parses JSON objects into maps that keep the order of their keys.
 */
public class JsonUtils {

    // Objects, nested ones too, become LinkedHashMaps; arrays stay json-simple's JSONArray.
    private static final ContainerFactory ORDERED_CONTAINER_FACTORY = new ContainerFactory() {
        @Override
        public Map createObjectContainer() {
            return new LinkedHashMap<String,Object>();
        }

        @Override
        public List creatArrayContainer() {
            return null;
        }
    };

    private JsonUtils() {}

    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String,Object> parse(String json) throws ParseException {
        return (LinkedHashMap<String,Object>)new JSONParser().parse(json, ORDERED_CONTAINER_FACTORY);
    }

    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String,Object> parse(Reader reader) throws IOException, ParseException {
        return (LinkedHashMap<String,Object>)new JSONParser().parse(reader, ORDERED_CONTAINER_FACTORY);
    }
}
