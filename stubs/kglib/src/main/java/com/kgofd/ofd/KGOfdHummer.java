package com.kgofd.ofd;

import com.kgofd.ofd.executes.KGOfdExecute;

import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Stand-in for the maker's OFD engine.
 */
public class KGOfdHummer {
    public static KGOfdHummer createInstance(String fileName, byte[] password, String outPath) throws IOException, ZipException {
        throw new UnsupportedOperationException();
    }

    public ZipFile getZipFile() {
        throw new UnsupportedOperationException();
    }

    public void addExecute(KGOfdExecute execute) {
        throw new UnsupportedOperationException();
    }

    public void doExecute() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void doSignature(String signData, String signDirPath, String ofdFile) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void doSignature(byte[] sesSignature, String signDirPath, String ofdFile) throws Exception {
        throw new UnsupportedOperationException();
    }
}
