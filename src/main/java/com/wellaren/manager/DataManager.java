/*
 * Turns each JSON entry into a Module (Guid) and a Web (Type, Data), both stored under the entry's
 * Id; afterwards every lookup is a map read that gives null for an unknown id.
 */
package com.wellaren.manager;

import android.content.Context;

import com.wellaren.data.Module;
import com.wellaren.data.Web;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/** The modules of the app's data file, assets/modules.json, read once. */
public class DataManager {

	/**
	 * Insertion order makes the first key the file's first entry; a repeated Id keeps its first
	 * position but takes the later value.
	 */
	private final Map<Long, Module> modules = new LinkedHashMap<Long, Module>();
	private final Map<Long, Web> webs = new HashMap<Long, Web>();

	public DataManager(Context context) {
		try {
			InputStream stream = context.getAssets().open("modules.json");
			JSONArray items = new JSONArray(new Scanner(stream, "UTF-8").useDelimiter("\\A").next());
			stream.close();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				Long id = item.getLong("Id");
				modules.put(id, new Module(item.getString("Guid")));
				webs.put(id, new Web(item.getString("Type"), item.getString("Data")));
			}
		} catch (Exception ex) {
			// Any read or parse failure is only logged; entries parsed before it stay, and with
			// none at all getFirstModuleId throws NoSuchElementException.
			ExceptionHandler.handle(ex);
		}
	}

	public Long getFirstModuleId() {
		return modules.keySet().iterator().next();
	}

	public Module getModule(Long id) {
		return modules.get(id);
	}

	public Web getWeb(Long moduleId) {
		return webs.get(moduleId);
	}
}
