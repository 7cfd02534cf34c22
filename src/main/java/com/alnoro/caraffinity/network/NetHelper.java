/*
 * Sends a named HTTPS request and returns the reply as a map of plain Java values. performRequest
 * looks up the resource spec by name, merges its default parameters with the caller's, and opens a
 * connection. GET puts the parameters in the URL query string, and every other method sends them
 * as a UTF-8 JSON body. The reply body is read whole and turned into nested maps and lists by
 * JsonMapUtils, with arrays and plain text wrapped into maps so callers get a Map. The class keeps
 * no per-request state, so its single eager instance serves every call.
 */
package com.alnoro.caraffinity.network;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * helper class
 */
public class NetHelper {

    /**
     * singleton instance
     */
    private static NetHelper instance = new NetHelper();

    /**
     * @return the singleton instance of {@link NetHelper}
     */
    public static NetHelper getInstance() {
        return instance;
    }

    /**
     * Private Constructor
     */
    private NetHelper() {

    }

    /**
     * resourceName must be a key of NetSpecs.RESOURCES, because the spec it looks up is used
     * without a check. Throws IOException on network failures and JSONException when a body that
     * looks like JSON cannot be parsed.
     */
    public Map<String, Object> performRequest(String resourceName, Map<String, Object> inputMap) throws IOException, JSONException {
        NetSpecs.Resource resource = NetSpecs.RESOURCES.get(resourceName);

        Map<String, Object> requestMap = getRequestMap(resource, inputMap);
        HttpURLConnection connection = getConnection(resource, requestMap);
        Log.d("NetHelper", connection.getURL().toString());

        return getResource(connection);
    }

    private HttpURLConnection getConnection(NetSpecs.Resource resource, Map<String, Object> reqMap) throws IOException {
        String query = "";
        byte[] requestBodyStrBytes = null;
        String reqMethod = resource.getReqMethod();
        // Method names are compared case-sensitively, so only exactly "GET" uses the query string.
        if (reqMethod.equals("GET")) {
            query = prepareRequestQueryStr(reqMap);
        } else { //values are sent as JSON body
            requestBodyStrBytes = prepareRequestBodyStrBytes(reqMap);
        }

        // A non-empty query string already starts with "?", so it is appended straight to the
        // resource URL.
        URL url = new URL(resource.getUrl() + query);
        // The URL must use https, because prepareConnection casts the opened connection to
        // HttpsURLConnection.
        HttpsURLConnection urlConnection = prepareConnection(url, reqMethod);

        if (!reqMethod.equals("GET")) {
            // The body is written here, so the request is complete before getResource asks for the
            // response.
            writeStream(urlConnection.getOutputStream(), requestBodyStrBytes);
        }

        return urlConnection;
    }

    private HttpsURLConnection prepareConnection(URL url, String method) throws IOException {
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
        // The JSON content type is sent for GET too, even though GET has no body.
        urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

        urlConnection.setRequestMethod(method);
        // Every method but GET sends a body, so it needs output.
        if (!method.equals("GET"))
            urlConnection.setDoOutput(true);
        return urlConnection;
    }

    private byte[] prepareRequestBodyStrBytes(Map<String, Object> inputValues) throws UnsupportedEncodingException {
        JSONObject jsonReq = new JSONObject(inputValues);
        Log.d("helper", "requestJson:" + jsonReq.toString());
        return jsonReq.toString().getBytes("UTF-8");
    }

    /**
     * Joins non-null entries as name=value pairs with both parts URL-encoded; {"q":"fiat
     * punto","year":null,"km":5000} gives "?q=fiat+punto&km=5000", or the two pairs swapped, since
     * HashMap key order is unspecified.
     */
    private String prepareRequestQueryStr(Map<String, Object> reqMap) throws UnsupportedEncodingException {
        String query;
        if (reqMap == null)
            query = "";
        else {
            Set<String> parameters = reqMap.keySet();
            query = "";
            for (String paramName : parameters) {
                String paramValue = "";
                if (reqMap.get(paramName) == null)
                    continue;
                // The separator is added only after the null check, so a skipped entry never
                // leaves a stray "?" or "&".
                if (query.compareTo("") == 0)
                    query += "?";
                else
                    query += "&";
                paramValue = URLEncoder.encode(reqMap.get(paramName).toString(), "UTF-8");
                query = query + URLEncoder.encode(paramName, "UTF-8") + "=" + paramValue;
            }
        }
        return query;
    }

    private Map<String, Object> getResource(HttpURLConnection connection) throws IOException, JSONException {
        Map<String, Object> retMap;
        // getInputStream throws IOException for HTTP error codes, so only successful replies reach
        // the parsing below.
        String response = readStream(connection.getInputStream());
        // An empty body with status 200 gives an empty map; an empty body with another status goes
        // on and becomes {"result":""}.
        if ((response == null || response.compareTo("") == 0) &&
                connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            retMap = new HashMap<>();
        else
            retMap = getResponseMap(response);
        return retMap;
    }

    private Map<String, Object> getRequestMap(NetSpecs.Resource resource, Map<String, Object> inputValues) {
        Map<String, Object> values = new HashMap<>();
        // Caller values go in after the defaults, so a caller key overrides a default of the same
        // name; defaults {"page":1} with input {"page":3} send page=3.
        values.putAll(resource.getDefaultMap());
        if (inputValues != null)
            values.putAll(inputValues);
        return values;
    }

    /**
     * Parses the response as a JSON object; plain text is wrapped under the "result" key.
     * If that fails, the response is parsed as a JSON array and mapped by index, with "listSize".
     */
    private Map<String, Object> getResponseMap(String response) throws JSONException {
        JSONObject jsonResponse = null;
        Map<String, Object> retMap;
        try {
            // Text starting with "[" reaches new JSONObject and throws, which sends arrays to the
            // catch block.
            if (response != null && (response.startsWith("{") || response.startsWith("["))) {
                jsonResponse = new JSONObject(response);
            } else if (response != null) {
                // Any other text, such as OK, becomes {"result":"OK"}.
                jsonResponse = new JSONObject().put("result", response);
            }
        } catch (JSONException ex) {
            // Array elements are keyed by their index as a string, plus a "listSize" count: [a,b]
            // gives {"0":a,"1":b,"listSize":2}. Text that is neither an object nor an array makes
            // new JSONArray throw out of this method.
            List<Object> list = JsonMapUtils.toList(new JSONArray(response));
            retMap = new HashMap<>();
            for (int i = 0; i < list.size(); i++)
                retMap.put(String.valueOf(i), list.get(i));
            retMap.put("listSize", list.size());
            return retMap;
        }
        retMap = JsonMapUtils.jsonToMap(jsonResponse);
        return retMap;
    }

    private List<Object> getResponseListMap(String response) throws JSONException {
        JSONArray jsonArrayResponse = new JSONArray(response);
        return JsonMapUtils.toList(jsonArrayResponse);
    }

    private String readStream(InputStream in) {
        // The \A delimiter matches only the start of input, so next() returns the whole stream as
        // one token; an empty stream gives "".
        Scanner s = new Scanner(in).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private void writeStream(OutputStream out, String str) throws IOException {
        DataOutputStream wr = new DataOutputStream(out);
        wr.writeBytes(str);
        wr.flush();
        wr.close();
    }

    /**
     * Closing the wrapper also closes the connection's output stream, which ends the request body.
     */
    private void writeStream(OutputStream out, byte[] strBytes) throws IOException {
        DataOutputStream wr = new DataOutputStream(out);
        wr.write(strBytes);
        wr.flush();
        wr.close();
    }

    /**
     * contains utility to manage JSON maps (Map<String, Object>)
     */
    private static class JsonMapUtils {

        public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
            Map<String, Object> retMap = new HashMap<>();

            // JSONObject.NULL gives an empty map instead of being converted.
            if(json != JSONObject.NULL) {
                retMap = toMap(json);
            }
            return retMap;
        }

        public static Map<String, Object> toMap(JSONObject object) throws JSONException {
            Map<String, Object> map = new HashMap<>();

            // Nested objects and arrays are converted recursively, so the result holds only maps,
            // lists and JSON primitives.
            Iterator<String> keysItr = object.keys();
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                Object o = object.get(key);
                if (o instanceof JSONArray) {
                    o = toList((JSONArray) o);
                } else if (o instanceof JSONObject) {
                    o = toMap((JSONObject) o);
                }
                if(o != JSONObject.NULL) { //in the json is present an element, i.e. a key, assigned to a null value ("option":null)
                    // we don't have to map this key, just skip it
                    map.put(key, o);
                }
            }
            return map;
        }

        public static  List<Object> toList(JSONArray array) throws JSONException {
            List<Object> list = new ArrayList<>();
            for(int i = 0; i < array.length(); i++) {
                Object o = array.get(i);
                if(o instanceof JSONArray) {
                    o = toList((JSONArray) o);
                }
                else if(o instanceof JSONObject) {
                    o = toMap((JSONObject) o);
                }
                // Unlike toMap, JSON null elements are kept as JSONObject.NULL, which leaves every
                // element at its array index.
                list.add(o);
            }
            return list;
        }
    }
}
