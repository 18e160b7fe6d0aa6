package com.minotor.birdsillustration;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    Context mContext;

    public JsonUtil(Context context) {
        mContext = context;
    }

    /**
     * Produces {"CatchSight":[{itemId, description, datetime, lat, lng, ele, image}, ...]}. A null
     * description is written as a single space and a null image as an empty string, since a null
     * value would drop the key. An empty list gives an empty array, and a JSONException gives null.
     */
    public static JSONObject toJSon(List<CatchSightObject> csObjectList) {
        try {
            JSONObject json = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (CatchSightObject csObject: csObjectList) {
                JSONObject catchSightJson = new JSONObject();
                catchSightJson.put("itemId", csObject.getItemObject().getRowId());
                if (csObject.getDescription() != null) {
                    catchSightJson.put("description", csObject.getDescription());
                }
                else {
                    catchSightJson.put("description", " ");
                }
                catchSightJson.put("datetime", csObject.getDateTime());
                catchSightJson.put("lat", csObject.getLat());
                catchSightJson.put("lng", csObject.getLng());
                catchSightJson.put("ele", csObject.getEle());
                catchSightJson.put("image", csObject.getImage() != null ? csObject.getImage() : "");
                jsonArray.put(catchSightJson);
            }
            json.put("CatchSight", jsonArray);
            return json;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the whole file with the platform default charset. Returns null on read or parse
     * failure. The file is closed either way.
     */
    public static JSONObject getJSonFromFile(File f) {
        try (FileInputStream stream = new FileInputStream(f);
             BufferedReader reader
                = new BufferedReader(new InputStreamReader(stream))) {
            StringBuffer buffer = new StringBuffer();
            char[] src = new char[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = reader.read(src)) > 0) {
                buffer.append(src, 0, read);
            }
            return new JSONObject(buffer.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Overwrites f entirely. IO errors are only printed, so the caller cannot tell whether the
     * write happened.
     */
    public void toFile(JSONObject json, File f) {
        try (Writer output = new BufferedWriter(new FileWriter(f))) {
            output.write(json.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
