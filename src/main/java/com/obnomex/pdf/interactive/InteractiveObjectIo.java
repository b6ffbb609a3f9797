/*
 * Reads and writes interactive objects as JSON text files. Loading reads the whole file as UTF-8
 * and hands the array to a pipeline's parseObjects. Saving serializes each object with toJson,
 * either as one array or as a map from page number to array. Each public method catches its own
 * errors and reports them as null or false instead of throwing.
 */
package com.obnomex.pdf.interactive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InteractiveObjectIo {

	
	// on a read error the text read so far is returned
	private static String readText(File f, String encoding){
		BufferedReader reader=null; 
		StringBuilder b=null;
		
		try{
			reader=new BufferedReader(new InputStreamReader(new FileInputStream(f), encoding));
			// On an empty file readLine returns null and the StringBuilder constructor throws, so
			// b stays null and the method returns null.
			b=new StringBuilder(reader.readLine());
			String line;
			
			while ((line=reader.readLine())!=null){
				b.append('\n').append(line);
			}
		}catch(Throwable t){
			t.printStackTrace();
		}finally{
			try{
				reader.close();
			}catch(Throwable t){
			}
		}
		return b!=null ? b.toString() : null; 
	}
	
	public static List<InteractiveObject> loadObjects(File f, InteractiveDetectionPipeline pipeline){
		try{
			// A null text or malformed JSON makes this return null. parseObjects itself returns an
			// empty list when an entry is bad.
			return pipeline.parseObjects(new JSONArray(readText(f, "utf-8")));
		}catch(Throwable t){
			t.printStackTrace();
			return null;
		}
	}
	
	
	private static JSONArray toJsonArray(List<InteractiveObject> data){
		JSONArray arr=new JSONArray();
		
		if (data!=null)
			for (int i=0;i<data.size();i++){
				arr.put(data.get(i).toJson());
			}
		
		return arr;
	}
	
	public static JSONObject loadJson(File f){
		try{
			return new JSONObject(readText(f, "utf-8"));
		}catch(Throwable t){
			t.printStackTrace();
			return null;
		}
	}
	
	public static boolean saveExportJson(File f, InteractiveObject object){
		try{
			JSONObject data=object.toExportJson();
			if (data==null)
				return true;
			PrintWriter out=new PrintWriter(new OutputStreamWriter(new FileOutputStream(f)));
			out.print(data.toString());
			out.flush();
			out.close();
			return true;
		}catch(Throwable t){
			t.printStackTrace();
			return false;
		}
	}
	
	public static boolean saveObjectMap(File f, HashMap<Integer,List<InteractiveObject>> objectMap){
		try{
			List<Integer> keys=new ArrayList<>(objectMap.keySet());
			// Page numbers are sorted numerically. Each becomes a string key whose value is that
			// page's array, and a null list gives an empty array.
			Collections.sort(keys);
			String str;
			
			JSONObject data=new JSONObject();
			
			for (int i=0;i<keys.size();i++){
				Integer page=keys.get(i);
				
				JSONArray arr=toJsonArray(objectMap.get(page));
				
				data.put(page.toString(), arr);
			}
			
			str=data.toString();
			
			PrintWriter out=new PrintWriter(new OutputStreamWriter(new FileOutputStream(f)));
			out.print(str);
			out.flush();
			out.close();
			return true;
		}catch(Throwable t){
			t.printStackTrace();
			return false;
		}
	}
	
	public static boolean saveObjects(File f, List<InteractiveObject> objects){
		try{
			JSONArray data = toJsonArray(objects);
			PrintWriter out=new PrintWriter(new OutputStreamWriter(new FileOutputStream(f)));
			out.print(data.toString());
			
			out.flush();
			out.close();
			return true;
		}catch(Throwable t){
			t.printStackTrace();
			return false;
		}
	}
	
	
}
