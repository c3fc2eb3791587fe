/*
 * Wraps one Volley RequestQueue behind a shared instance and sends POST requests whose responses
 * are JSON objects, JSON arrays or strings. init must run first, because it creates the queue and
 * the tag the request methods use. Every request gets the same timeout, Volley's default retry
 * count and backoff, and the app-name tag. getMessage turns a VolleyError into a short text for
 * display.
 */
package com.drarirex.utils;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.drarirex.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VolleyUtils {

	private static VolleyUtils sharedInstance = null;
	private RequestQueue requestQueue = null;
	private int time_out_ms = 10000; //10 giay
	private String tag;

	public static VolleyUtils getSharedInstance() {
		if ( sharedInstance == null ) {
			sharedInstance = new VolleyUtils();
		}
		return sharedInstance;
	}

	/**
	 * Only the first call creates the queue and tag. The application name becomes the tag shared
	 * by every request, so they can be cancelled together with RequestQueue.cancelAll.
	 */
	public void init(Activity act){
		if(requestQueue == null){
			requestQueue = Volley.newRequestQueue(act);
			tag = act.getString(R.string.app_name);
		}
	}

	public void requestService(String url, JSONObject param, Response.Listener<JSONObject> OkListener, Response.ErrorListener errorListener){
		// The param object is sent as the JSON body, and the reply must parse as a JSON object.
		JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, param, OkListener, errorListener);
		jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(time_out_ms,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		jsonObjRequest.setTag(tag);
		// The queue is null until init has run, so calling this first throws a
		// NullPointerException.
		requestQueue.add(jsonObjRequest);
	}
	
	public void JsonArrayRequestService(String url, JSONObject param, Response.Listener<JSONArray> OkListener, Response.ErrorListener errorListener){
		// Same as requestService, except the reply must parse as a JSON array.
		JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, param, OkListener,errorListener);
		request.setRetryPolicy(new DefaultRetryPolicy(time_out_ms,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		request.setTag(tag);
		requestQueue.add(request);
	}

	public void StringRequestService(String url, final Map<String, String> param, Response.Listener<String> OkListener, Response.ErrorListener errorListener){
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, OkListener, errorListener) {

			@Override
			protected Map<String, String> getParams() {
				return param;
			}
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(time_out_ms,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		stringRequest.setTag(tag);
		requestQueue.add(stringRequest);
	}

	public String getMessage(VolleyError error){
		// The checks run in order and the first match wins: timeout, then server or auth failure,
		// then network or no connection.
		if (error instanceof TimeoutError){
			return "The request time out!";
		}else if (isServerProblem(error)) {
			return "Server is error";
		}else if (isNetworkProblem(error)) {
			return "Network is error, please check your internet!";
		}else if (error.getMessage() != null && error.getMessage().startsWith("org.json.JSONException")){
			// Errors whose message starts with a JSON parse exception get no text at all, so
			// callers must handle null.
			return null;
		}
		return error.getMessage();
	}

	private boolean isNetworkProblem(Object error) {
		return (error instanceof NetworkError) || (error instanceof NoConnectionError);
	}

	private boolean isServerProblem(Object error) {
		return (error instanceof ServerError) || (error instanceof AuthFailureError);
	}
}
