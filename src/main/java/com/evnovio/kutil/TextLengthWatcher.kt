/*
 * Keeps an EditText's content within maxLen bytes as measured in the given encoding, so in a
 * two-byte encoding each Chinese character counts double. On each text change, onTextChanged
 * encodes the whole text and checks its byte length. When the text is too long, it cuts the bytes
 * with subBytes, decodes them with gbToString, writes the result back and restores the cursor.
 */
package com.evnovio.kutil

import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.widget.EditText
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.regex.Pattern

/**
 * 中英混合字符长度输入检测
 * @param maxLen 最大长度
 * @param editText 需要监听的编辑框
 * @param encoding 需要进行编码转换的 编码类型
 */
class TextLengthWatcher(val maxLen:Int, val editText: EditText, var encoding:String): TextWatcher {

    override fun afterTextChanged(s: Editable) {

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        try {
            var editable = editText.text
            var str = editText.text.toString() //得到输入框的内容
            // len counts bytes, not characters: with encoding "GBK", "ab中文" gives 1+1+2+2 = 6.
            val len = str.toByteArray(charset(encoding)).size

            if (len > maxLen) {
                var selEndIndex = Selection.getSelectionEnd(editable)
                str = editable.toString()
                //截取新字符串
                val newStr = gbToString(subBytes(str.toByteArray(charset(encoding)), 0, maxLen))!!

                // A cut at maxLen bytes can split a multibyte character, and decoding then ends in
                // the U+FFFD replacement character; e.g. maxLen 4, GBK, "中a中" (5 bytes) keeps 中, a
                // and one byte of the last 中.
                var chekCoding = newStr[newStr.length-1].toString()
                //既不是中文也不是字母时去掉最后一个字符
                var isCn = isContainChinese(chekCoding)
                var isLetter = isContainLetters(chekCoding)
                // A last character outside U+4E00–U+9FA5 that is not an ASCII letter is dropped,
                // which removes such a broken tail, so the example becomes "中a"; a digit or
                // punctuation mark at the cut is dropped too.
                if (!isCn && !isLetter) {
                    editText.setText(newStr.substring(0, newStr.length - 1))
                } else {
                    // setText re-enters onTextChanged with the new text before returning, so the
                    // cursor handling below runs after that nested call.
                    editText.setText(newStr)
                }

                // Read again because setText replaced the Editable captured earlier.
                editable = editText.text

                //新字符串的长度
                val newLen = editable.length
                //旧光标位置超过字符串长度
                if (selEndIndex >= newLen) {
                    // The saved cursor was measured in the longer text, so it is clamped to the
                    // new end; e.g. cursor 5 in a 3-character result moves to 3.
                    selEndIndex = editable.length
                }

                //设置新光标所在的位置
                Selection.setSelection(editable, selEndIndex)
            }

        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

    }

    /**
     * Copies count bytes from begin; onTextChanged calls it only when the source holds more than
     * maxLen bytes, so the copy stays in range.
     */
    private fun subBytes(src: ByteArray, begin: Int, count: Int): ByteArray {
        var bs = ByteArray(count)
        System.arraycopy(src, begin, bs, 0, count)
        return bs
    }

    /**
     * Decodes with the same encoding used for measuring, so a cut multibyte sequence becomes a
     * replacement character rather than an error.
     */
    private fun gbToString(data: ByteArray): String? {
        try {
            return String(data, Charset.forName(encoding))
        } catch (e: UnsupportedEncodingException) {
            return null
        }

    }

    companion object {

        /**
         * 判断字符串中是否包含中文
         * @param str
         * 字符串
         * @return 是否为中文
         * @warn 不能校验是否为中文标点符号
         */
        fun isContainChinese(str: String): Boolean {
            // True if any character lies in U+4E00–U+9FA5; onTextChanged passes a single
            // character.
            var p = Pattern
                .compile("[\u4E00-\u9FA5]")
            var m = p.matcher(str)
            if (m.find()) {
                return true
            }
            return false
        }

        fun isContainLetters(str: String): Boolean {
            // Checks ASCII codes 65–90 (A–Z), then 97–122 (a–z).
            for (i in 65..90) {
                if (str.contains(i.toChar().toString()))
                    return true
            }
            for (i in 97..122) {
                if (str.contains(i.toChar().toString()))
                    return true
            }
            return false
        }

    }
}
