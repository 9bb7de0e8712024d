package com.zenvino.androidmediaplayer;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Performs blocking HTTP calls, so it must run off the Android main thread.
 */
public class JSONServiceHandler {
	/**
	 * Static and shared by all instances: the last successful call's response. makeServiceCall
	 * returns its own call's response, or null when that call fails.
	 */
	static String lastResponse = null;
	public final static int GET = 1;
	public final static int POST = 2;

	public JSONServiceHandler() {
	}

	/**
	 * 
	 * Making service call
	 * 
	 * @url - url to make request
	 * 
	 * @method - http request method
	 * 
	 */
	public String makeServiceCall(String url, int method, String query) {

		// Sends the text as a single parameter named "query".
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("query", query));
		return this.makeServiceCall(url, method, params);

	}

	/**
	 * Making service call
	 * 
	 * @param url
	 *            - url to make request
	 * @param method
	 *            - http request method
	 * @param params
	 *            - http request params
	 * @return http response string
	 */
	public String makeServiceCall(String url, int method, List<NameValuePair> params) {

		String response = null;
		// http client
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {

			HttpEntity httpEntity = null;
			HttpResponse httpResponse = null;

			// Checking http request method type
			if (method == POST) {
				// Rule: method must be GET or POST.
				HttpPost httpPost = new HttpPost(url);
				// adding post params
				if (params != null) {
					// POST sends the parameters as a UTF-8 form-encoded body, like GET.
					httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				}

				httpResponse = httpClient.execute(httpPost);

			} else if (method == GET) {
				// appending params to url
				if (params != null) {
					String paramString = URLEncodedUtils
							.format(params, "utf-8");
					// GET appends "?" plus UTF-8 encoded parameters, so url must not already carry
					// a query string.
					url += "?" + paramString;
				}
				HttpGet httpGet = new HttpGet(url);

				httpResponse = httpClient.execute(httpGet);

			}

			httpEntity = httpResponse.getEntity();
			lastResponse = response = EntityUtils.toString(httpEntity);
			Log.d("JSONTest", "Response is" + response);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return response;

	}
}
