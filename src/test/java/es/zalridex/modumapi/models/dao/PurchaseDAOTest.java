/*
 * Tests PurchaseDAO receipts against the stub server, which refuses a receipt until markPaid is
 * called with it. addAndStorePurchase returns false and then true once the receipt is paid.
 * addPurchase returns null with E_REFUSED and, once paid, an ok reply with a resource-id.
 * storePurchase turns that resource-id into the stored purchase for the buying device, and a
 * different device gets null with E_NO_MATCH. The older Google Play receipt builder nests the
 * purchase fields in a JSON string under SignedData, next to Signature.
 */
package es.zalridex.modumapi.models.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalridex.rmtalkingplayers.TestDevice;

import es.zalridex.modumapi.models.http.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDAOTest {

    @Rule
    public final TestDevice.Server modum = new TestDevice.Server();

    @Before
    public void setUp() throws Exception {
        // Each test runs as the device named buyer, the same name passed first to the purchase
        // calls.
        TestDevice.setUp("buyer");
    }

    @Test
    public void aPurchaseIsRefusedUnpaidAndStoredOncePaid() {
        // markPaid is later given this same receipt object.
        JSONObject receipt = PurchaseDAO.getGPlayReceipt("signed-data", "signature");
        assertFalse(PurchaseDAO.addAndStorePurchase("buyer", "gplay", receipt));
        modum.server.markPaid(receipt);
        assertTrue(PurchaseDAO.addAndStorePurchase("buyer", "gplay", receipt));
    }

    @Test
    public void aPlainPurchaseIsStoredForTheBuyingDeviceOnly() throws Exception {
        JSONObject receipt = PurchaseDAO.getSamsungAppsReceipt("item", "payment", "purchase");
        // While unpaid, addPurchase yields null and leaves the reason code in the static
        // Request.lastErrorCode.
        assertNull(PurchaseDAO.addPurchase("buyer", "samsung", receipt));
        assertEquals("E_REFUSED", Request.lastErrorCode);

        modum.server.markPaid(receipt);
        JSONObject added = PurchaseDAO.addPurchase("buyer", "samsung", receipt);
        assertEquals("ok", added.getString("res"));
        // The cast is needed because storePurchase is declared to return a wider type than
        // JSONObject.
        JSONObject stored = (JSONObject) PurchaseDAO.storePurchase("buyer", added.getString("resource-id"));
        assertEquals("item", stored.getJSONObject("purchase").getJSONObject("receipt").getString("itemID"));
        // Another device name with the same resource-id is refused, so a purchase cannot be
        // claimed by a different device.
        assertNull(PurchaseDAO.storePurchase("other", added.getString("resource-id")));
        assertEquals("E_NO_MATCH", Request.lastErrorCode);
    }

    @Test
    public void theOldGPlayReceiptCarriesThePurchaseAsSignedDataText() throws Exception {
        // As the checks below show, product-1 becomes productId, 5L purchaseTime, token
        // purchaseToken and sig the outer Signature.
        JSONObject receipt = PurchaseDAO.getGPlayReceiptOld("pkg", "order-1", "product-1", 5L, 0, "payload", "token", "sig");
        // SignedData holds JSON as a string, so it has to be parsed a second time.
        JSONObject signed = new JSONObject(receipt.getString("SignedData"));
        assertEquals("product-1", signed.getString("productId"));
        assertEquals(5L, signed.getLong("purchaseTime"));
        assertEquals("token", signed.getString("purchaseToken"));
        assertEquals("sig", receipt.getString("Signature"));
    }
}
