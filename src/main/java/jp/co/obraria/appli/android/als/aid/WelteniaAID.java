/*
 * Returns a per-install identifier kept in private shared preferences. On the first call it
 * generates a UUID, encrypts it with the AES key and IV from string resources, and stores the
 * result. Every call then decrypts the stored value and returns its UTF-8 text, so the value comes
 * back through the same decrypt path whether it was just created or already stored.
 */
package jp.co.obraria.appli.android.als.aid;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltenia.crypto.aes.WelteniaAES;
import com.weltenia.crypto.aes.WelteniaAESUtility;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.co.obraria.appli.android.als.R;

/**
 * Keeps one random UUID per install, stored only as Base64 of its AES ciphertext under the
 * weltenia_aid_chara key.
 */
public class WelteniaAID extends com.weltenia.aid.WelteniaAID {
    /**
     * Crypto and encoding failures are not caught here and reach the caller; an unreadable stored
     * value makes every later call fail the same way, because only a missing value causes one to
     * be created.
     */
    public static String getWelteniaAID(Context ctx)
            throws NoSuchPaddingException,
            InvalidAlgorithmParameterException,
            NoSuchAlgorithmException,
            IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
            UnsupportedEncodingException {
        SharedPreferences pref = ctx.getSharedPreferences(ctx.getResources()
                .getString(R.string.weltenia_aid), Context.MODE_PRIVATE);
        String crypt_uuid = pref.getString(
                ctx.getResources().getString(R.string.weltenia_aid_chara), null);

        // Only a null value, meaning nothing is stored yet, creates a new UUID; an empty or
        // corrupted stored string goes straight to decryption.
        if(crypt_uuid == null) {
            String uuid = UUID.randomUUID().toString();

            byte[] crypt_uuid_byte = WelteniaAES.encrypt(
                    WelteniaAESUtility.decodeToByteByUTF8(uuid),
                    ctx.getResources().getString(
                            R.string.weltenia_aid_aes_key),
                    ctx.getResources().getString(
                            R.string.weltenia_aid_aes_iv));

            crypt_uuid = WelteniaAESUtility
                    .encodeToStringByBase64(crypt_uuid_byte);

            SharedPreferences.Editor editor = pref.edit();
            editor.putString(
                    ctx.getResources().getString(R.string.weltenia_aid_chara),
                    crypt_uuid);
            // apply writes to disk in the background, but the in-memory preferences hold the value
            // at once, so a second call in the same process reads it instead of generating another
            // UUID.
            editor.apply();
        }

        // Decryption uses the same key and IV resources as encryption, so the round trip returns
        // the original UUID text.
        byte[] decrypt = WelteniaAES.decrypt(
                WelteniaAESUtility.decodeToByteByBase64(crypt_uuid),
                ctx.getResources().getString(
                        R.string.weltenia_aid_aes_key),
                ctx.getResources().getString(
                        R.string.weltenia_aid_aes_iv));

        return WelteniaAESUtility.encodeToStringByUTF8(decrypt);
    }
}
