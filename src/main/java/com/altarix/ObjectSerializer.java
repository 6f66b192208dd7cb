/*
 * Turns a Serializable object into a string of lowercase letters and back, so it fits text-only
 * storage such as preferences. Java serialization makes the bytes, and each byte becomes two
 * letters from 'a' to 'p', one for each four-bit half.
 */
package com.altarix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {

    /**
     * A null object gives "". Any failure is printed and null is returned.
     */
    public static String serialize(Serializable obj) throws IOException {
        if (obj == null) return "";
        try {
            ByteArrayOutputStream serialObj = new ByteArrayOutputStream();

            ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
            objStream.writeObject(obj);
            objStream.close();
            return encodeBytes(serialObj.toByteArray());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Object deserialize(String str) throws IOException {

        // Null or empty input gives null, so "" from serialize(null) round-trips to null. Any
        // other failure is rethrown as an IOException.
        if (str == null || str.length() == 0) return null;
        try {
            ByteArrayInputStream serialObj = new ByteArrayInputStream(decodeBytes(str));

            ObjectInputStream objStream = new ObjectInputStream(serialObj);
            return objStream.readObject();

        } catch (Exception e) {

            throw new IOException("Deserialization error: " + e.getMessage(), e);
        }
    }

    public static String encodeBytes(byte[] bytes) {

        StringBuffer strBuf = new StringBuffer();
        for (int i = 0; i < bytes.length; i++){
            // Masking with 0xF keeps negative bytes in range: 0x3C becomes "dm", and -1 becomes
            // "pp".
            strBuf.append((char) (((bytes[i] >> 4) & 0xF) + ('a')));
            strBuf.append((char) (((bytes[i])      & 0xF) + ('a')));
        }

        return strBuf.toString();
    }

    public static byte[] decodeBytes(String str) {
        // Reverses encodeBytes, so "dm" gives 0x30 + 12 = 0x3C. A string of odd length throws
        // StringIndexOutOfBoundsException when the last pair is read.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i+=2){

            char c = str.charAt(i);
            bytes[i/2] = (byte) ((c - 'a') << 4);
            c = str.charAt(i+1);
            bytes[i/2] += (c - 'a');
        }
        return bytes;
    }
}
