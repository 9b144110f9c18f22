/*
 * Sends HTTP requests to a fixed list of server endpoints and moves on to the next endpoint when
 * an attempt throws. The three public entry points pick one of four private senders based on the
 * method string. Each sender loops once per endpoint, asks getEndPoint for that attempt's base
 * URL, builds a new client with the shared timeout, and returns the first response it receives.
 * The static policy decides endpoint choice: master-slave walks the list in order, and balance
 * picks random unused endpoints tracked in chosenEndpoints. All state is static and shared by
 * every caller, so the setters affect all later requests.
 */
package es.zalridex.modumapi.models.http;

import android.util.Log;

import es.zalridex.modumapi.models.crypt.Base64Coder;

import java.io.IOException;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ModumClient {
	
	/**
	 * Order matters: under master-slave, index 0 is tried first, and getEndPoint also falls back
	 * to index 0.
	 */
	private static final String endpoints[] = {"http://primary.example:8080", "http://secondary.example:8080"};
	// One flag per endpoint, used by the balance policy
	private static final boolean chosenEndpoints[] = new boolean[endpoints.length];
	
	/**
	 * Milliseconds, used as both the connect timeout and the socket read timeout of each attempt.
	 */
	private static int connection_timeout = 10000;
	
	private static int policy = ModelConstants.MASTER_SLAVE_POLICY;   
	
	private static final String TAG = ModumClient.class.getCanonicalName();
	private static final String NO_RESPONSE_FROM_SERVER_MSG = "No response from server";
	
	/**
	 * Returns null when httpMethod is neither POST nor GET, or when every endpoint attempt threw.
	 * A null httpMethod throws NullPointerException, because equals is called on it. The entity is
	 * used only for POST.
	 */
	public static HttpResponse executeRequest(String httpMethod, String path, AbstractHttpEntity entity) {
		
		HttpResponse response = null;
		
		if(httpMethod.equals(ModelConstants.httpPostMethod)) {
			
			response = executePostRequest(path, entity);
			
		} else if(httpMethod.equals(ModelConstants.httpGetMethod)) {
			
			response = executeGetRequest(path);
			
		}

		return response;
	}
	
	/**
	 * Only the POST branch adds the encrypted content type and UV header; a GET goes through the
	 * plain executeGetRequest and the entity is ignored.
	 */
	public static HttpResponse executeRequestCrypt(String httpMethod, String path, AbstractHttpEntity entity) {
		
		HttpResponse response = null;
		
		if(httpMethod.equals(ModelConstants.httpPostMethod)) {
						
			response = executePostRequestCrypt(path, entity);
			
		} else if(httpMethod.equals(ModelConstants.httpGetMethod)) {
			
			response = executeGetRequest(path);
			
		}

		return response;
	}
	
	/**
	 * As in the other dispatchers, only POST gets the extra header, and a GET is sent without
	 * authorization.
	 */
	public static HttpResponse executeRequestWithAuth(String httpMethod, String path, AbstractHttpEntity entity) {
		
		HttpResponse response = null;
		
		if(httpMethod.equals(ModelConstants.httpPostMethod)) {
						
			response = executePostRequestWithAuth(path, entity);
			
		} else if(httpMethod.equals(ModelConstants.httpGetMethod)) {
			
			response = executeGetRequest(path);
			
		}

		return response;
	}
	
	private static HttpResponse executePostRequest(String path, AbstractHttpEntity entity) {

		HttpResponse response = null;

		// Makes one attempt per endpoint, so two endpoints give at most two tries. Any caught
		// exception moves on to the next index, and a response with any HTTP status counts as
		// success and ends the loop.
		for(int i=0; i<endpoints.length; i++) {
			try {
				
				String endpoint = getEndPoint(i);
				
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "URL: " + endpoint + path);
				
				HttpPost request = new HttpPost(endpoint + path);

				if (entity != null) request.setEntity(entity);

				HttpParams httpParameters = new BasicHttpParams();

				HttpConnectionParams.setConnectionTimeout(httpParameters, connection_timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, connection_timeout);

				HttpClient client = new DefaultHttpClient(httpParameters);
				
				HttpClientParams.setRedirecting(httpParameters, false);

				response = client.execute(request);
				
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "Received response from server");
				
				// Clearing the flags after a success lets the next balanced request choose among
				// all endpoints again.
				if(policy == ModelConstants.BALANCE_POLICY) {
				
					unChooseEndPoints();
				
				}
				
				return response;

			} catch (ConnectTimeoutException e) {
				
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "ConnectTimeoutException: " + e.getMessage());
				
				// Only a connect timeout records an error in Request's static fields; protocol and
				// other IO errors are only logged and leave those fields unchanged.
				Request.lastErrorCode = ModelConstants.NO_RESPONSE_FROM_SERVER;
				Request.lastErrorMsg = NO_RESPONSE_FROM_SERVER_MSG;
				
			} catch (ClientProtocolException e) {
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "ClientProtocolException: " + e.getMessage());
			} catch (IOException e) {
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "IOException: " + e.getMessage());
			}

		}
		
		// Reached only when every attempt threw, so response is still null here.
		return response;
	} 
	
	// POST with the encrypted content type and the UV header
	private static HttpResponse executePostRequestCrypt(String path, AbstractHttpEntity entity) {

		HttpResponse response = null;

		for(int i=0; i<endpoints.length; i++) {
			try {
				
				String endpoint = getEndPoint(i);
				
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "URL: " + endpoint + path);
				
				HttpPost request = new HttpPost(endpoint + path);

				if (entity != null) request.setEntity(entity);
				
				request.setHeader("Content-Type", "application/ubk-raus");
				// UV is read on each attempt, so ModelConstants.setUV must run before this call
				// for the header to carry the intended value.
				request.addHeader("x-ubk-uv", ModelConstants.UV);

				HttpParams httpParameters = new BasicHttpParams();

				HttpConnectionParams.setConnectionTimeout(httpParameters, connection_timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, connection_timeout);	

				HttpClient client = new DefaultHttpClient(httpParameters);

				response = client.execute(request);
				
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "Received response from server");
				
				if(policy == ModelConstants.BALANCE_POLICY) {
				
					unChooseEndPoints();
				
				}
				
				return response;

			} catch (ConnectTimeoutException e) {
				
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "ConnectTimeoutException: " + e.getMessage());
				
				Request.lastErrorCode = ModelConstants.NO_RESPONSE_FROM_SERVER;
				Request.lastErrorMsg = NO_RESPONSE_FROM_SERVER_MSG;
				
			} catch (ClientProtocolException e) {
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "ClientProtocolException: " + e.getMessage());
			} catch (IOException e) {
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "IOException: " + e.getMessage());
			}

		}
		
		return response;
	}
	
	// POST with HTTP Basic authentication
	private static HttpResponse executePostRequestWithAuth(String path, AbstractHttpEntity entity) {

		HttpResponse response = null;

		for(int i=0; i<endpoints.length; i++) {
			try {
				
				String endpoint = getEndPoint(i);
				
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "URL: " + endpoint + path);
				
				HttpPost request = new HttpPost(endpoint + path);
				
				String encoding = Base64Coder.encodeString("USERNAME_PLACEHOLDER" + ":" + "PASSWORD_PLACEHOLDER");
				request.setHeader("Authorization", "Basic " + encoding);

				if (entity != null) request.setEntity(entity);

				HttpParams httpParameters = new BasicHttpParams();

				HttpConnectionParams.setConnectionTimeout(httpParameters, connection_timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, connection_timeout);	

				HttpClient client = new DefaultHttpClient(httpParameters);

				response = client.execute(request);
				
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "Received response from server");
				
				if(policy == ModelConstants.BALANCE_POLICY) {
				
					unChooseEndPoints();
				
				}
				
				return response;

			} catch (ConnectTimeoutException e) {
				
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "ConnectTimeoutException: " + e.getMessage());
				
				Request.lastErrorCode = ModelConstants.NO_RESPONSE_FROM_SERVER;
				Request.lastErrorMsg = NO_RESPONSE_FROM_SERVER_MSG;
				
			} catch (ClientProtocolException e) {
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "ClientProtocolException: " + e.getMessage());
			} catch (IOException e) {
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "IOException: " + e.getMessage());
			}

		}
		
		return response;
	}

	/**
	 * All three dispatchers share this sender for GET, and its retry and error handling match the
	 * POST senders.
	 */
	private static HttpResponse executeGetRequest(String path) {
		HttpResponse response = null;

		for(int i=0; i<endpoints.length; i++) {
			try {
				
				String endpoint = getEndPoint(i);
				
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "URL: " + endpoint + path);
				
				HttpGet request = new HttpGet(endpoint + path);

				HttpParams httpParameters = new BasicHttpParams();

				HttpConnectionParams.setConnectionTimeout(httpParameters, connection_timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, connection_timeout);	

				HttpClient client = new DefaultHttpClient(httpParameters);

				response = client.execute(request);
				
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "Received response from server");
				
				if(policy == ModelConstants.BALANCE_POLICY) {
					
					unChooseEndPoints();
					
				}

				return response;

			} catch (ConnectTimeoutException e) {
				
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "ConnectTimeoutException: " + e.getMessage());
				
				Request.lastErrorCode = ModelConstants.NO_RESPONSE_FROM_SERVER;
				Request.lastErrorMsg = NO_RESPONSE_FROM_SERVER_MSG;
				
			} catch (ClientProtocolException e) {
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "ClientProtocolException: " + e.getMessage());
			} catch (IOException e) {
				if (ModelConstants.DEBUG_MODE) Log.d(TAG, "IOException: " + e.getMessage());
			}

		}
		return response;
	}
	
	// Picks the endpoint for the given attempt according to the current policy
	private static String getEndPoint(int i) {
		// The default, which the final else branch also returns.
		String endpoint = ModumClient.endpoints[0]; 
		
		// Under master-slave, attempt i maps directly to endpoints[i], so attempt 0 uses
		// endpoints[0] and attempt 1 uses endpoints[1].
		if(policy == ModelConstants.MASTER_SLAVE_POLICY && i < endpoints.length) {
			
			if (ModelConstants.DEBUG_MODE) Log.d(TAG, "MasterSlave policy");
			endpoint = ModumClient.endpoints[i];
			
		} else if(policy == ModelConstants.BALANCE_POLICY && !allEndPointsChosen()){
			
			if (ModelConstants.DEBUG_MODE) Log.d(TAG, "Balance policy");

			// Draws random indexes until it hits an unflagged one. Since allEndPointsChosen
			// returned false, one exists and the loop ends. With two endpoints, the first attempt
			// might draw 1 and flag it, and the next attempt keeps drawing until it gets 0.
			while(true){
				Random generator = new Random();
				int rn = generator.nextInt(chosenEndpoints.length);
				
				if(!chosenEndpoints[rn]) {					
					
					chosenEndpoints[rn] = true;
					endpoint = ModumClient.endpoints[rn];
					break;
					
				}
			}
			
		} else {
			
			// Reached when the policy matches neither branch, or under balance when every flag was
			// already set. In that case allEndPointsChosen has just cleared the flags, so this
			// attempt uses endpoints[0] and the following attempt draws randomly again.
			if (ModelConstants.DEBUG_MODE) Log.d(TAG, "Return endpoints[] first element");
			endpoint = ModumClient.endpoints[0];
			
		}
		
		return endpoint;
	}
	
	// Resets the flags when every endpoint has already been chosen
	private static boolean allEndPointsChosen() {
		boolean chosen = true;
		
		for(int i=0; i<chosenEndpoints.length; i++) {
			if(!chosenEndpoints[i]) {
				chosen = false;
				break;
			}
		}
		
		// A true result also clears every flag, so the caller sees the flags already reset after
		// this returns true.
		if(chosen) {
			unChooseEndPoints();
		}
		
		return chosen;
	}
	
	/**
	 * Called after each successful balanced request and by allEndPointsChosen. A request that
	 * failed on every endpoint leaves all flags set until the next call resets them.
	 */
	private static void unChooseEndPoints() {
		for(int i=0; i<chosenEndpoints.length; i++) {
			chosenEndpoints[i] = false;
		}
	}

	
	
	/**
	 * Takes effect on the next attempt, since each attempt reads this field when it builds its
	 * parameters; there is no range check.
	 */
	public static void setConnectionTimeout(int timeout) {
		connection_timeout = timeout;
	}
	
	public static void setMasterSlavePolicy() {
		policy = ModelConstants.MASTER_SLAVE_POLICY;
	}
	
	/**
	 * Switching policy does not clear chosenEndpoints, so flags left set by earlier balanced
	 * attempts still count when balance is selected again.
	 */
	public static void setBalancePolicy() {
		policy = ModelConstants.BALANCE_POLICY;
	}
	
}
