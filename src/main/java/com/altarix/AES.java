package com.altarix;

import android.content.Context;

import com.melretix.R;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts server replies: Base64 text of AES/CBC/PKCS5Padding ciphertext. The key and IV are the
 * UTF-8 bytes of the string resources aes_key and aes_iv (16 characters each, AES-128).
 */
public class AES {

    /**
     * Throws on any text that is not such ciphertext, so callers can fall back to the raw text of
     * a plain reply. Besides the Base64, block size and padding checks, the result must also be
     * valid UTF-8: padding alone lets about one random block in 256 through.
     */
    public String decrypt(String text) throws Exception {
        Context context = AltaRix.getContext();
        byte[] key = context.getString(R.string.aes_key).getBytes(StandardCharsets.UTF_8);
        byte[] iv = context.getString(R.string.aes_iv).getBytes(StandardCharsets.UTF_8);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] plain = cipher.doFinal(Base64.decode(text, android.util.Base64.DEFAULT));

        // A new decoder reports malformed input instead of replacing it.
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString();
    }
}
