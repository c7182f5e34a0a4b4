/*
 * Static text checks in a companion object: emptiness, phone and password rules, URL, email,
 * absolute path and JSON detection, and a byte weight for the first character. Every validator
 * except getByteLength rejects an empty string through isEmpty before any other test.
 */
package com.evnovio.kutil

import android.util.Patterns
import java.io.File
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TextUtils {

    companion object {
        /**
         * Whole-string match of 11 digits: 13 plus any digit, 15 plus any digit but 4, or 18 plus
         * 0 or 5–9, then 8 digits; "15812345678" passes, while "15412345678" and "18112345678"
         * fail.
         */
        private var REGEX_MOBILE: String = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$"

        /**
         * 校验手机号和密码是否合规
         */
        fun checkPhoneAndPsw(phone: String, password: String): Boolean {
            // Checks only that the phone is non-empty and that the password has exactly 6
            // characters; the phone format is not matched here.
            var isSuccess = true
            if (isEmpty(phone)) {
                isSuccess = false
            } else if (password.length != 6) {
                isSuccess = false
            }
            return isSuccess
        }

        fun isMobile(text:String): Boolean {
            if (isEmpty(text)) {
                return false
            }
            return Pattern.matches(REGEX_MOBILE, text)
        }

        fun isEmpty(s: String?): Boolean {
            if (null == s)
                return true
            return s.isEmpty()
        }

        fun isValidPassword(pwd: String): Boolean {

            // Accepts lengths 6 through 12 inclusive; the characters themselves are not inspected.
            if (isEmpty(pwd) || pwd.length < 6 || pwd.length > 12) return false

            return true
        }

        fun isUrl(text:String): Boolean {
            if (isEmpty(text)){
                return false

            }
            // Pattern.matches requires the whole text to fit Android's WEB_URL pattern, not just
            // contain a URL.
            return Pattern.matches(Patterns.WEB_URL.pattern(),text)

        }

        fun isFilePath(text: String): Boolean {
            // True only for text starting with the platform separator, "/" on Android, so relative
            // paths fail.
            return !isEmpty(text) && text.startsWith(File.separator)
        }

        fun isEmail(text:String): Boolean {
            if (isEmpty(text)){
                return false

            }
            return Pattern.matches(Patterns.EMAIL_ADDRESS.pattern(),text)
        }

        fun isJson(text:String): Boolean {
            if (isEmpty(text)) {
                return false
            }
            // A JSONObject parse is tried first and a JSONArray parse only if that throws, so
            // either top-level form counts.
            try {
                JSONObject(text)
            } catch (e : JSONException) {
                try {
                    JSONArray(text)
                } catch (e : JSONException) {
                    return false
                }
            }
            return true
        }

        /**
         * 获取首字符的字节长度 汉字为两个字节 其他为一
         */
        fun getByteLength(value: String): Int {
            val length = value.length
            if (length > 0) {
                // Only the first character is examined: anything from U+0391 through U+FFE5, which
                // covers CJK and full-width forms, counts 2; "中a" gives 2, "a中" gives 1 and an
                // empty string gives 0.
                if (value.substring(0, 1).matches("[\u0391-\uFFE5]".toRegex())) {
                    return 2
                } else {
                    return 1
                }
            }
            return 0
        }

    }
}
