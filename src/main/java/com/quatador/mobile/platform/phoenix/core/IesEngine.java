package com.quatador.mobile.platform.phoenix.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.crypto.BasicAgreement;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DerivationFunction;
import org.bouncycastle.crypto.EphemeralKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.KeyParser;
import org.bouncycastle.crypto.generators.EphemeralKeyPairGenerator;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.IESParameters;
import org.bouncycastle.crypto.params.IESWithCipherParameters;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * Integrated encryption engine built on a key agreement and a key derivation function.
 * <p>
 * Encryption is done by:
 * </p><ol><li>
 * optionally generating an ephemeral key pair,</li><li>
 * doing a key agreement with the recipient's public key,</li><li>
 * deriving keys from the agreed value using the KDF,</li><li>
 * encrypting the plaintext, either by XOR with the derived key stream or with the block cipher, and</li>
 * <li>sending out (ephemeral_public_key|ciphertext)</li></ol>
 * <p>
 * Decryption works by:
 * </p><ol><li>
 * reading the ephemeral public key, if a key parser is set, and using it to do the key agreement,</li>
 * <li>the key derivation function produces the encryption keys,</li>
 * <li>decrypting the ciphertext with the derived key.</li>
 * </ol>
 * <p>
 * No MAC is computed or checked.
 * </p>
 */
public class IesEngine
{
    BasicAgreement agreement;
    DerivationFunction kdf;
    BufferedBlockCipher cipher;

    byte[] ephemeralPublicKey;

    IESParameters ieParameters;
    private byte[] iv;

    CipherParameters privateKey, publicKey;
    boolean forEncryption;

    private EphemeralKeyPairGenerator ephemeralKeyPairGenerator;
    private KeyParser keyParser;

    /**
     * set up for use with stream mode, where the key derivation function
     * is used to provide a stream of bytes to xor with the message.
     *
     * @param agreement the key agreement used as the basis for the encryption
     * @param kdf       the key derivation function used for byte generation
     */
    public IesEngine(
            BasicAgreement agreement,
            DerivationFunction kdf)
    {
        this.agreement = agreement;
        this.kdf = kdf;
        this.cipher = null;
    }

    /**
     * set up for use in conjunction with a block cipher to handle the
     * message.
     *
     * @param agreement the key agreement used as the basis for the encryption
     * @param kdf       the key derivation function used for byte generation
     * @param cipher    the cipher to used for encrypting the message
     */
    public IesEngine(
            BasicAgreement agreement,
            DerivationFunction kdf,
            BufferedBlockCipher cipher)
    {
        this.agreement = agreement;
        this.kdf = kdf;
        this.cipher = cipher;
    }


    /**
     * Return the block cipher, or null in stream mode.
     *
     * @return bufferedBlockCipher
     */
    public BufferedBlockCipher getCipher()
    {
        return cipher;
    }

    private void initParameters(CipherParameters params)
    {
        if (params instanceof ParametersWithIV)
        {
            ParametersWithIV p = (ParametersWithIV)params;

            this.iv = p.getIV();
            this.ieParameters = (IESParameters)p.getParameters();
        }
        else
        {
            this.iv = null;
            this.ieParameters = (IESParameters)params;
        }
    }

    public void initForDecryption(AsymmetricKeyParameter sender, CipherParameters buffer, KeyParser keyParser)
    {
        this.forEncryption = false;
        this.privateKey = sender;
        this.keyParser = keyParser;
        initParameters(buffer);
    }

    public void initForEncryption(AsymmetricKeyParameter recipient, CipherParameters buffer, EphemeralKeyPairGenerator ephemeralKeyPairGenerator)
    {
        this.forEncryption = true;
        this.publicKey = recipient;
        this.ephemeralKeyPairGenerator = ephemeralKeyPairGenerator;
        initParameters(buffer);
    }



    public void init(
            boolean forEncryption,
            CipherParameters privateKey,
            CipherParameters publicKey,
            CipherParameters params)
    {
        this.forEncryption = forEncryption;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.ephemeralPublicKey = new byte[0];
        initParameters(params);
    }

    public byte[] processBlock(
            byte[] input,
            int offset,
            int length)
        throws InvalidCipherTextException
    {
        if (forEncryption)
        {
            if (ephemeralKeyPairGenerator != null)
            {
                EphemeralKeyPair ephKeyPair = ephemeralKeyPairGenerator.generate();
                this.privateKey = ephKeyPair.getKeyPair().getPrivate();
                this.ephemeralPublicKey = ephKeyPair.getEncodedPublicKey();
            }
        }
        else
        {
            if (keyParser != null)
            {
                ByteArrayInputStream bIn = new ByteArrayInputStream(input, offset, length);
                try
                {
                    this.publicKey = keyParser.readKey(bIn);
                }
                catch (IOException e)
                {
                    throw new InvalidCipherTextException("unable to recover ephemeral public key: " + e.getMessage(), e);
                }
                int bytesRead = length - bIn.available();
                this.ephemeralPublicKey = Arrays.copyOfRange(input, offset, offset + bytesRead);
            }
        }

        // Compute the common value and convert to byte array.
        agreement.init(privateKey);
        BigInteger z = agreement.calculateAgreement(publicKey);
        byte[] vWithoutZerosPadding = BigIntegers.asUnsignedByteArray(
                agreement.getFieldSize(), z);

        try
        {
            // Initialise the KDF.
            KDFParameters kdfParam = new KDFParameters(vWithoutZerosPadding, ephemeralPublicKey);
            kdf.init(kdfParam);

            return (forEncryption)
                ? encrypt(input, offset, length)
                : decrypt(input, offset, length);
        }
        finally
        {
            Arrays.fill(vWithoutZerosPadding, (byte)0);
        }
    }

    private byte[] encrypt(
            byte[] input,
            int inOff,
            int inLen)
            throws InvalidCipherTextException
    {
        byte[] out;
        int    outLen;

        if (cipher == null)
        {
            // Streaming mode.
            byte[] k1 = new byte[inLen];
            byte[] k2 = new byte[ieParameters.getMacKeySize() / 8];
            byte[] k = new byte[k1.length + k2.length]; // Derive keying data.

            // Set up the keying data, using the key stream generator.
            kdf.generateBytes(k, 0, k.length);

            if (ephemeralPublicKey.length != 0)
            {
                System.arraycopy(k, 0, k2, 0, k2.length);
                System.arraycopy(k, k2.length, k1, 0, k1.length);
            }
            else
            {
                System.arraycopy(k, 0, k1, 0, k1.length);
                System.arraycopy(k, inLen, k2, 0, k2.length);
            }

            out = new byte[inLen];
            outLen = inLen;

            // Do the encryption.
            for (int i = 0; i != outLen; i++)
            {
                out[i] = (byte)(input[inOff + i] ^ k1[i]);
            }
        }
        else
        {
            // Block cipher mode.
            int cipherKeySize = ((IESWithCipherParameters)ieParameters).getCipherKeySize() / 8;
            byte[] k1 = new byte[cipherKeySize];
            byte[] k2 = new byte[ieParameters.getMacKeySize() / 8];
            byte[] k = new byte[k1.length + k2.length];

            kdf.generateBytes(k, 0, k.length);
            System.arraycopy(k, 0, k1, 0, k1.length);
            System.arraycopy(k, k1.length, k2, 0, k2.length);

            // If iv provided use it to initialise the cipher.
            if (iv != null)
            {
                cipher.init(true, new ParametersWithIV(new KeyParameter(k1), iv));
            }
            else
            {
                cipher.init(true, new ParametersWithIV(new KeyParameter(k1), k2));
            }

            out = new byte[cipher.getOutputSize(inLen)];

            int len = cipher.processBytes(input, inOff, inLen, out, 0);
            outLen = len + cipher.doFinal(out, len);
        }

        byte[] out2 = new byte[ephemeralPublicKey.length + outLen];
        System.arraycopy(ephemeralPublicKey, 0, out2, 0, ephemeralPublicKey.length);
        System.arraycopy(out, 0, out2, ephemeralPublicKey.length, outLen);
        return out2;
    }

    private byte[] decrypt(
            byte[] input,
            int inOff,
            int inLen)
            throws InvalidCipherTextException
    {
        byte[] M, K, K1, K2;
        int outLen;

        if (inLen >= ephemeralPublicKey.length)
        {
            if (cipher == null)
            {
                // Streaming mode.
                outLen = inLen - ephemeralPublicKey.length;
                M = new byte[outLen];

                K1 = new byte[outLen];
                K2 = new byte[ieParameters.getMacKeySize() / 8];
                K = new byte[K1.length + K2.length];

                kdf.generateBytes(K, 0, K.length);
                if (ephemeralPublicKey.length != 0)
                {
                    System.arraycopy(K, 0, K2, 0, K2.length);
                    System.arraycopy(K, K2.length, K1, 0, K1.length);
                }
                else
                {
                    System.arraycopy(K, 0, K1, 0, K1.length);
                    System.arraycopy(K, outLen, K2, 0, K2.length);
                }

                // Do the decryption.
                for (int i = 0; i != M.length; i++)
                {
                    M[i] = (byte)(input[inOff + ephemeralPublicKey.length + i] ^ K1[i]);
                }
            }
            else
            {
                // Block cipher mode.
                int cipherKeySize = ((IESWithCipherParameters)ieParameters).getCipherKeySize() / 8;
                K1 = new byte[cipherKeySize];
                K2 = new byte[ieParameters.getMacKeySize() / 8];
                K = new byte[K1.length + K2.length];

                kdf.generateBytes(K, 0, K.length);
                System.arraycopy(K, 0, K1, 0, K1.length);
                System.arraycopy(K, K1.length, K2, 0, K2.length);

                // If iv provide use it to initialise the cipher.
                if (iv != null)
                {
                    cipher.init(false, new ParametersWithIV(new KeyParameter(K1), iv));
                }
                else
                {
                    cipher.init(false, new ParametersWithIV(new KeyParameter(K1), K2));
                }

                M = new byte[cipher.getOutputSize(inLen - ephemeralPublicKey.length)];

                outLen = cipher.processBytes(input, inOff + ephemeralPublicKey.length,
                    inLen - ephemeralPublicKey.length, M, 0);

                outLen += cipher.doFinal(M, outLen);
            }
        }
        else
        {
            throw new InvalidCipherTextException("Length of input must be greater than the MAC and encodedPublicKey combined");
        }

        return Arrays.copyOfRange(M, 0, outLen);
    }
}
