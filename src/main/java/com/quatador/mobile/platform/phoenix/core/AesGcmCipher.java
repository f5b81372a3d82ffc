package com.quatador.mobile.platform.phoenix.core;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;

/**
 * Only init, processBytes, doFinal and getOutputSize are forwarded to the wrapped AES GCM cipher.
 */
class AesGcmCipher extends org.bouncycastle.crypto.DefaultBufferedBlockCipher {

    private GCMBlockCipher gcmCipher;

    public AesGcmCipher() {
        // A new engine per instance, so instances share no cipher state.
        gcmCipher = new GCMBlockCipher(new AESEngine());
    }

    @Override
    public int doFinal(byte[] out, int outOff) {
        return gcmCipher.doFinal(out, outOff);
    }

    @Override
    public int getOutputSize(int len) {
        return gcmCipher.getOutputSize(len);
    }


    @Override
    public void init(boolean forEncryption, CipherParameters params) {
        gcmCipher.init(forEncryption, params);
    }

    @Override
    public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) {
        return gcmCipher.processBytes(in, inOff, len, out, outOff);
    }
}
