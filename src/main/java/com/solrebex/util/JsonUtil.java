/*
 * Turns JSON array text into lists of AppModl or NewsModl by first passing the text through
 * org.json's JSONArray and then letting a shared Gson instance map each element into the model
 * class.
 */
package com.solrebex.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solrebex.modl.AppModl;
import com.solrebex.modl.NewsModl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	private static Gson gson = new Gson();

	public static ArrayList<AppModl> getAppsModlList(String jsonStr) {
		String jsonStrArr = getArrayString(jsonStr);
		return gson.fromJson(jsonStrArr,
				new TypeToken<List<AppModl>>() {
				}.getType());
	}

	public static ArrayList<NewsModl> getNewsModlList(String jsonStr) {
		String jsonStrArr = getArrayString(jsonStr);
		return gson.fromJson(jsonStrArr,
				new TypeToken<List<NewsModl>>() {
				}.getType());
	}

	/**
	 * Parsing and re-serializing checks that the input is a JSON array; malformed input or a
	 * top-level object is printed and handed to Gson as an empty string instead of throwing here.
	 */
	private static String getArrayString(String jsonStr) {
		String jsonStrArr = "";
		try {
			JSONArray ja = new JSONArray(jsonStr);
			jsonStrArr = ja.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonStrArr;
	}

	private static String getObjectString(String jsonStr) {
		String jsonStrObj = "";
		try {
			JSONObject ja = new JSONObject(jsonStr);
			jsonStrObj = ja.toString();
		} catch (JSONException e) {
		}
		return jsonStrObj;
	}

}
