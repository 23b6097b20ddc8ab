/*
 * Parses a server reply as JSON and returns its rs object. It throws IOException unless the first
 * comma-separated part of rs.ec is 0 or 5; for ec "3,bad" the message is "Error - 3 bad".
 */
package com.brirolix.chatbot.utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
    public static JSONObject getResponse(byte[] raw) throws JSONException, IOException {
        String msg = new String(raw);
        JSONObject resp = new JSONObject(msg);
        JSONObject rs = resp.getJSONObject("rs");
        String status = rs.getString("ec");
        String[] parts = status.split(",");
        if (!(parts[0].equals("0") || parts[0].equals("5")))

            throw new IOException("Error - " + parts[0] + " "
                    + (parts.length > 1 ? parts[1] : ""));
        return rs;
    }
}
