/*
 * Static helpers that send blocking HTTP requests through one shared OkHttpClient and turn any
 * status other than 200 into an IOException whose message is the status code. Form posts return an
 * HttpResponseEx with lowercased headers and the full body. The upload helpers post a file, a
 * multipart form or raw bytes and return the body as bytes, or as a String for doFileUploadEx.
 * Each call blocks until the body is read, so callers run them off the UI thread.
 */
package com.fensalio.cordova;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequest {
	
	

	/**
	 * Built once on first use by getClient and shared by every request.
	 */
	static OkHttpClient mClient;
	
	/**
	 * timeout is read only when the client is first built; changing it afterwards does not affect
	 * the shared client.
	 */
	static OkHttpClient getClient() {
		if (mClient == null) {
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
			builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
			builder.writeTimeout(timeout, TimeUnit.MILLISECONDS);
	        
			mClient = builder.build();
		}
		return mClient;
	}
		
	public static byte[] getPage(String url) throws IOException {
		
		Request req = new Request.Builder()
			.url(url)
			.build();
		
		Response res = getClient().newCall(req).execute();
		// Any status other than 200, including other 2xx codes, closes the response and throws
		// with the code as message; for example, a 404 gives IOException("404").
		if (res.code() != 200) {
			res.close();
			throw new IOException(String.valueOf(res.code()));
		}
		// The whole body is read into memory, which also closes the response.
		return res.body().bytes();
	}
	
	
	public static HttpResponseEx sendRequest(String url, String data, String cookieHeader, HashMap<String, String> customHeaders) throws IOException {
		return sendRequest(url, data, cookieHeader, -1, customHeaders);
	}
	
	/**
	 * Milliseconds applied to connect, read and write when the client is built (90 s).
	 */
	public static long timeout = 90000;

	
	/**
	 * Posts data as a url-encoded form. Custom headers are appended, and then cookieHeader, when
	 * given, replaces any Cookie header among them.
	 */
	public static HttpResponseEx sendRequest(String url, String data, String cookieHeader, int length, HashMap<String, String> customHeaders) throws IOException {
		
		RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), data);
		Request.Builder requestBuilder = new Request.Builder()
		.header("Content-Type", "application/x-www-form-urlencoded")
		.url(url).post(body);
		
		if(customHeaders != null) {
			for(String key : customHeaders.keySet()) {
				String value = customHeaders.get(key);
				requestBuilder.addHeader(key, value);
			}
		}
		
		
		
		if(cookieHeader != null)
			requestBuilder.header("Cookie", cookieHeader);
		
		Request request = requestBuilder.build();
			
		Response response = getClient().newCall(request).execute();
			
		int code = response.code();
		if(code != 200 ) {
			response.close();
			throw new IOException(code + "");
		}
		HttpResponseEx resEx = new HttpResponseEx();
		// OkHttp's header names are case-insensitive, so names differing only in case come through
		// once, and headers(key) returns all their values.
		Set<String> keys = response.headers().names();
		Iterator<String> it = keys.iterator();
		resEx.mHeaders = new HashMap<String, String>();
		while (it.hasNext()) {
			String key = it.next();
			// Every value of a repeated header is joined with ";" under the lowercase name.
			String value = String.join(";", response.headers(key));
			
			// Merges with an entry already stored under the lowercase name; for example,
			// Set-Cookie values a=1 and b=2 end up as "a=1;b=2" under "set-cookie".
			String existing = resEx.mHeaders.get(key.toLowerCase());
			if(existing != null) {
				value = existing + ";" + value;
			}
			
			resEx.mHeaders.put(key.toLowerCase(), value);
		}
		resEx.mRespData = response.body().bytes();
		
		return resEx;
			

	}
	
	public static SimpleHttpResponse sendSimpleRequest(String url, String data, String cookieHeader, HashMap<String, String> customHeaders) throws IOException {
		HttpResponseEx response = sendRequest(url, data, cookieHeader, -1, customHeaders);
		return SimpleHttpResponse.getResponse(response);
	}

	
	public static SimpleHttpResponse sendRequestWithResponseInFile(Context context, String url, String data, String cookieHeader, HashMap<String, String> customHeaders) throws IOException {
		HttpResponseEx response = sendRequest(url, data, cookieHeader, -1, customHeaders);
		return SimpleHttpResponse.getResponse(context, response);
		
	}
	
	
	public static SimpleHttpResponse sendSimpleRequest(String url, String data,  HashMap<String, String> customHeaders) throws IOException {
		return new SimpleHttpResponse(sendRequest(url, data, null, -1, customHeaders), false);
	}

	
	/**
	 * Posts the file as the raw body with content type ct; a non-empty fileName is sent as a
	 * header whose name and value are both fileName.
	 */
	public static byte[] doPickUpload(String url, String cookieHeader,File data, String fileName, String ct) throws Exception {
		RequestBody body = RequestBody.create(MediaType.parse(ct), data);
		
		 Request.Builder builder = new Request.Builder().url(url);
		 
		 if(cookieHeader != null)
				builder.header("Cookie", cookieHeader);
		 
		 if(fileName  != null && fileName.length() > 0)
			 builder.header(fileName , fileName);
			
		 builder.header("Content-Type", ct);
		 
		 builder.post(body);
		 
		 Response response = getClient().newCall(builder.build()).execute();
		
			int code = response.code();
			if(code != 200 ) {
				response.close();
				throw new IOException(code + "");
			}
			
			return response.body().bytes();
	}

	/**
	 * Same request as doPickUpload, plus extraData, when not null, in a header named data.
	 */
	public static byte[] doRDCFileUpload(String url,String cookieHeader,File data, String fileName, String ct,String extraData) throws Exception {
		RequestBody body = RequestBody.create(MediaType.parse(ct), data);
		
		 Request.Builder builder = new Request.Builder().url(url);
		 
		 if(cookieHeader != null)
				builder.header("Cookie", cookieHeader);
		 
		 if(fileName  != null && fileName.length() > 0)
			 builder.header(fileName , fileName);
		 
		 if(extraData != null)
			 builder.header("data",extraData);
			
		 builder.header("Content-Type", ct);
		 
		 builder.post(body);
		 
		 Response response = getClient().newCall(builder.build()).execute();
		
			int code = response.code();
			if(code != 200 ) {
				response.close();
				throw new IOException(code + "");
			}
			
			return response.body().bytes();
	}
	
	/**
	 * Each headerData entry sets a header, replacing any earlier one of that name, and headerData
	 * must not be null. Content-Type is set last, so it overrides a Content-Type entry in
	 * headerData.
	 */
	public static byte[] doFileUplodP(String url, String cookieHeader,File data,String ct,final HashMap<String, String> headerData) throws Exception {
		RequestBody body = RequestBody.create(MediaType.parse(ct), data);
		
		 Request.Builder builder = new Request.Builder().url(url);
		 
		 if(cookieHeader != null)
				builder.header("Cookie", cookieHeader);
		 

		 	for(String feed : headerData.keySet())
			 	builder.header(feed,headerData.get(feed));
	    
		 builder.header("Content-Type", ct);
		 
		 builder.post(body);
		 
		 Response response = getClient().newCall(builder.build()).execute();
		   
	      int code = response.code();
	      if(code != 200 ) {
	       response.close();
	       throw new IOException(code + "");
	      }
	      
	      
	      return response.body().bytes();
	  }
	
	/**
	 * Multipart form with two unnamed parts in order: nonce with no media type, then the file as
	 * application/octet-stream. sessionId is sent as the Cookie header.
	 */
	public  static byte[] doFileUpload(String url, File data, String nonce, String sessionId) throws Exception {
		 
		 RequestBody requestBody = new MultipartBody.Builder()
			        .setType(MultipartBody.FORM)
				 .addPart(RequestBody.create(null, nonce))
			        .addPart(RequestBody.create(MediaType.parse("application/octet-stream"), data))
			        .build();
		 
		 Request.Builder builder = new Request.Builder().url(url);
		 
		 if(sessionId != null)
				builder.header("Cookie", sessionId);
			 
		 
		 builder.post(requestBody);
		 
		 Response response = getClient().newCall(builder.build()).execute();
		 
			int code = response.code();
			if(code != 200 ) {
				response.close();
				throw new IOException(code + "");
			}
			
			return response.body().bytes();
	}
	
	
	
	/**
	 * Splits on '&' and URL-decodes keys and values as UTF-8. Example: "a=1&b&c=" gives a→"1",
	 * b→null, c→null. A pair with no '=' after its first character keeps its raw text as key, and
	 * repeated keys keep the last value.
	 */
	public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
		   Map<String, String> query_pairs = new HashMap<String, String>();
		   String[] pairs = query.split("&");
		   for (String pair : pairs) {
		      int idx = pair.indexOf("=");
		      int idx2 = idx +1;
		      query_pairs.put(idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair,idx > 0 && pair.length()>idx2 ? URLDecoder.decode(pair.substring(idx2),"UTF-8"):null);
		   }
		   return query_pairs;
		}
	
	
	
	
	/**
	 * Posts theBytes as multipart field formFile with a fixed file name, using clientId as the
	 * media type, and appends filePath to url after '&'. Returns the body decoded as a String.
	 */
	public  static String doFileUploadEx(String url, String filePath, byte[] theBytes, HashMap<String, String> customHeaders, String cookieHeader,String clientId) throws Exception {
		 
		 RequestBody requestBody = RequestBody.create(theBytes,MediaType.parse(clientId));
		 			
		 	MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
		 	multipartBuilder.addFormDataPart("formFile", "Payroll_bnc.csv", requestBody); 
		 	multipartBuilder.setType(MultipartBody.FORM);
		 	MultipartBody multipartBody = multipartBuilder.build();

		 	Request.Builder requestBuilder = new Request.Builder();
		 	requestBuilder.url(url+"&"+filePath);
		 	requestBuilder.post(multipartBody);
		 
		 if(customHeaders != null) {
				for(String key : customHeaders.keySet()) {
					String value = customHeaders.get(key);
					requestBuilder.addHeader(key, value);
				}
		}
		 
		 if(cookieHeader != null)
				requestBuilder.header("Cookie", cookieHeader);
			 
		 Response response = getClient().newCall(requestBuilder.build()).execute();
		 
			int code = response.code();
			if(code != 200 ) {
				response.close();
				throw new IOException(code + "");
			}
			
			return response.body().string();
	}
	
}
