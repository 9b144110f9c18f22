package es.zalridex.modumapi.models.crypt;

import android.util.Log;

import es.zalridex.modumapi.models.http.ModelConstants;

/**
 * Generator is the interface to the data crypting process.
 */
public class Generator {
    
    private String iv;
    private String key;
    
    private static int root = 19385693; // Raiz para generar la secuencia de bytes
    private static int piv = 21;	 // Punteros para el vector de inicializacion
    private static int pk = 3;	 // Punteros para la clave
    
    private static final int BYTE_SEQUENCE_SIZE = 1040;
    private static final int IV_SIZE = 16;
    private static final int KEY_SIZE = 16;
    
    /**
     * Derives the initialisation vector and the key from ModelConstants.CRYPT_KEY,
     * or from the default values when no crypt key is set.
     */
    public Generator() {
        if (!ModelConstants.CRYPT_KEY.equals("") && ModelConstants.CRYPT_KEY != null) {
            String decodedKey = Base64Coder.decodeString(ModelConstants.CRYPT_KEY);
            Log.d("api_modum_android", "Key decodificada");
            String crypt_object[] = decodedKey.split("/");
            root = Integer.valueOf(crypt_object[0]);
            pk = Math.abs(Integer.valueOf(crypt_object[1])) % 1024;
            piv = Math.abs(Integer.valueOf(crypt_object[2])) % 1024;
        }
        
        iv = "";
        key = "";
        
        byte byte_seq[] = generate_byte_sequence();
        
        for (int i = piv; i < (piv + IV_SIZE); i++)
            iv += String.format("%02x", byte_seq[i]);
        for (int j = pk; j < (pk + KEY_SIZE); j++)
            key += String.format("%02x", byte_seq[j]);
    }

    /**
     * Generates the diferent bytes to crypt the data.
     * @return A byte array
     */
    private byte[] generate_byte_sequence() {
        int n = root;
        byte []res = new byte[BYTE_SEQUENCE_SIZE];
        int a = 1103515245;
        int c = 12345;
        for (int i = 0; i < BYTE_SEQUENCE_SIZE; i++)
        {
            n = a * n + c;
            res[i] = (byte)(((n / 65536) % 255));
        }
        return res;
    }
    
    /**
     * Returns a encripted version of the data_to_encrypt string, or null on error.
     */
    public byte[] getEncryptedData(String data_to_encrypt) {

        byte[] encrypted = null;

        MCrypt mCrypt = new MCrypt(this.iv, this.key);
        try {
            encrypted = mCrypt.encrypt(data_to_encrypt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }
    
    /**
     * Returns a decrypted version of the data_to_decrypt string, or null on error.
     */
    public byte[] getDecryptedData(String data_to_decrypt) {

        byte[] decrypted = null;
        
        MCrypt mCrypt = new MCrypt(this.iv, this.key);
        try
        {
            decrypted = mCrypt.decrypt(data_to_decrypt);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        } 
        return decrypted;
    }
    

}
