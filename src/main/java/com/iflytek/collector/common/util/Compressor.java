package com.iflytek.collector.common.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * The upload body: gzip of [4-byte big-endian length of the message][message][extra, if any].
 */
public class Compressor {

    /**
     * Returns null when the data can't be compressed.
     */
    public static byte[] compress(byte[] message, byte[] extra) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes));
            out.writeInt(message.length);
            out.write(message);
            if (extra != null) {
                out.write(extra);
            }
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            Logger.e("Collector", "compress error", e);
            return null;
        }
    }
}
