package com.quatador.mobile.platform.phoenix.core;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.IESWithCipherParameters;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.parsers.ECIESPublicKeyParser;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.spec.IESParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

/**
 * ECIES decryption on top of {@link IesEngine}: the sender's ephemeral EC public key is read from
 * the start of the ciphertext, and the parameter spec gives the derivation and key sizes.
 */
class IesCipher {
    private final IesEngine engine;
    private final int ivLength;

    IesCipher(IesEngine engine, int ivLength) {
        this.engine = engine;
        this.ivLength = ivLength;
    }

    void engineInit(int mode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (mode != Cipher.DECRYPT_MODE || !(key instanceof PrivateKey)) {
            throw new InvalidKeyException("only decryption with a private key is supported");
        }
        if (!(spec instanceof IESParameterSpec)) {
            throw new InvalidAlgorithmParameterException("IESParameterSpec required");
        }
        IESParameterSpec ies = (IESParameterSpec) spec;
        CipherParameters params = new IESWithCipherParameters(ies.getDerivationV(), ies.getEncodingV(),
                ies.getMacKeySize(), ies.getCipherKeySize());
        byte[] nonce = ies.getNonce();
        if (nonce != null) {
            if (nonce.length != ivLength) {
                throw new InvalidAlgorithmParameterException("nonce must be " + ivLength + " bytes");
            }
            params = new ParametersWithIV(params, nonce);
        }
        AsymmetricKeyParameter privateKey = ECUtil.generatePrivateKeyParameter((PrivateKey) key);
        engine.initForDecryption(privateKey, params,
                new ECIESPublicKeyParser(((ECKeyParameters) privateKey).getParameters()));
    }

    byte[] engineDoFinal(byte[] input, int offset, int length) throws BadPaddingException {
        try {
            return engine.processBlock(input, offset, length);
        } catch (InvalidCipherTextException e) {
            throw new BadPaddingException(e.getMessage());
        }
    }
}
