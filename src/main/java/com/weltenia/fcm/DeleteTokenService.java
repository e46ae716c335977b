/*
 * Deletes the Firebase instance ID on the IntentService worker thread, clears the locally stored
 * registration ID, then requests a new instance ID. When the new token arrives, saveRegistrationID
 * runs from the success listener. It compares the token with the stored one and, only if they
 * differ, stores it AES-encrypted and Base64-encoded under "lib_fcm_registration_ID" in the
 * "lib_fcm" preferences.
 */
package com.weltenia.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.crypto.aes.WelteniaAES;
import com.weltenia.crypto.aes.WelteniaAESUtility;
import com.weltenia.util.Utils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;


public class DeleteTokenService extends IntentService {

    public static final String TAG = DeleteTokenService.class.getSimpleName();
    private static final String CLASS_NAME = "COM.WELTENIA.FCM";

    public DeleteTokenService() {
        super(TAG);
    }

    public DeleteTokenService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            WelteniaDLog.d(CLASS_NAME, "Token before deletion: " + WelteniaFCMUtilities.getEncryptLocalRegistrationID(this));

            // 기존 토큰 삭제
            FirebaseInstanceId.getInstance().deleteInstanceId();

            // The local ID is cleared only after deleteInstanceId returns. An IOException from
            // that call therefore skips this step and the new-token request, leaving the stored ID
            // unchanged.
            WelteniaFCMUtilities.deleteLocalRegistrationID(this);

            // getInstanceId returns a Task, so the listener runs later, possibly after
            // onHandleIntent has returned. Only success is observed; a failed fetch stores
            // nothing.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String strToken = instanceIdResult.getToken();
                    WelteniaDLog.d(CLASS_NAME, "Getting new token = " + strToken);
                    saveRegistrationID(strToken);
                }
            });
        } catch (IOException e) {
            // Reached only from deleteInstanceId. The exception is printed and nothing else in the
            // method runs.
            e.printStackTrace();
        }
    }

    /**
     * A null token returns early. A token equal to the one WelteniaFCMUtilities reports is left as
     * is. Any other token goes UTF-8 bytes, then WelteniaAES.encrypt, then Base64, and the
     * resulting string is written to preferences.
     */
    private void saveRegistrationID(String registrationID) {
        WelteniaDLog.d(CLASS_NAME,"GsaveRegistrationID token = " + registrationID);

        if (registrationID == null) {
            return;
        }

        try {
            if (!registrationID.equals(WelteniaFCMUtilities.getLocalRegistrationID(this.getApplicationContext()))) {
                // 토큰을 AES로 암호화한 뒤 Base64로 Encode - byte -> String
                byte [] plainText = WelteniaAESUtility.decodeToByteByUTF8(registrationID);
                byte [] encrytedText = WelteniaAES.encrypt(plainText,
                        Utils.c("jdaY@`S4S$0v71`0Tw6Cv^)Wp>wx\\2>l"),
                        Utils.c("Cc@^Y!7x\\MW|xyuC"));
                String encodeToken = WelteniaAESUtility.encodeToStringByBase64(encrytedText);

                // Same file and key that WelteniaFCMTransfer reads its "lib_fcm_is_normal" flag
                // from. Only the registration key is touched here.
                SharedPreferences.Editor editor = this.getApplicationContext().getSharedPreferences("lib_fcm", MODE_PRIVATE).edit();
                editor.putString("lib_fcm_registration_ID", encodeToken);
                // commit writes synchronously before returning. Its boolean result is not checked.
                editor.commit();
            }
        } catch (InvalidKeyException e) {
            // Each crypto exception is only logged and nothing is written. Since the local ID was
            // already deleted, the store may then hold no token.
            WelteniaDLog.e(CLASS_NAME, TAG + ": " + e.toString());
        } catch (NoSuchAlgorithmException e) {
            WelteniaDLog.e(CLASS_NAME, TAG + ": " + e.toString());
        } catch (NoSuchPaddingException e) {
            WelteniaDLog.e(CLASS_NAME, TAG + ": " + e.toString());
        } catch (InvalidAlgorithmParameterException e) {
            WelteniaDLog.e(CLASS_NAME, TAG + ": " + e.toString());
        } catch (IllegalBlockSizeException e) {
            WelteniaDLog.e(CLASS_NAME, TAG + ": " + e.toString());
        } catch (BadPaddingException e) {
            WelteniaDLog.e(CLASS_NAME, TAG + ": " + e.toString());
        }
    }
}
