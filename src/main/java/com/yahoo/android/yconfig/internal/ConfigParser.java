/*
 * Turns a JSON config payload string into per-property values keyed by PropertyKey.
 * parseObjectField makes one streaming pass with Android's JsonReader over the top-level object.
 * It pulls a single named field into a tree of HashMaps, ArrayLists and boxed scalars through
 * readObject, readAnyValue, readArray and readPrimitive, and copies "changeIndex" into the
 * caller's StringBuilder. parseConfig, parseExperiments, parseFeatures and parseExperimentList
 * call it once per section, hand each domain object to a DomainTransformer, and flatten the
 * transformed maps into PropertyKey(domain, key) entries; parseConfig also merges experiment,
 * feature and scheduled values into shared ExperimentValueHolder objects. A second reader family
 * on Gson's stream reader (readValue, readObjectValue, readArrayValue, readPrimitiveValue)
 * rebuilds holders from JsonElement trees in convertGsonProperties, and toJsonCompatible turns
 * such trees into org.json objects.
 */
package com.yahoo.android.yconfig.internal;


import app.logging.AppLogger;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;

import com.google.gson.JsonElement;
import com.google.gson.internal.bind.JsonTreeReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;

import transform.DomainTransformer;
import util.ConfigUtils;

public class ConfigParser {


  /**
   * Reads one scalar token. A NUMBER is read as text and narrowed to the first of Integer, Long
   * and Double that parses it, so "42" becomes Integer 42, "3000000000" overflows int and becomes
   * Long, and "1.5" becomes Double; text that none of them accept stays a String. Strings and any
   * other token go through nextString. An IOException yields null, the same result as a JSON null.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private Object readPrimitive(JsonReader reader) {
    Object answer = null;
    try {
      if (reader.peek() == JsonToken.BOOLEAN) {
        answer = reader.nextBoolean();
      } else if (reader.peek() == JsonToken.NULL) {
        reader.nextNull();
        answer = null;
      } else if (reader.peek() == JsonToken.NUMBER) {
        answer = reader.nextString();

        try {
          answer = Integer.parseInt((String) answer);
        } catch (NumberFormatException nfex) {
          try {
            answer = Long.parseLong((String) answer);
          } catch (NumberFormatException nfex2) {
            try {
              answer = Double.parseDouble((String) answer);
            } catch (NumberFormatException nfex3) {
              // give up - it's a string
            }
          }
        }
      } else {
        answer = reader.nextString();
      }
    } catch (IOException e) {
    }
    return answer;
  }

  /**
   * Returns the millisecond value stored under mep as whole seconds by integer division, e.g. Long
   * 1500999 gives 1500. Non-Long values such as Integer or String are parsed from toString(), so
   * "2000" gives 2. A null map, a missing key or text that is not a whole number, such as "1.5",
   * gives null.
   */
  private Long getTimestampSeconds(Map<String, Object> map, String mep) {
    Object secondsObject;
    if (map != null) {
      secondsObject = map.get(mep);
    } else {
      secondsObject = null;
    }

    if (secondsObject instanceof Long) {
      return ((Long) secondsObject) / 1000L;
    } else if (secondsObject != null) {
      try {
        return Long.parseLong(secondsObject.toString()) / 1000L;
      } catch (NumberFormatException nfe) {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Scans the top-level object and returns the named field read with nextString and trimmed,
   * skipping every other field without parsing it. An absent field gives "", a null or empty
   * payload gives null, a repeated field keeps its last occurrence, and changeIndexBuilder is not
   * read.
   */
  private String extractStringField(String jsonPayload, String fieldName,
                                    StringBuilder changeIndexBuilder) throws IOException {
    if (jsonPayload == null || jsonPayload.length() == 0) {
      return null;
    }

    String value = "";
    InputStream in = new ByteArrayInputStream(jsonPayload.getBytes(Charset.forName("UTF-8")));
    JsonReader reader = new JsonReader(new InputStreamReader(in));

    // The payload must start with a JSON object; beginObject throws otherwise, and parseConfig
    // catches and logs that.
    reader.beginObject();

    while (reader.hasNext()) {
      String fName = reader.nextName();
      if (fName.equals(fieldName)) {
        value = reader.nextString().trim();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    // A failed close is counted and logged but does not discard the value already read.
    try {
      in.close();
    } catch (IOException e) {
      YConfigManager.incrementErrorCount();
      AppLogger.errorWithCause("YCONFIG",
                                                "Error in closing stream when reading json"
                                                    + " payload", e);
    }
    return value;
  }

  /**
   * Rebuilds an ExperimentValueHolder from a map using the serialized field names "mExpValue",
   * "mFeatureValue" and "mQueue"; other keys are ignored. Each map in the "mQueue" list becomes a
   * DatedValue, and non-map items are skipped.
   */
  private ExperimentValueHolder buildPropertyValue(Map<String, Object> rValue) {
    final ExperimentValueHolder exv = new ExperimentValueHolder();
    for (Entry<String, Object> entry : rValue.entrySet()) {
      final String key = entry.getKey();
      if ("mExpValue".equals(key)) {
        exv.setExpValue(entry.getValue());
      } else if ("mFeatureValue".equals(key)) {
        exv.setFeatureValue(entry.getValue());
      } else if ("mQueue".equals(key)) {
        List<Object> objList = (List<Object>) entry.getValue();
        for (Object obj : objList) {
          if (obj instanceof Map) {
            Map<String, Object> datedValueMap = (Map<String, Object>) obj;
            Object value = datedValueMap.get("mValue");
            // Stored dates are milliseconds, while DatedValue takes seconds and multiplies by
            // 1000, so they are divided here; sub-second parts are lost, e.g. 1234567 ms becomes
            // 1234 s and is stored again as 1234000 ms.
            long effectiveStartDate = getTimestampSeconds(datedValueMap, "mEffectiveStartDate");
            long endDate = getTimestampSeconds(datedValueMap, "mEffectiveEndDate");
            // The DatedValue constructor re-checks the window against the current time, so a
            // queued entry that fails that check comes back with both dates set to -1.
            exv.enqueue(new DatedValue(value, effectiveStartDate, endDate));
          }

        }
      }
    }
    return exv;
  }

  /**
   * Gson-reader counterpart of readArray: a null reader gives null, each element is read with
   * readValue, and an IOException prints its trace and returns the elements read so far.
   */
  private List<Object> readArrayValue(com.google.gson.stream.JsonReader reader) {

    List<Object> list = null;

    if (reader != null) {
      list = new ArrayList<>();
      try {
        reader.beginArray();

        while (reader.hasNext()) {
          list.add(readValue(reader));
        }
        reader.endArray();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return list;
  }

  /**
   * Same number narrowing as readPrimitive, for Gson's stream reader: Integer, then Long, then
   * Double, else the text. An IOException prints its trace and yields null.
   */
  private Object readPrimitiveValue(com.google.gson.stream.JsonReader reader) {
    Object answer = null;
    try {
      if (reader.peek() == com.google.gson.stream.JsonToken.BOOLEAN) {
        answer = reader.nextBoolean();
      } else if (reader.peek() == com.google.gson.stream.JsonToken.NULL) {
        reader.nextNull();
        answer = null;
      } else if (reader.peek() == com.google.gson.stream.JsonToken.NUMBER) {
        answer = reader.nextString();

        try {
          answer = Integer.parseInt((String) answer);
        } catch (NumberFormatException nfex) {
          try {
            answer = Long.parseLong((String) answer);
          } catch (NumberFormatException nfex2) {
            try {
              answer = Double.parseDouble((String) answer);
            } catch (NumberFormatException nfex3) {
              // give up - it's a string
            }
          }
        }
      } else {
        answer = reader.nextString();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return answer;
  }


  /**
   * Delegates to the transformer, which decides what a domain's object becomes; the callers use
   * only Map results, and a null transformer throws NullPointerException here.
   */
  private Object transformDomain(String domainName, Object domainObj,
                                 DomainTransformer transformer) {
    return transformer.transform(domainName, domainObj);
  }

  /**
   * Recursively converts a tree of Maps, Iterables and boxed scalars into org.json types. A Map
   * becomes a JSONObject keyed by each key's toString(), an Iterable becomes a JSONArray, and
   * Integer, Double, Long and Boolean are boxed again. Anything else becomes its toString() text,
   * so values must be non-null: a null entry reaches pojo.toString() and throws
   * NullPointerException.
   */
  public static Object toJsonCompatible(Object pojo) throws JSONException {
    if (pojo instanceof Map) {
      org.json.JSONObject object = new org.json.JSONObject();
      Map<Object, Object> map = (Map<Object, Object>) pojo;
      Object[] keys = map.keySet().toArray();
      for (Object key : keys) {
        object.put(key.toString(), toJsonCompatible(map.get(key)));
      }
      return object;
    } else if (pojo instanceof Iterable<?>) {
      org.json.JSONArray array = new org.json.JSONArray();
      for (Object obj : (Iterable<?>) pojo) {
        array.put(toJsonCompatible(obj));
      }
      return array;
    } else if (pojo instanceof Integer) {
      return new Integer(((Integer) pojo));
    } else if (pojo instanceof Double) {
      return new Double(((Double) pojo));
    } else if (pojo instanceof Long) {
      return new Long(((Long) pojo));
    } else if (pojo instanceof Boolean) {
      return new Boolean(((Boolean) pojo));
    } else {
      return pojo.toString();
    }
  }


  /**
   * Makes one pass over the payload's top-level object and returns the named field as a Map via
   * readObject. It returns null if the field is absent or the payload is null or empty. A
   * "changeIndex" field is appended to changeIndexBuilder when one is given and skipped otherwise,
   * so the builder gets the index even when fieldName is missing. Each call re-encodes and
   * re-reads the whole payload.
   */
  protected Map<String, Object> parseObjectField(String jsonPayload, String fieldName,
                                                 StringBuilder changeIndexBuilder) throws IOException {

    if (jsonPayload == null || jsonPayload.length() == 0) {
      return null;
    }

    Map<String, Object> value = null;
    InputStream in = new ByteArrayInputStream(jsonPayload.getBytes(Charset.forName("UTF-8")));
    JsonReader reader = new JsonReader(new InputStreamReader(in));

    reader.beginObject();

    // The loop visits every top-level field rather than stopping at fieldName, so a "changeIndex"
    // placed after the requested field is still captured.
    while (reader.hasNext()) {
      String fName = reader.nextName();

      if (fName.equals(fieldName)) {
        // readObject requires an object here; a field whose value is an array or scalar makes
        // beginObject throw.
        value = readObject(reader);
      } else if (fName.equals("changeIndex")) {
        if (changeIndexBuilder != null) {
          // nextString also accepts a numeric token and returns its text, so a changeIndex of 17
          // is appended as "17".
          String changeIndexValue = reader.nextString();
          if (changeIndexValue != null) {
            changeIndexBuilder.append(changeIndexValue);
          }
        } else {
          reader.skipValue();
        }
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();

    try {
      in.close();
    } catch (IOException e) {
      YConfigManager.incrementErrorCount();
      AppLogger.errorWithCause("YCONFIG",
                                                "Error in closing stream when trying to convert json to map", e);
    }
    return value;
  }


  /**
   * Converts stored JsonElement values back into holders: each value is walked with a
   * JsonTreeReader into a Map and passed to buildPropertyValue, and each key is split by
   * PropertyKey.parse at its first ':'. A key with no domain part, such as "k" or ":k", gives a
   * null domain, and PropertyKey's constructor throws NullPointerException.
   */
  public HashMap<PropertyKey, ExperimentValueHolder> convertGsonProperties(HashMap<String, JsonElement> values) {
    HashMap<PropertyKey, ExperimentValueHolder> res = new HashMap<>();
    for (Entry<String, JsonElement> entry : values.entrySet()) {
      final String key = entry.getKey();
      final JsonElement value = entry.getValue();
      JsonTreeReader readerG = new JsonTreeReader(value);
      Map<String, Object> rValue = new HashMap<String, Object>();
      try {
        // A value that is not a JSON object, or an IOException while reading it, leaves rValue as
        // an empty map, which yields an empty holder.
        rValue = readObjectValue(readerG);
      } catch (IOException e) {
        e.printStackTrace();
      }

      res.put(PropertyKey.parse(key), buildPropertyValue(rValue));
    }
    return res;
  }

  /**
   * Given the config payload, extract only the experiment values.
   *
   * @param jsonPayload        the config response
   * @param currentChangeIndex if not null, receives the change index found in the payload
   * @return map of property key to value parsed from the experiment section of the config response
   */
  @SuppressWarnings("unchecked")
  public Map<PropertyKey, Object> parseExperiments(DomainTransformer transformer,
                                                   String jsonPayload,
                                                   StringBuilder currentChangeIndex) throws IOException {
    // Returns an empty map, never null, for an empty payload or a missing or empty "experiments"
    // object.
    Map<PropertyKey, Object> result = new HashMap<>();

    if (jsonPayload == null || jsonPayload.length() == 0) {
      return result;
    }

    Map<String, Object> experimentsMap = parseObjectField(jsonPayload, "experiments", currentChangeIndex);

    if (experimentsMap == null || experimentsMap.size() == 0) {
      return result;
    }

    // Each experiment's variants are parsed one variant at a time, with the variant's domains
    // passed to the transformer, and the entries are merged into the result.
    for (Object rawJson : experimentsMap.values()) {
      if (rawJson instanceof Map) {
        Object variantsObj = ((Map<String, Object>) rawJson).get("variants");
        if (variantsObj instanceof Map) {
          for (Entry<String, Object> piece : ((Map<String, Object>) variantsObj).entrySet()) {
            VariantSet variantSet = parseVariants(transformer, piece.getKey(), piece.getValue());
            // putAll lets a later variant replace an earlier variant's value for the same
            // PropertyKey across all experiments; the "assigned" field is not consulted.
            result.putAll(variantSet.getEntries());
          }
        }
      }
    }

    return result;

  }

  /**
   * Given the config payload, extract only the feature values.
   *
   * @param jsonPayload        the config response
   * @param currentChangeIndex if not null, receives the change index found in the payload
   * @return map of property key to value parsed from the feature section of the config response
   */
  @SuppressWarnings("unchecked")
  public Map<PropertyKey, Object> parseFeatures(DomainTransformer transformer, String jsonPayload,
                                                StringBuilder currentChangeIndex) throws IOException {
    // Reads the "feature" object, whose entries map a domain name to that domain's settings. Only
    // the transformer's Map output is kept, flattened into PropertyKey(domain, key) entries.
    // Returns an empty map, never null, when the payload or section is empty.
    Map<PropertyKey, Object> result = new HashMap<>();

    if (jsonPayload == null || jsonPayload.length() == 0) {
      return result;
    }

    Map<String, Object> featureMap = parseObjectField(jsonPayload, "feature", currentChangeIndex);

    if (featureMap == null || featureMap.isEmpty()) {
      return result;
    }

    for (Entry<String, Object> domainEntry : featureMap.entrySet()) {
      String domain = domainEntry.getKey();
      Object rawJson = domainEntry.getValue();
      if (rawJson instanceof Map) {
        Map<String, Object> raw = (Map<String, Object>) rawJson;
        // Empty domain objects are skipped before reaching the transformer.
        if (!(raw.size() > 0)) {
          continue;
        }
        Object rValue = transformDomain(domain, raw, transformer);
        if (rValue instanceof Map) {
          Map<String, Object> changedValues = (Map<String, Object>) rValue;
          for (Entry<String, Object> variantEntry : changedValues.entrySet()) {
            String key = variantEntry.getKey();
            Object value = variantEntry.getValue();
            result.put(new PropertyKey(domain, key), value);
          }
        }
      }
    }
    return result;
  }


  /**
   * Builds one Experiment per entry of "experiments", named by its key, holding every variant
   * parsed by parseVariants keyed by variant name, plus its "assigned" value. Returns null for an
   * empty payload but an empty list when the section is missing or empty.
   */
  public List<Experiment> parseExperimentList(DomainTransformer transformer,
                                              String jsonPayload,
                                              StringBuilder currentChangeIndex) throws IOException {

    List<Experiment> experimentList = new ArrayList<>();

    if (jsonPayload == null || jsonPayload.length() == 0) {
      return null;
    }

    Map<String, Object> experimentsMap = parseObjectField(jsonPayload, "experiments", currentChangeIndex);

    if (experimentsMap == null || experimentsMap.size() == 0) {
      return experimentList;
    }

    for (Map.Entry<String, Object> exp : experimentsMap.entrySet()) {
      String expName = exp.getKey();
      Object rawJson = exp.getValue();

      // Null entries are skipped, but a non-map entry still yields an Experiment with no variants
      // and "" as assigned.
      if (rawJson == null) {
        continue;
      }

      Map<String, VariantSet> res = new HashMap<>();
      Experiment experiment = new Experiment();
      String assigned = "";

      if (rawJson instanceof Map) {
        Map<String, Object> value = (Map<String, Object>) rawJson;
        // A map without "assigned" sets assigned to null, replacing the "" default.
        assigned = (String) value.get("assigned");
        Object variantsObj = value.get("variants");
        if (variantsObj instanceof Map) {
          Map<String, Object> pieces = (Map<String, Object>) variantsObj;
          for (Entry<String, Object> piece : pieces.entrySet()) {
            String rawKey = piece.getKey();
            VariantSet variantSet = parseVariants(transformer, rawKey, piece.getValue());
            res.put(rawKey, variantSet);
          }
        }
      }

      experiment.name = expName;
      experiment.setVariants(res);
      experiment.setAssigned(assigned);
      experimentList.add(experiment);
    }
    return experimentList;
  }


  /**
   * Only a BEGIN_OBJECT token is read; for any other token the reader is left untouched and an
   * empty map is returned. Members are read with readValue, so nested arrays and objects recurse,
   * and a repeated member name keeps its last value.
   */
  public Map<String, Object> readObjectValue(com.google.gson.stream.JsonReader reader) throws IOException {
    com.google.gson.stream.JsonToken token = reader.peek();
    Map<String, Object> jValue = new HashMap<>();
    switch (token) {
      case BEGIN_OBJECT:
        Map<String, Object> map = new HashMap<>();
        String objName;
        Object value;
        reader.beginObject();
        while (reader.hasNext()) {
          objName = reader.nextName();
          value = readValue(reader);
          map.put(objName, value);
        }
        reader.endObject();
        jValue = map;
        break;
    }
    return jValue;
  }

  /**
   * Dispatches on the peeked token without consuming it: arrays go to readArrayValue, objects to
   * readObjectValue, and everything else to readPrimitiveValue. An IOException inside those prints
   * its trace and yields null, while one from peek itself propagates.
   */
  public Object readValue(com.google.gson.stream.JsonReader reader) throws IOException {
    com.google.gson.stream.JsonToken token = reader.peek();
    Object jValue = null;
    try {

      switch (token) {
        case BEGIN_ARRAY:
          jValue = readArrayValue(reader);
          break;

        case BEGIN_OBJECT:
          jValue = readObjectValue(reader);
          break;

        default:
          jValue = readPrimitiveValue(reader);
          break;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return jValue;
  }

  /*
 * Utility method for reading an array.
 *
 * @param reader
 *            The JsonReader positioned at the beginning of an array.
 * @return A list of the array's values, or null if the reader is null.
 */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public synchronized List<Object> readArray(JsonReader reader) {
    List<Object> list = null;
    if (reader != null) {
      list = new ArrayList<Object>();
      try {
        reader.beginArray();
        while (reader.hasNext()) {
          list.add(readAnyValue(reader));
        }
        reader.endArray();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return list;
  }

  /*
* Utility method for reading an object.
*
* @param reader
*            The JsonReader positioned at the beginning of an object.
* @return A Map containing the data from the object.
* @throws IOException
*/
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public synchronized Map<String, Object> readObject(JsonReader reader) throws IOException {
    Map<String, Object> map = new HashMap<String, Object>();
    if (reader != null) {
      try {
        String objName;
        Object value;
        reader.beginObject();
        while (reader.hasNext()) {
          objName = reader.nextName();
          value = readAnyValue(reader);
          map.put(objName, value);
        }
        reader.endObject();
      } catch (UnsupportedEncodingException e) {
        AppLogger.errorWithCause("YCONFIG",
                                                   "Unsupported encoding!", e);
      }
    }
    return map;
  }

  /**
   * Utility method for reading any json value.
   *
   * @param reader The JsonReader positioned at the start of any json value
   * @return value of type map, array or generic value. The value might be string, double, int, long, boolean,
   * null
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public Object readAnyValue(JsonReader reader) {
    // A null reader and an IOException from peek or readObject both give null, the same as a JSON
    // null value.
    if (reader != null) {
      try {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
          return readArray(reader);
        } else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
          return readObject(reader);
        } else {
          return readPrimitive(reader);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Given the config payload, extract experiments, features and checkpoints.
   *
   * @param jsonPayload        the config response
   * @param currentChangeIndex if not null, receives the change index found in the payload
   * @return the config parsed from the config response, or null if the payload is empty
   */
  @SuppressWarnings("unchecked")
  public ParsedConfig parseConfig(DomainTransformer transformer,
                                  String jsonPayload, StringBuilder currentChangeIndex) throws IOException {

    // Returns null for an empty payload, unlike parseExperiments and parseFeatures, which return
    // empty maps.
    if (jsonPayload == null || jsonPayload.length() == 0) {
      return null;
    }
    final HashMap<PropertyKey, ExperimentValueHolder> result = new HashMap<>();
    HashMap<String, String> assignedMetaInfo = new HashMap<>();
    Set<Long> checkPoints = new HashSet<>();
    // logString stays "" if the logString field cannot be read.
    String logString = "";

    // Each section is read in its own pass and its own try block, so a malformed section, e.g.
    // "feature" holding an array, is logged and left null while the others still load. Only the
    // "experiments" pass fills currentChangeIndex.
    Map<String, Object> experimentsMap = null;

    try {
      experimentsMap = parseObjectField(jsonPayload, "experiments", currentChangeIndex);
    } catch (Exception ex) {
      AppLogger.errorWithCause("YCONFIG",
                                                "ExperimentConfig parse error", ex);
    }

    Map<String, Object> featureMap = null;
    try {
      featureMap = parseObjectField(jsonPayload, "feature", null);
    } catch (Exception ex) {
      AppLogger.errorWithCause("YCONFIG",
                                                "FeatureConfig parse error", ex);
    }

    Map<String, Object> scheduledUpdates = null;
    try {
      scheduledUpdates = parseObjectField(jsonPayload, "scheduledUpdate", null);
    } catch (Exception ex) {
      AppLogger.errorWithCause("YCONFIG",
                                                "ScheduledConfig parse error", ex);
    }


    try {
      // extractStringField returns "" when the field is absent; the payload is non-empty here, so
      // null is not returned.
      logString = extractStringField(jsonPayload, "logString", null);
    } catch (Exception ex) {
      AppLogger.errorWithCause("YCONFIG",
                                                "logString parse error", ex);
    }

    // Every variant of each experiment is applied, not just the assigned one; the assigned variant
    // name is only recorded in assignedMetaInfo, keyed by experiment name.
    if (experimentsMap != null && !experimentsMap.isEmpty()) {
      for (Map.Entry<String, Object> exp : experimentsMap.entrySet()) {
        String expName = exp.getKey();
        Object rawJson = exp.getValue();
        if (rawJson == null) {
          continue;
        }
        if (rawJson instanceof Map) {
          Map<String, Object> value = (Map<String, Object>) rawJson;
          String assigned = (String) value.get("assigned");
          if (assigned != null) {
            assignedMetaInfo.put(expName, assigned);
          }

          Object variantsObj = value.get("variants");
          if (variantsObj instanceof Map) {
            Map<String, Object> pieces = (Map<String, Object>) variantsObj;
            for (Entry<String, Object> piece : pieces.entrySet()) {
              try {
                String rawKey = piece.getKey();
                // A failure while parsing or applying one variant is logged, and the loop moves on
                // to the next variant.
                VariantSet variantSet = parseVariants(transformer, rawKey, piece.getValue());
                for (Entry<PropertyKey, Object> entry : variantSet.getEntries().entrySet()) {
                  PropertyKey key = entry.getKey();
                  Object v = entry.getValue();
                  if (v != null) {
                    // Holders are created on first use and shared by key, so an experiment value
                    // and a feature value for the same domain and key end up in one holder; null
                    // values are not applied.
                    ExperimentValueHolder prop = result.get(key);
                    if (prop == null) {
                      prop = new ExperimentValueHolder();
                      result.put(key, prop);
                    }
                    prop.setExpValue(v);
                  }
                }
              } catch (Exception e) {
                AppLogger.errorWithCause("YCONFIG",
                                                          "Skip one experiment", e);
              }
            }
          }
        }
      }
    }
    // Feature domains go through the same transform and flattening as parseFeatures. Each non-null
    // value is set with setFeatureValue on the shared holder, and a domain that throws is logged
    // and skipped.
    if (featureMap != null && featureMap.size() != 0) {
      for (Entry<String, Object> domainEntry : featureMap.entrySet()) {
        try {
          String domain = domainEntry.getKey();
          Object rawJson = domainEntry.getValue();
          if (rawJson instanceof Map) {
            Map<String, Object> raw = (Map<String, Object>) rawJson;
            if (!(raw.size() > 0)) {
              continue;
            }
            Object rValue = transformDomain(domain, raw, transformer);
            if (rValue instanceof Map) {
              Map<String, Object> changedValues = (Map<String, Object>) rValue;
              for (Entry<String, Object> variantEntry : changedValues.entrySet()) {
                String key = variantEntry.getKey();
                PropertyKey pkey = new PropertyKey(domain, key);
                Object value = variantEntry.getValue();
                if (value != null) {
                  ExperimentValueHolder prop = result.get(pkey);
                  if (prop == null) {
                    prop = new ExperimentValueHolder();
                    result.put(pkey, prop);
                  }
                  prop.setFeatureValue(value);
                }
              }
            }
          }
        } catch (Exception ex) {
          AppLogger.errorWithCause("YCONFIG", "Skip one feature domain config", ex);
        }
      }
    }
    // Only the block stored under key "1" is used; with no such key preferBlock stays 0 and no
    // scheduled values are applied. The block must be a list of maps holding startDate and endDate
    // in seconds plus a "content" variant map.
    if (scheduledUpdates != null && scheduledUpdates.size() != 0) {
      int preferBlock = 0;
      if (scheduledUpdates.containsKey(String.valueOf(1))) {
        preferBlock = 1;
      }


      if (preferBlock > 0
          && scheduledUpdates.get(String.valueOf(preferBlock)) instanceof List) {
        List<Object> updates = (List<Object>) scheduledUpdates.get(String.valueOf(preferBlock));
        for (Object obj : updates) {
          try {
            if (obj instanceof Map) {
              final Map<String, Object> scheduledBlock = (Map<String, Object>) obj;
              // A missing date throws NullPointerException and a non-integer one throws
              // NumberFormatException; both are caught below, and only this entry is skipped.
              final long startDate = Long.parseLong(scheduledBlock.get("startDate").toString());
              final long endDate = Long.parseLong(scheduledBlock.get("endDate").toString());

              if (ConfigUtils.isInRange(startDate, endDate)) {
                Object variantsObject = scheduledBlock.get("content");

                // The content is parsed like an experiment variant under the fixed name "NA"; only
                // its entries are used.
                VariantSet variantSet = parseVariants(transformer, "NA", variantsObject);

                boolean datedValuesExist = false;
                for (Entry<PropertyKey, Object> entry : variantSet.getEntries()
                                                                  .entrySet()) {
                  PropertyKey key = entry.getKey();
                  Object v = entry.getValue();

                  if (v != null) {
                    ExperimentValueHolder prop = result.get(key);
                    if (prop == null) {
                      prop = new ExperimentValueHolder();
                      result.put(key, prop);
                    }
                    // DatedValue takes seconds and stores milliseconds, re-checking the window
                    // against the current time itself.
                    DatedValue sched = new DatedValue(v, startDate, endDate);
                    prop.enqueue(sched);
                    datedValuesExist = true;
                  }
                }
                // Both window edges become checkpoints only if at least one value was queued and
                // ConfigUtils.isInRangeAt accepts the current time in seconds; the set merges
                // edges shared by several entries.
                if (datedValuesExist) {
                  if (ConfigUtils.isInRangeAt(startDate, endDate,
                                              System.currentTimeMillis() / 1000)) {
                    checkPoints.add(startDate);
                    checkPoints.add(endDate);
                  }
                }
              }
            }
          } catch (Exception ex) {
            AppLogger.errorWithCause("YCONFIG", "Skip one schedule config block", ex);
          }
        }
      }
    }
    // ParsedConfig copies the checkpoint set into a list.
    ParsedConfig parsedConfig = new ParsedConfig(result, assignedMetaInfo, checkPoints, logString);
    return parsedConfig;
  }


  /**
   * Flattens one variant: each domain entry is passed to the transformer, and when the result is a
   * Map, each of its entries becomes PropertyKey(domainName, key) in a VariantSet named name. A
   * non-map variantsObj gives an empty set. Unlike the feature path, empty or non-map domain
   * values still reach the transformer.
   */
  public VariantSet parseVariants(final DomainTransformer transformer, final String name,
                                  final Object variantsObj) {
    VariantSet variantSet = new VariantSet(name);
    if (variantsObj instanceof Map) {
      Map<String, Object> domains = (Map<String, Object>) variantsObj;
      for (Entry<String, Object> domainWithConfig : domains.entrySet()) {
        String domainName = domainWithConfig.getKey();
        Object domainObj = domainWithConfig.getValue();
        Object rValue = transformDomain(domainName, domainObj, transformer);
        if (rValue instanceof Map) {
          Map<String, Object> transformDomain = (Map<String, Object>) rValue;
          for (Entry<String, Object> variant : transformDomain.entrySet()) {
            String key = variant.getKey();
            Object value = variant.getValue();
            PropertyKey pkey = new PropertyKey(domainName, key);
            variantSet.put(pkey, value);
          }
        }
      }
    }
    return variantSet;
  }
}
