/*
 * Produces an encrypted string that ties a caller-supplied value to this installation. execute
 * appends a persistent device UUID to the value. simpleDecrypt XORs the text with a number built
 * from fixed digits and the app signing certificate's serial, and enc RSA-encrypts the resulting
 * hex string with the embedded public key and Base64-encodes it. The UUID is computed once, cached
 * in a static field shared by all instances, and stored in shared preferences so later launches
 * reuse it. Blank input and any failure both produce an empty string through the success callback.
 */
package com.welrador.rent.deviceencrypt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DeviceEncrypt extends CordovaPlugin{

    private static final String ACTION_GET_ENCRYPT_KEY = "getDeviceInfo";

    /**
     * Base64 text of an X.509 SubjectPublicKeyInfo encoding, which enc turns into an RSA public
     * key through X509EncodedKeySpec.
     */
    private static final String EXTRAINFO="MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCmxWR6AVXcHlgvu926OMA9j3vp9ul/W0sso2LlqaXmY1UoJKInkwwLcLg4f+7TOrNSghajpaFlJuJ/UUr6kMMb0WN36mRcdMREOeEXhhSBJ1b/+Eq+LO/WD8OsM6YL9FK7rBEle96pX/UT+mT0JOmJhHSc/gJUN7GWp3O4xvm4FQIDAQAB";

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The action name is not checked, so every action is handled the same way; a missing first
        // argument makes getString throw the JSONException out of execute.
        String data = args.getString(0);
        if(data==null||data.trim().length()==0)
            callbackContext.success("");
        else {
            // The UUID follows a comma, so "abc" becomes "abc," followed by the 36-character UUID
            // string.
            data = data+","+getDeviceUuid().toString();
            String result="";
            try{
                result = enc(simpleDecrypt(data));
                callbackContext.success(result);
            }catch (Throwable t){
                callbackContext.success("");
                t.printStackTrace();
            }
        }
        return true;
    }
    private String enc(String data)throws Exception{
        KeyFactory kf = KeyFactory.getInstance("RSA");
        byte[] deviceInfoBytes = Base64.decode(EXTRAINFO, Base64.DEFAULT);
        PublicKey pk = kf.generatePublic(new X509EncodedKeySpec(deviceInfoBytes));
        if(pk==null)return "";
        Cipher ckc = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        ckc.init(Cipher.ENCRYPT_MODE, pk);
        // doFinal encrypts the input as a single block, so it throws when the UTF-8 text is longer
        // than the key's modulus size minus the 11 bytes PKCS#1 padding needs.
        byte[] finalinfo = ckc.doFinal(data.getBytes("UTF-8"));
        // NO_WRAP keeps the Base64 output on one line with no newline characters.
        return Base64.encodeToString(finalinfo, Base64.NO_WRAP);
    }
    private String simpleDecrypt(String data)throws Exception{
        if( data == null ) {
            return "";
        }
        if( data.length() == 0 ) {
            return "";
        }
        // The serial is appended as decimal digits, so the key is one long decimal number; a
        // negative serial would put a minus sign inside it and make the BigInteger parse throw.
        String key= "199391222106312"+getSingInfo();
        // The UTF-8 bytes are read as one big-endian two's-complement number: "a," is 0x612C =
        // 24876, and text starting with an ASCII character is always positive.
        BigInteger oriData = new BigInteger(data.getBytes("UTF-8"));
        BigInteger keyValue = new BigInteger(key);
        // The hex result has no leading zeros or padding, so its length varies with the XOR value.
        return keyValue.xor(oriData).toString(16);
    }

    public String getSingInfo() throws Exception {
        // Reads the first signing certificate of the fixed package name, not of whatever package
        // is running.
        PackageInfo info =  cordova.getActivity().getApplicationContext().getPackageManager().getPackageInfo("com.welrador.rent", PackageManager.GET_SIGNATURES);
        byte[] cert = info.signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        X509Certificate c = (X509Certificate) cf.generateCertificate(input);
        return c.getSerialNumber().toString();
    }




    protected static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";
    /**
     * Volatile so that the double-checked locking in getDeviceUuid publishes a fully set value;
     * because it is static, one id serves all plugin instances for the life of the process.
     */
    protected static volatile UUID uuid;

    public UUID getDeviceUuid() {
        if (uuid == null) {
            synchronized (DeviceEncrypt.class) {
                if (uuid == null) {
                    final Context context = cordova.getActivity().getApplicationContext();
                    final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    // A stored id takes precedence over recomputation, so the value stays stable
                    // even if the inputs below change.
                    final String id = prefs.getString(PREFS_DEVICE_ID, null );
                    if (id != null) {
                        uuid = UUID.fromString(id);
                    } else {
                        final String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID );
                        try {
                            // A null ANDROID_ID fails on getBytes and reaches the random branch
                            // through the catch; only this one listed value switches to the
                            // telephony id.
                            if (!"9774d56d682e549c".equals(androidId)) {
                                // nameUUIDFromBytes builds an MD5-based version 3 UUID, so the
                                // same ANDROID_ID always yields the same UUID.
                                uuid = UUID.nameUUIDFromBytes( androidId.getBytes("utf8") );
                            } else {
                                final String deviceId =   ((TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE ) ).getDeviceId();
                                uuid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                            }
                        } catch (Exception e) {
                            // Any exception, for example a SecurityException from getDeviceId
                            // without phone-state permission, gives a random UUID; saving it below
                            // keeps it stable afterwards.
                            uuid = UUID.randomUUID();
                        }
                        // commit writes the preference synchronously before the id is returned.
                        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
                    }
                }
            }
        }
        return uuid;
    }
}
