/*
 * Sends JSON requests through ModumClient and turns each reply into a JSONObject, a JSONArray, a
 * String or null, while recording the outcome in two public static fields. The public entry points
 * build a request entity, either plain JSON text or bytes from Generator, and pass it to one of
 * four private parse methods. Each parse method resets lastErrorCode to NO_ERROR and lastErrorMsg
 * to an empty string, executes the request, reads the body and picks a result by the body's first
 * character. JSON objects carrying a non-empty "ec" field go through parseError, which maps them
 * to a code, and the caller gets null. The Usr variants also turn status 404 and 403 into
 * E_NO_USER and E_PASS, and the Crypt variants hand a non-JSON body back as bytes for decryption.
 * Every call shares the two error fields, so a caller reads them right after its own call returns,
 * before another request overwrites them.
 */
package es.zalridex.modumapi.models.http;

import android.util.Log;

import es.zalridex.modumapi.models.crypt.Generator;
import es.zalridex.modumapi.models.helpers.StreamsHelper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state: all members are static, so results pass back through return values
 * and the two static error fields.
 */
public class Request {

  /**
   * Tag for every Log.d call in this class, taken from the class's canonical name.
   */
  private final static String TAG = Request.class.getCanonicalName();


  /**
   * JSON keys read from server replies: "ec" holds the error code and "et" the error text.
   * parseError treats a reply as an error only when "ec" is present and non-empty.
   */
  private final static String ERROR_CODE_KEY          = "ec";
  private final static String ERROR_MSG_KEY          = "et";

  /**
   * Fixed messages stored in lastErrorMsg when a failure comes from the transport or the client,
   * not from server text.
   */
  private final static String NO_INTERNET_ERROR_MSG = "No Internet connection";
  private final static String UNKNOWN_ERROR_MSG = "Unknown error";
  
  /**
   * Messages paired with E_NO_USER and E_PASS, set only by the two Usr parse methods from status
   * 404 and 403.
   */
  private final static String NO_USER_MSG = "User not found";
  private final static String WRONG_PASS_MSG = "Wrong password"; 

  /**
   * Outcome of the latest request. Values set in this class are NO_ERROR, E_UNKNOWN,
   * E_NO_INTERNET, E_NO_USER, E_PASS and the ten codes from parseError.
   */
  public static String                       lastErrorCode  = "NO_ERROR";
  /**
   * Null until the first parse method runs, which sets it to an empty string. Afterwards it holds
   * the server's "et" text or one of the fixed messages.
   */
  public static String                       lastErrorMsg;

  /**
   * Sends object as JSON text with StringEntity's default charset. The catch covers failures
   * before the request is sent, such as a null object. parseResponse catches its own exceptions
   * and sets the error fields itself.
   */
  public static Object postRequest(String url, JSONObject object){
    try {
      StringEntity entity = new StringEntity(object.toString());
      entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json")); 
      return parseResponse("POST", url, entity);
    } catch (Exception e) {
      e.printStackTrace();
      Request.lastErrorCode = "E_UNKNOWN";
      Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      return null;
    }
  }

  /**
   * Same as the two-argument form, but the body is encoded with charset. An unsupported charset
   * name makes the StringEntity constructor throw, which ends here as E_UNKNOWN with null.
   */
  public static Object postRequest(String url, JSONObject data, String charset){
    try {
      StringEntity entity = new StringEntity(data.toString(), charset);
      entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json")); 
      return parseResponse("POST", url, entity);
    } catch (Exception e) {
      e.printStackTrace();
      Request.lastErrorCode = "E_UNKNOWN";
      Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      return null;
    }
  }

  /**
   * Like postRequest, but routed to parseResponseUsr, so status 404 and 403 become E_NO_USER and
   * E_PASS instead of being parsed as a body.
   */
  public static Object postRequestUsr(String url, JSONObject object){
    try {
      StringEntity entity = new StringEntity(object.toString());
      entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json")); 
      return parseResponseUsr("POST", url, entity);
    } catch (Exception e) {
      e.printStackTrace();
      Request.lastErrorCode = "E_UNKNOWN";
      Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      return null;
    }
  }

  /**
   * Charset variant of postRequestUsr. A bad charset or a null data ends as E_UNKNOWN with null.
   */
  public static Object postRequestUsr(String url, JSONObject data, String charset){
    try {
      StringEntity entity = new StringEntity(data.toString(), charset);
      entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json")); 
      return parseResponseUsr("POST", url, entity);
    } catch (Exception e) {
      e.printStackTrace();
      Request.lastErrorCode = "E_UNKNOWN";
      Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      return null;
    }
  }

  /**
   * Encrypts the JSON text with a fresh Generator and posts the bytes through the crypt client.
   * When the reply comes back as bytes, it decrypts them with the same Generator instance and
   * returns the plain text as a String. JSON replies are returned without decryption.
   */
  public static Object postRequestCrypt(String url, JSONObject object){

    Object resp;
    try {
      Generator gen = new Generator();
      byte[] encrypted_data = gen.getEncryptedData(object.toString()); 
      ByteArrayEntity bytes = new ByteArrayEntity(encrypted_data);  
      resp = parseResponseCrypt("POST", url, bytes);

      // Only a byte[] reply is decrypted. parseResponseCrypt returns byte[] only for a body that
      // starts with neither { nor [, so a JSONObject, a JSONArray or null passes through
      // unchanged.
      if (resp != null && resp.getClass().equals(byte[].class)){
        byte[] rec_crypt_bytes = (byte[]) resp;
        // The reply bytes come from String.getBytes() with the platform charset, which is UTF-8 on
        // Android. Decoding them as UTF-8 rebuilds the body text before it is handed to
        // getDecryptedData.
        byte[] rec_bytes = gen.getDecryptedData(new String (rec_crypt_bytes, HTTP.UTF_8));
        resp = new String(rec_bytes, HTTP.UTF_8);
      }
    } catch (Exception e) {
      // parseResponseCrypt catches its own exceptions, so failures that reach here come from
      // encryption, decryption or charset handling. They overwrite any error the parse step had
      // recorded.
      e.printStackTrace();
      Request.lastErrorCode = "E_UNKNOWN";
      Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      resp = null;
    }
    return resp;
  }

  /**
   * Crypt counterpart of postRequestUsr. It uses the same encryption and decryption steps as
   * postRequestCrypt, but 404 and 403 replies return null with E_NO_USER or E_PASS and are never
   * decrypted.
   */
  public static Object postRequestUsrCrypt(String url, JSONObject object){

    Object resp;
    try {
      Generator gen = new Generator();
      byte[] encrypted_data = gen.getEncryptedData(object.toString()); 
      ByteArrayEntity bytes = new ByteArrayEntity(encrypted_data);  

      resp = parseResponseUsrCrypt("POST", url, bytes);

      if (resp != null && resp.getClass().equals(byte[].class)){
        byte[] rec_crypt_bytes = (byte[]) resp;
        byte[] rec_bytes = gen.getDecryptedData(new String (rec_crypt_bytes, HTTP.UTF_8));
        resp = new String(rec_bytes, HTTP.UTF_8);
      }
    } catch (Exception e) {
      e.printStackTrace();
      Request.lastErrorCode = "E_UNKNOWN";
      Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      resp = null;
    }
    return resp;
  }

  /**
   * Sends no body. There is no try here because parseResponse catches its own exceptions and
   * reports failures through the error fields.
   */
  public static Object getRequest(String url){
    return parseResponse("GET", url, null);  
  }


  /**
   * Returns a JSONObject, a JSONArray, the Location header value or null. The status code is only
   * logged, so a reply such as 500 with a JSON body is still parsed and returned.
   */
  private static Object parseResponse(String httpMethod, String url, AbstractHttpEntity entity){

    // Inicializamos las variables 
    InputStream instream = null;
    // The error fields are reset below so that values left by an earlier call never describe this
    // one. A path that ends with null without setting them, such as a null response or a response
    // with no entity, leaves NO_ERROR.
    Object parsed = null;

    // Inicializamos el lastError
    lastErrorCode = "NO_ERROR";
    lastErrorMsg = "";

    try{      
      HttpResponse response = ModumClient.executeRequest(httpMethod, url, entity);

      // Nos aseguramos de que la respuesta no sea nula y de que haya un entity
      if (response != null){

        HttpEntity responseEntity = response.getEntity();

        Integer respCode = response.getStatusLine().getStatusCode();
        Log.d(TAG, "Response Code: " + respCode);
        
        if (responseEntity != null) {

          Log.d(TAG,"Request.parserResponse(): entity no es null");

          // Obtenemos el InputStream 
          instream = responseEntity.getContent();

          // Tomamos el resultado
          String result = StreamsHelper.streamToString(instream);

          // Verificamos el primer caracter
          if(result.startsWith("{") || result.startsWith("\n\n\n\n\n\n{")){

            // Si empieza con { significa que es un JSON
            Log.d(TAG, "Request.parserResponse(): starts with {");
            // Reached for a body that starts with { or with exactly six newlines and then {.
            // JSONObject skips leading whitespace, so both parse. Any other leading whitespace
            // falls to the non-JSON branch.
            parsed = new JSONObject(result);

            // Si empieza con { revisamos si hay un mensaje de error
            if(parseError((JSONObject) parsed)){
              // parseError has already set lastErrorCode and lastErrorMsg. The object is then
              // dropped, so the caller sees null and reads the error fields.
              Log.d(TAG,"Request.parserResponse():"+ ((JSONObject) parsed).optString(ERROR_MSG_KEY));
              lastErrorMsg = ((JSONObject) parsed).optString(ERROR_MSG_KEY);
              parsed = null;
            }
          } else if(result.startsWith("[")){

            // Si empieza con [ significa que es un JSONArray
            Log.d(TAG,"Request.parserResponse(): starts with [");
            parsed = new JSONArray(result);
          } else {
            // Si no es JSON devolvemos la URL de redirección
            Log.d(TAG,"Request.parserResponse(): starts with neither { nor [. La respuesta es \r\n"+result);
            // A body that is not JSON is taken as a redirect, and the value of the Location header
            // is returned. Without that header the call fails as E_UNKNOWN.
            Header h = response.getFirstHeader("location");
            if (h != null) {
              parsed = h.getValue();
            } else {
              Request.lastErrorCode = "E_UNKNOWN";
              Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
            }
          }
        }
      }
    }catch (ClientProtocolException e){
      // ClientProtocolException extends IOException, so it must be caught before the IOException
      // handler. It is always reported as E_UNKNOWN.
      e.printStackTrace();
      Request.lastErrorCode = "E_UNKNOWN";
      Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      parsed = null;
    }
    catch (IOException e){ 

      e.printStackTrace();

      // Las excepciones de conexión indican que no hay Internet
      if (e.getClass().getPackage().getName().contains("org.apache.http.conn") || 
          e.getClass().getPackage().getName().contains("java.net")){
          // The exception's package decides the code. For example, java.net.UnknownHostException
          // or java.net.SocketTimeoutException lives in java.net and gives E_NO_INTERNET, while an
          // IOException from java.io gives E_UNKNOWN.
          Request.lastErrorCode = "E_NO_INTERNET";
          Request.lastErrorMsg = NO_INTERNET_ERROR_MSG;        
      } else {
        Request.lastErrorCode = "E_UNKNOWN";
        Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      }
      parsed = null;
      
    } catch (JSONException e){
      // Thrown when a body that starts with { or [ is not valid JSON, for example "{abc".
      e.printStackTrace();
      Request.lastErrorCode = "E_UNKNOWN";
      Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      parsed = null;
    }
    finally{
      // Closes the body stream whenever it was opened. A failure while closing is ignored, so it
      // cannot replace the result or error already chosen.
      try {if (instream != null) instream.close();} catch (IOException e) {}
    }
    return parsed;
  }

  
  
  
  /**
   * User-request variant that checks the status code before reading the body. Only a body starting
   * exactly with { or [ is parsed; a leading newline, an empty body or plain text yields null. No
   * Location header is read.
   */
  private static Object parseResponseUsr(String httpMethod, String url, AbstractHttpEntity entity){

    // Inicializamos las variables 
    InputStream instream = null;
    Object parsed = null;

    // Inicializamos el lastError
    lastErrorCode = "NO_ERROR";
    lastErrorMsg = "";

    try{      

      // The response is used directly here, without the null test that the other three parse
      // methods apply.
      HttpResponse response = ModumClient.executeRequest(httpMethod, url, entity);
      HttpEntity responseEntity = response.getEntity();

      Integer respCode = response.getStatusLine().getStatusCode();
      Log.d(TAG, "Response Code: " + respCode);

      // Tomamos el código de la respuesta
      // Si el servidor respodió que el usuario no fue encontrado 
      if (respCode == 404){
        // For 404 and 403 the body is never read, so instream stays null and the finally block has
        // nothing to close.
        Request.lastErrorCode = "E_NO_USER";
        Request.lastErrorMsg = NO_USER_MSG;
        parsed = null;
      } 

      // Si el servidor respodió que la password es errada
      else if (respCode == 403){
        Request.lastErrorCode = "E_PASS";
        Request.lastErrorMsg = WRONG_PASS_MSG;
        parsed = null;
      }

      else {
        // Nos aseguramos de que haya un entity
        if (responseEntity != null) {

          Log.d(TAG,"Request.parserResponse(): entity no es null");

          // Obtenemos el InputStream 
          instream = responseEntity.getContent();

          // Tomamos el resultado
          String result = StreamsHelper.streamToString(instream);

          // Verificamos el primer caracter
          if(result.startsWith("{")){

            // Si empieza con { significa que es un JSON
            Log.d(TAG, "Request.parserResponse(): starts with {");
            parsed = new JSONObject(result);

            // Si empieza con { revisamos si hay un mensaje de error
            if(parseError((JSONObject) parsed)){
              Log.d(TAG,"Request.parserResponse():"+ ((JSONObject) parsed).optString(ERROR_MSG_KEY));
              lastErrorMsg = ((JSONObject) parsed).optString(ERROR_MSG_KEY);
              parsed = null;
            }
          } else if(result.startsWith("[")){

            // Si empieza con [ significa que es un JSONArray
            Log.d(TAG,"Request.parserResponse(): starts with [");
            parsed = new JSONArray(result);
          } else {
            // Here lastErrorCode keeps NO_ERROR, so a caller can tell this null from a failure
            // only by that field.
            parsed = null;
          }
        }
      }
    }catch (ClientProtocolException e){
      e.printStackTrace();
      Request.lastErrorCode = "E_UNKNOWN";
      Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      parsed = null;
    }
    catch (IOException e){ 

      e.printStackTrace();

      // Las excepciones de conexión indican que no hay Internet
      if (e.getClass().getPackage().getName().contains("org.apache.http.conn") || 
          e.getClass().getPackage().getName().contains("java.net")){
          Request.lastErrorCode = "E_NO_INTERNET";
          Request.lastErrorMsg = NO_INTERNET_ERROR_MSG;        
      } else {
        Request.lastErrorCode = "E_UNKNOWN";
        Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      }
      parsed = null;
      
    } catch (JSONException e){
      e.printStackTrace();
      Request.lastErrorCode = "E_UNKNOWN";
      Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      parsed = null;
    }
    finally{
      try {if (instream != null) instream.close();} catch (IOException e) {}
    }
    return parsed;
  }



  /**
   * Same flow as parseResponse, but it runs through ModumClient.executeRequestCrypt. A non-JSON
   * body is returned as its bytes for the caller to decrypt, not read as a redirect.
   */
  private static Object parseResponseCrypt(String httpMethod, String url, AbstractHttpEntity entity){

    // Inicializamos las variables 
    InputStream instream = null;
    Object parsed = null;

    // Inicializamos el lastError
    lastErrorCode = "NO_ERROR";
    lastErrorMsg = "";

    try{      
      HttpResponse response = ModumClient.executeRequestCrypt(httpMethod, url, entity);

      // Nos aseguramos de que la respuesta no sea nula y de que haya un entity
      if (response != null){
        HttpEntity responseEntity = response.getEntity();


        Integer respCode = response.getStatusLine().getStatusCode();
        Log.d(TAG, "Response Code: " + respCode);
        
        if (responseEntity != null) {

          Log.d(TAG,"Request.parserResponseCrypt(): entity no es null");

          // Obtenemos el InputStream 
          instream = responseEntity.getContent();

          // Tomamos el resultado
          String result = StreamsHelper.streamToString(instream);

          // Verificamos el primer caracter
          if(result.startsWith("{") || result.startsWith("\n\n\n\n\n\n{")){

            // Si empieza con { significa que es un JSON
            Log.d(TAG, "Request.parserResponseCrypt(): starts with {");
            parsed = new JSONObject(result);

            // Si empieza con { revisamos si hay un mensaje de error
            if(parseError((JSONObject) parsed)){
              Log.d(TAG,"Request.parserResponseCrypt():"+ ((JSONObject) parsed).optString(ERROR_MSG_KEY));
              lastErrorMsg = ((JSONObject) parsed).optString(ERROR_MSG_KEY);
              parsed = null;
            }
          } else if(result.startsWith("[")){

            // Si empieza con [ significa que es un JSONArray
            Log.d(TAG,"Request.parserResponseCrypt(): starts with [");
            parsed = new JSONArray(result);
          } else {
            Log.d(TAG,"Request.parserResponseCrypt(): starts with neither { nor [. La respuesta es \r\n"+result);
            // An empty body gives an empty array, which postRequestCrypt still passes to
            // decryption because its type is byte[].
            parsed = result.getBytes();
          }
        }
      }
    }catch (ClientProtocolException e){
      e.printStackTrace();
      Request.lastErrorCode = "E_UNKNOWN";
      Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      parsed = null;
    }
    catch (IOException e){ 

      e.printStackTrace();

      // Las excepciones de conexión indican que no hay Internet
      if (e.getClass().getPackage().getName().contains("org.apache.http.conn") || 
          e.getClass().getPackage().getName().contains("java.net")){
          Request.lastErrorCode = "E_NO_INTERNET";
          Request.lastErrorMsg = NO_INTERNET_ERROR_MSG;        
      } else {
        Request.lastErrorCode = "E_UNKNOWN";
        Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      }
      parsed = null;
      
    } catch (JSONException e){
      e.printStackTrace();
      Request.lastErrorCode = "E_UNKNOWN";
      Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      parsed = null;
    }
    finally{
      try {if (instream != null) instream.close();} catch (IOException e) {}
    }
    return parsed;
  }

  
  
  /**
   * Combines the status checks of parseResponseUsr with the body handling of parseResponseCrypt.
   * Unlike parseResponseUsr, it tests the response for null and accepts the six-newline prefix.
   */
  private static Object parseResponseUsrCrypt(String httpMethod, String url, AbstractHttpEntity entity){

    // Inicializamos las variables 
    InputStream instream = null;
    Object parsed = null;

    // Inicializamos el lastError
    lastErrorCode = "NO_ERROR";
    lastErrorMsg = "";

    try{      
      HttpResponse response = ModumClient.executeRequestCrypt(httpMethod, url, entity);


      // Nos aseguramos de que la respuesta no sea nula y de que haya un entity
      if (response != null){
        HttpEntity responseEntity = response.getEntity();
        
        Integer respCode = response.getStatusLine().getStatusCode();
        Log.d(TAG, "Response Code: " + respCode);
        
        // Tomamos el código de la respuesta
        // Si el servidor respodió que el usuario no fue encontrado 
        if (respCode == 404){
          // 404 and 403 take priority over the body, so an error JSON sent with either status is
          // never read.
          Request.lastErrorCode = "E_NO_USER";
          Request.lastErrorMsg = NO_USER_MSG;
          parsed = null;
        } 
  
        // Si el servidor respodió que la password es errada
        else if (respCode == 403){
          Request.lastErrorCode = "E_PASS";
          Request.lastErrorMsg = WRONG_PASS_MSG;
          parsed = null;
        }
        
        else {
  
          if (responseEntity != null) {
  
            Log.d(TAG,"Request.parserResponseCrypt(): entity no es null");
  
            // Obtenemos el InputStream 
            instream = responseEntity.getContent();
  
            // Tomamos el resultado
            String result = StreamsHelper.streamToString(instream);
  
            // Verificamos el primer caracter
            if(result.startsWith("{") || result.startsWith("\n\n\n\n\n\n{")){
  
              // Si empieza con { significa que es un JSON
              Log.d(TAG, "Request.parseResponseCrypt(): starts with {");
              parsed = new JSONObject(result);
  
              // Si empieza con { revisamos si hay un mensaje de error
              if(parseError((JSONObject) parsed)){
                Log.d(TAG,"Request.parseResponseCrypt():"+ ((JSONObject) parsed).optString(ERROR_MSG_KEY));
                lastErrorMsg = ((JSONObject) parsed).optString(ERROR_MSG_KEY);
                parsed = null;
              }
            } else if(result.startsWith("[")){
  
              // Si empieza con [ significa que es un JSONArray
              Log.d(TAG,"Request.parseResponseCrypt(): starts with [");
              parsed = new JSONArray(result);
            } else {
              Log.d(TAG,"Request.parseResponseCrypt(): starts with neither { nor [. La respuesta es \r\n"+result);
              // Reached only for status codes other than 404 and 403. postRequestUsrCrypt decrypts
              // these bytes.
              parsed = result.getBytes();
            }
          }
        }
      }
    }catch (ClientProtocolException e){
      e.printStackTrace();
      Request.lastErrorCode = "E_UNKNOWN";
      Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      parsed = null;
    }
    catch (IOException e){ 

      e.printStackTrace();

      // Las excepciones de conexión indican que no hay Internet
      if (e.getClass().getPackage().getName().contains("org.apache.http.conn") || 
          e.getClass().getPackage().getName().contains("java.net")){
          Request.lastErrorCode = "E_NO_INTERNET";
          Request.lastErrorMsg = NO_INTERNET_ERROR_MSG;        
      } else {
        Request.lastErrorCode = "E_UNKNOWN";
        Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      }
      parsed = null;
      
    } catch (JSONException e){
      e.printStackTrace();
      Request.lastErrorCode = "E_UNKNOWN";
      Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
      parsed = null;
    }
    finally{
      try {if (instream != null) instream.close();} catch (IOException e) {}
    }
    return parsed;
  }
  
  
  /**
   * Returns true when the object holds a non-empty "ec" value, and in that case sets both error
   * fields. A missing "ec" gives an empty string from optString, so the object counts as a normal
   * result.
   */
  private final static boolean parseError(JSONObject error){

    boolean hasError = false;
    String error_code = error.optString(ERROR_CODE_KEY);
    if(!error_code.equals("")){

      // The message text is searched before the code, so the message wins. With ec "E_FORMAT" and
      // et "E_DB failed", lastErrorCode becomes E_DB. The checks run in this order, so a message
      // naming both E_TIMEOUT and E_RANGE maps to E_TIMEOUT.
      String error_msg = error.optString(ERROR_MSG_KEY);
      if (error_msg.contains("E_DB")){
        lastErrorCode = "E_DB";
      } else if (error_msg.contains("E_MISSING")){
        lastErrorCode = "E_MISSING";
      } else if (error_msg.contains("E_NO_MATCH")){
        lastErrorCode = "E_NO_MATCH";
      } else if (error_msg.contains("E_TYPE")){
        lastErrorCode = "E_TYPE";
      } else if (error_msg.contains("E_FORMAT")){
        lastErrorCode = "E_FORMAT";
      } else if (error_msg.contains("E_TIMEOUT")){
        lastErrorCode = "E_TIMEOUT";
      } else if (error_msg.contains("E_PERMISSION")){
        lastErrorCode = "E_PERMISSION";
      } else if (error_msg.contains("E_RANGE")){
        lastErrorCode = "E_RANGE";
      } else if (error_msg.contains("E_REFUSED")){
        lastErrorCode = "E_REFUSED";
      } else if (error_msg.contains("E_DEV")){
        lastErrorCode = "E_DEV";
      } else if (error_code.equals("E_DB")){
        lastErrorCode = "E_DB";
      } else if (error_code.equals("E_MISSING")){
        lastErrorCode = "E_MISSING";
      } else if (error_code.equals("E_NO_MATCH")){
        lastErrorCode = "E_NO_MATCH";
      } else if (error_code.equals("E_TYPE")){
        lastErrorCode = "E_TYPE";
      } else if (error_code.equals("E_FORMAT")){
        lastErrorCode = "E_FORMAT";
      } else if (error_code.equals("E_TIMEOUT")){
        lastErrorCode = "E_TIMEOUT";
      } else if (error_code.equals("E_PERMISSION")){
        lastErrorCode = "E_PERMISSION";
      } else if (error_code.equals("E_RANGE")){
        lastErrorCode = "E_RANGE";
      } else if (error_code.equals("E_REFUSED")){
        lastErrorCode = "E_REFUSED";
      } else if (error_code.equals("E_DEV")){
        lastErrorCode = "E_DEV";
      } else {
        lastErrorCode = "E_UNKNOWN";
      } 
      // Set even for E_UNKNOWN, so the server's text is kept. A missing "et" gives an empty
      // message.
      lastErrorMsg = error_msg;
      hasError = true;
    }
    return hasError;
  }

}
