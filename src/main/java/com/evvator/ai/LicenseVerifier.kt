/*
 * Checks a license by Base64-decoding its lic and sig fields and verifying a SHA256withECDSA
 * signature over the raw lic bytes with a lazily built EC public key. Only after that does it
 * parse those same bytes as UTF-8 JSON into a Payload. Any decode, key, signature or parse failure
 * returns null instead of throwing.
 */
package com.evvator.ai

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * 公钥验签：
 *   1. Base64解码 lic → 验 ECDSA + SHA256 签名（sig）
 *   2. 解析内层 JSON：uid / device / vip_exp / svip_exp / exp
 */
object LicenseVerifier {
    // 公钥 DER（X.509 SubjectPublicKeyInfo Base64）
    private const val PUBLIC_DER_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEn4G01JcMiOumcKc7SK3kyOgMizgdWbjMoiKBuZYjqmcs4E7aiu/AfIyWcSjVL1Lz2Nfrbe1+ZkxcA4FwtcqNSQ=="

    /**
     * Built once on first use; if decoding the key fails it stays null, so every verify call then
     * returns null.
     */
    private val publicKey: PublicKey? by lazy {
        try {
            val der = Base64.decode(PUBLIC_DER_B64, Base64.NO_WRAP)
            val spec = X509EncodedKeySpec(der)
            KeyFactory.getInstance("EC").generatePublic(spec)
        } catch (e: Exception) {
            null
        }
    }

    data class Payload(
        val uid: String,
        val device: String,
        val vipExp: Long,
        val svipExp: Long,
        val exp: Long,
    )

    /** 验签 + 解析；通过返回 Payload，失败返回 null */
    fun verify(license: License): Payload? {
        val pk = publicKey ?: return null
        return try {
            val licBytes = Base64.decode(license.lic, Base64.NO_WRAP)
            val sigBytes = Base64.decode(license.sig, Base64.NO_WRAP)
            val sig = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(pk)
                update(licBytes)
            }
            // JSON is parsed only after the signature checks out, so unsigned content never
            // reaches Payload.
            if (!sig.verify(sigBytes)) return null
            val obj = JSONObject(String(licBytes, Charsets.UTF_8))
            Payload(
                uid = obj.optString("uid"),
                device = obj.optString("device"),
                vipExp = obj.optDouble("vip_exp", 0.0).toLong(),
                svipExp = obj.optDouble("svip_exp", 0.0).toLong(),
                exp = obj.optLong("exp"),
            )
        } catch (e: Exception) {
            null
        }
    }
}
