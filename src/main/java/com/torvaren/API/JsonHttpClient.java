/*
 * Sends a POST to a url through the shared SubscriptionApi.httpClient, reads the whole body as
 * ISO-8859-1 text, and parses it into a JSONObject. Each step logs its error and carries on
 * instead of throwing, so any failure ends in a null return that callers must check.
 */
package com.torvaren.API;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonHttpClient {
	public static JSONObject fetchJson(String url){
		InputStream is = null;
		
		try{
		    HttpPost httppost = new HttpPost(url);
		    HttpResponse response = SubscriptionApi.httpClient.execute(httppost);
		    HttpEntity entity = response.getEntity();
		    is = entity.getContent();
		}catch(Exception e){
		    Log.e("log_tag", "Error in http connection "+e.toString());
		}
		//convert response to string
		String result = "";
		try{
		    // If the request failed, is is still null and reading fails into the catch, leaving
		    // result unset for parsing.
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		        sb.append(line + "\n");
		    }
		    is.close();
		    result=sb.toString();
		}catch(Exception e){
		    Log.e("log_tag", "Error converting result "+e.toString());
		}
		JSONObject json = null;

		//try parse the string to a JSON object
		try{
		    // After any earlier failure the text does not parse, so json stays null.
		    json = new JSONObject(result);
		}catch(JSONException e){
		    Log.e("log_tag", "Error parsing data "+e.toString());
		}
		return json;
	}
}
