package es.zalridex.modumapi.models.dao;

import android.util.Log;

import es.zalridex.modumapi.models.http.ModelConstants;
import es.zalridex.modumapi.models.http.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseDAO {


  /**
   * Add and store a purchased product with data encrypted
   *
   * @param did               Developer deployment code
   * @param method            Type of payment
   * @param addPurchaseData   Data of the purchase
   * @return                  Result of the purchase validation, true if valid and false else.
   */
  public static boolean addAndStorePurchase(String did, String method, JSONObject addPurchaseData) {
    boolean ret = false;
    String uri = "/purchase/add";
    try {
      
      // Setups request parameters
      JSONObject parameters = new JSONObject();
      parameters.put("uv", ModelConstants.UV);
      
      JSONObject id = new JSONObject();
      id.put("dtype", "adr");
      id.put("did", did);
      parameters.put("id", id);
      
      parameters.put("method", method);
      parameters.put("receipt", addPurchaseData);
      
      Object resp = Request.postRequestCrypt(uri, parameters);
      if (resp != null)
      {
        JSONObject add_purchase_resp = (JSONObject) resp;
        if (add_purchase_resp != null && add_purchase_resp.has("res") && add_purchase_resp.optString("res").equals("ok"))
        {
          ret = storePurchase2(did, add_purchase_resp.optString("resource-id"));
        }
        else
        {
          Log.d("api_modum_android", "PurchaseDAO.addPurchase(): " + resp.toString());
          ret = false;
        }
      }
     
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    
    return ret;
  }
  
  
  
  
  

  /**
   * Publish a new purchase to the API. Operation: /purchase/add
   * 
   * @param did               Developer deployment code
   * @param method            Type of payment
   * @param addPurchaseData   Data of the addPurchase
   * @return                  Response of the API, or null on error.
   */
  public static JSONObject addPurchase(String did, String method, JSONObject addPurchaseData) {
    JSONObject ret = null;
    String uri = "/purchase/add";
    try {
      
      // Setups request parameters
      JSONObject parameters = new JSONObject();
      parameters.put("uv", ModelConstants.UV);
      
      JSONObject id = new JSONObject();
      id.put("dtype", "adr");
      id.put("did", did);
      parameters.put("id", id);
      
      parameters.put("method", method);
      parameters.put("receipt", addPurchaseData);
      Log.v("PurchaseDAO Log", "POST Request data is: " + parameters.toString());
      Object resp = Request.postRequest(uri, parameters);
      
      if (resp != null)
      {
        ret = ((JSONObject) resp);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    
    return ret;
  }


  /**
   * Stores the resource of a product. Operation: /store
   * For this to function a previous addPurchase operation must have been donde resulting in resp.res == "ok," otherwise the operation
   * wont be composited correctly
   *
   * @return The store product's resource
   */
  public static Object storePurchase(String did, String rid) {
    Object resp = null;
    String uri = "/store";
    try {
      // Setups request parameters
      JSONObject parameters = new JSONObject();
      parameters.put("uv", ModelConstants.UV);
      
      JSONObject id = new JSONObject();
      id.put("dtype", "adr");
      id.put("did", did);
      parameters.put("id", id);
      
      parameters.put("rid", rid);
      
      resp = Request.postRequest(uri, parameters);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    
    return resp;
  }
  

  
  
  /**
   * Stores the resource of a product. Operation: /store, returns status of store operation, cyphered
   * For this to function a previous addPurchase operation must have been donde resulting in resp.res == "ok," otherwise the operation
   * wont be composited correctly
   * 
   * @return true if the response contains the product and the purchase, false else
   */
  private static boolean storePurchase2(String did, String rid) {
    boolean ret = false;
    String uri = "/store";
    try {
      // Setups request parameters
      JSONObject parameters = new JSONObject();
      parameters.put("uv", ModelConstants.UV);
      
      JSONObject id = new JSONObject();
      id.put("dtype", "adr");
      id.put("did", did);
      parameters.put("id", id);
      
      parameters.put("rid", rid);
      
      Object resp = Request.postRequestCrypt(uri, parameters);
      if (resp != null)
      {
        JSONObject store_resp = (JSONObject) resp;
        if (store_resp != null && store_resp.has("product") && store_resp.has("purchase"))
        {
          ret = true;
        }
        else
        {
          Log.d("api_modum_android", "PurchaseDAO.storePurchase(): " + resp.toString());
          ret = false;
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    
    return ret;
  }
  

  /*
   * #######################################################################################################################
   * ####################### Helpers to generate JSONObjects for each type of receipt from several payment-methods #########
   * #######################################################################################################################
   */

  /**
   * Format:
   *     {
   *         "SignedData":"xxxxxxxxxx",
   *         "Signature": "xxxxx"
   *     }
   *
   * @return the constructed JSONObject, or null on error
   */
  public static JSONObject getGPlayReceipt(String signedData, String signature) {
    JSONObject receipt = new JSONObject();
    try {
      receipt.put("SignedData", signedData);
      receipt.put("Signature", signature);
    }
    catch (JSONException e) {
      e.printStackTrace();
      receipt = null;
    }
    return receipt;
  }

  /**
   * Composes and returns a JSONObject of a receipt generated by GPlay payment method.
   * The purchase fields are put, as a JSON string, under "SignedData":
   *   {
   *      "packageName": "...",
   *      "orderId": "...",
   *      "productId": "...",
   *      "purchaseTime": ...,
   *      "purchaseState": ...,
   *      "developerPayload": "...",
   *      "purchaseToken": "..."
   *   }
   *
   * @param packageName     package de la app desde la que se hizo la compra
   * @param orderId         numero de la compra (unico)
   * @param productId       producto comprado en la app
   * @param purchaseTime    tiempo de la compra a milisegundos
   * @param purchaseState   estado de la compra
   * @param developerPayload  extra tag attached to the transaction
   * @param purchaseToken   token de compra
   * @param signature       firma de esta compra
   * @return el JSONObject construido
   */
  public static JSONObject getGPlayReceiptOld(String packageName, String orderId, String productId, long purchaseTime, int purchaseState,
                                              String developerPayload, String purchaseToken, String signature) {

    JSONObject receipt = new JSONObject();
    try {
      JSONObject signedData = new JSONObject();
      signedData.put("packageName", packageName);
      signedData.put("orderId", orderId);
      signedData.put("productId", productId);
      signedData.put("purchaseTime", purchaseTime);
      signedData.put("purchaseState", purchaseState);
      signedData.put("developerPayload", developerPayload);
      signedData.put("purchaseToken", purchaseToken);
      
      receipt.put("SignedData", signedData.toString());
      receipt.put("Signature", signature);
    }
    catch (JSONException e) {
      e.printStackTrace();
      receipt = null;
    }
    return receipt;
    

  }

  /**
   * Composes and returns a JSONObject of a receipt generated by SamsungApps payment method.<br>
   *   {<br>
   *      "PurchaseID": "...",<br>
   *      "itemID": "...",<br>
   *      "paymentID": "..."
   *   }<br>
   *
   * @return the constructed JSONObject
   */
  public static JSONObject getSamsungAppsReceipt(String itemID, String paymentID, String purchaseID) {
    JSONObject receipt = new JSONObject();
    try {
      receipt.put("itemID", itemID);
      receipt.put("paymentID", paymentID);
      receipt.put("PurchaseID", purchaseID);
    }
    catch (JSONException e) {
      e.printStackTrace();
      receipt = null;
    }
    return receipt;
  }

}
