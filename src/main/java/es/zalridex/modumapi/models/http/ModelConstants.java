/*
 * Holds shared constants and two mutable static settings for the HTTP layer: the method names that
 * ModumClient compares against, the debug switch that gates its logging, the error code strings,
 * and the two endpoint policy values. UV and CRYPT_KEY are process-wide, and their setters
 * overwrite them for every later caller. ModumClient reads UV when it sends an encrypted POST.
 */
package es.zalridex.modumapi.models.http;

public class ModelConstants {
	
	/**
	 * Because this is a compile-time constant set to true, every DEBUG_MODE check in ModumClient
	 * logs URLs and exception messages.
	 */
	public static final boolean DEBUG_MODE = true;
	public static final String DEBUG_TAG = "api_modum_android";
	
	public static final String httpPostMethod = "POST";
	public static final String httpGetMethod = "GET";	
	
	public static final String NO_RESPONSE_FROM_SERVER = "NO_RESPONSE_FROM_SERVER";
	
	public static final String ANDROID_PHONE_TYPE = "adr";
	
	public static String UV = "";
	
	public static String CRYPT_KEY = "";
	
	public static final String NO_ERROR_STRING = "NO_ERROR";
    public static final String USER_NOT_FOUND_STRING = "E_NO_USER";
    public static final String WRONG_PASS_STRING = "E_PASS";
    public static final String NO_MATCH_ERROR_STRING = "E_NO_MATCH";
    public static final String REFUSED_OP_ERROR_STRING = "E_REFUSED";
    public static final String DUP_ERROR_STRING = "E_DUP";
    public static final String DB_ERROR_STRING = "E_DB";
    public static final String PERMISSION_ERROR_STRING = "E_PERMISSION";
    public static final String DEVICE_ERROR_STRING = "E_DEV";
    public static final String FORMAT_ERROR_STRING = "E_FORMAT";
    public static final String RANGE_ERROR_STRING = "E_RANGE";
    public static final String TYPE_ERROR_STRING = "E_TYPE";
    public static final String MISSING_ERROR_STRING = "E_MISSING";
    public static final String UNKNOWN_ERROR_STRING = "E_UNKNOWN";    
    public static final String NO_INTERNET_CONN_STRING = "E_NO_INTERNET";      
    public static final String TIMEOUT_ERROR_STRING = "E_TIMEOUT";      
    
    /**
     * ModumClient compares its policy field against these two values, and MASTER_SLAVE_POLICY is
     * its default.
     */
    public static final int MASTER_SLAVE_POLICY = 0;
    public static final int BALANCE_POLICY = 1;
    
    
    public static void setUV(String uv) {
    	
    	UV = uv;
    }
    
    public static void setCryptKey(String key) {
    	
    	CRYPT_KEY = key;
    }
	

}
