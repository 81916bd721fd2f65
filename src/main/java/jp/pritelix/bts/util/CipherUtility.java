package jp.pritelix.bts.util;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import jp.pritelix.bts.ui.BtsPlugin;

/**
 * 共有キー 暗号/復号化ユーティリティクラス.
 * 暗号化時に指定したキー文字列のハッシュからDESキーを生成して使用します。
 */
public class CipherUtility {

    /** 変換元16進数配列 */
    private static final char[] HEX = {
                                           '0','1','2','3','4','5','6','7',
                                           '8','9','A','B','C','D','E','F'
                                      };

    /** 使用暗号化アルゴリズムタイプのAES */
    public static final String KEY_ALGORITHM_TYPE_AES = "AES";
    /** 使用暗号化アルゴリズムタイプのDES */
    public static final String KEY_ALGORITHM_TYPE_DES = "DES";
    /** 使用ダイジェストアルゴリズムタイプのSHA1 */
    public static final String KEY_ALGORITHM_TYPE_SHA1 = "SHA1";

    /** 暗号化モード */
    public static final byte ENCRYPT_MODE = Cipher.ENCRYPT_MODE;
    /** 復号化モード */
    public static final byte DECRYPT_MODE = Cipher.DECRYPT_MODE;

    /**
     * 指定したキーを使用しDESで暗号化を行います.
     * @param target 暗号化対象
     * @param key キー
     * @return 暗号化結果
     * @throws InvalidKeyException
     * @throws IllegalStateException
     * @throws GeneralSecurityException
     */
    public static byte[] encrypt (byte[] target, String key)
    throws InvalidKeyException,
           IllegalStateException,
           GeneralSecurityException {

        // key.getBytes uses the platform default charset, so a non-ASCII key may give different
        // bytes, and a different key, on machines with another default.
        return crypt (ENCRYPT_MODE, target, key.getBytes (), KEY_ALGORITHM_TYPE_DES);
    }

    /**
     * 指定したキーを使用しDESで復号化を行います.
     * @param target 復号化対象
     * @param key キー
     * @return 元の情報
     * @throws InvalidKeyException
     * @throws GeneralSecurityException
     * @throws IllegalStateException
     */
    public static byte[] decrypt (byte[] target, String key)
    throws InvalidKeyException,
           GeneralSecurityException,
           IllegalStateException {

        return crypt (DECRYPT_MODE, target, key.getBytes (), KEY_ALGORITHM_TYPE_DES);
    }

    /**
     * 指定したキー/アルゴリズムを使用し指定したモードで暗号化/復号化を行います.
     * @param mode 暗号化 or 復号化を指定
     * @param target 暗号化/復号化対象
     * @param pkey キー生成の元になる情報
     * @param algorithm 使用するアルゴリズム
     * @return 暗号化 or 復号化された情報
     * @throws InvalidKeyException
     * @throws GeneralSecurityException
     * @throws IllegalStateException
     */
    private static byte[] crypt (byte mode,
                                 byte[] target,
                                 byte[] pkey,
                                 String algorithm)
    throws InvalidKeyException,
           GeneralSecurityException,
           IllegalStateException {

        // The key material is the uppercase hex text of the SHA-1 digest, not the raw digest.
        // Changing what hash() returns changes every derived key and stops existing data from
        // decrypting.
        byte[] keyiv = hash (pkey).getBytes ();
        Key key = createDESCryptKey (keyiv, algorithm);

        // "DES" without a mode or padding uses the provider defaults. Encrypt and decrypt agree
        // only because both build the cipher the same way.
        Cipher cipher = Cipher.getInstance (algorithm);
        cipher.init ( mode, key );
        return cipher.doFinal (target);
    }

    /**
     * 指定したキー情報/アルゴリズムから秘密鍵を生成します.
     * @param pkey キー情報
     * @param algorithm 使用するアルゴリズム
     * @return 秘密鍵
     * @throws InvalidKeyException
     * @throws GeneralSecurityException
     */
    private static SecretKey createDESCryptKey (byte[] pkey, String algorithm)
    throws InvalidKeyException,
           GeneralSecurityException {

        // DESKeySpec uses only the first 8 bytes of pkey and throws InvalidKeyException if fewer
        // are given. The 40 hex characters always suffice.
        DESKeySpec keySpec = new DESKeySpec (pkey);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance (algorithm);
        return keyFactory.generateSecret (keySpec);
    }

    /**
     * SHA1ダイジェストハッシュ変換(16進数変換済)
     * @param target 対象文字列
     * @return ダイジェスト処理された文字列
     */
    public static String hash (String target) {

        String result = null;
        try {

            result = hash (target, "SHA1");
        } catch (NoSuchAlgorithmException e) {

            BtsPlugin.getInstance().errorlog (e);
        }
        return result;
    }

    /**
     * ダイジェストハッシュ変換(16進数変換済)
     * @param target 対象文字列
     * @param algorithm 使用するハッシュアルゴリズム
     * @return ダイジェスト処理された文字列
     * @throws NoSuchAlgorithmException
     */
    private static String hash (String target, String algorithm) throws NoSuchAlgorithmException {

        return hash (target.getBytes (), algorithm);
    }

    /**
     * SHA1ダイジェストハッシュ変換(16進数変換済)
     * @param target 対象bytes配列
     * @return ダイジェスト処理された文字列
     */
    public static String hash (byte[] target) {

        String result = null;
        try {

            // If SHA1 is unavailable, the error is logged and null is returned. crypt would then
            // fail with NullPointerException.
            result = hash (target, "SHA1");
        } catch (NoSuchAlgorithmException e) {

            BtsPlugin.getInstance().errorlog (e);
        }
        return result;
    }

    /**
     * ダイジェストハッシュ変換(16進数変換済)
     * @param target 対象bytes配列
     * @param algorithm 使用するハッシュアルゴリズム
     * @return ダイジェスト処理された文字列
     * @throws NoSuchAlgorithmException
     */
    private static String hash (byte[] target, String algorithm) throws NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance ( algorithm );
        md.update ( target );
        byte[] digest = md.digest ();

        StringBuffer sb = new StringBuffer ();

        // byteを2桁16進数変換
        for (int i = 0; i < digest.length; i++) {

            // Each byte becomes two uppercase hex characters: -1 maps to 255 and is written "FF",
            // and 10 is written "0A". A 20-byte SHA-1 digest gives 40 characters.
            sb.append (HEX[byte2int(digest[i]) / 16]);     // 上位部分
            sb.append (HEX[byte2int(digest[i]) % 16]);     // 下位部分
        }

        return sb.toString ();
    }

    /**
     * byte → int変換
     * @param value 対象byte
     * @return 値の符号が+になる状態を返す
     */
    private static int byte2int ( byte value ) {

        // Maps -128..-1 to 128..255 so the hex lookup index stays in range. The result equals
        // value & 0xFF.
        if ( value < 0 ) {

            return value + 256;
        } else {

            return value;
        }
    }
}
