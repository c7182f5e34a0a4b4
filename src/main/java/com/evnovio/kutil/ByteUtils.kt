/*
 * Static helpers in ByteUtils' companion object turn byte arrays into merged arrays, unsigned
 * ints, two-digit lowercase hex text, bit lists or a byte built from bits. Each hex helper masks a
 * byte with 0xff, so negative bytes print as 80..ff, and left-pads one-digit results with "0". The
 * two splitting helpers start a new group at every byte after index 0 whose hex text equals head.
 * separateTempByteArray relies on byteList2ByteArray to turn each group back into bytes.
 */
package com.evnovio.kutil

class ByteUtils{
    companion object{
        /**
         * Sums every size first so the result is allocated once, then copies each source in
         * argument order at the running offset destLen; [1,2] and [3] give [1,2,3].
         */
        fun  sysByteMerge(vararg srcArrays: ByteArray): ByteArray {
            var len = 0;
            for (srcArray in srcArrays) {
                len += srcArray.size;
            }
            var destArray = ByteArray(len);
            var destLen = 0;
            for (srcArray in srcArrays) {
                System.arraycopy(srcArray, 0, destArray, destLen, srcArray.size);
                destLen += srcArray.size;
            }
            return destArray;
        }
        /**
         * 转换为int数组
         */
        fun formatIntList(data: ByteArray, length: Int): IntArray {
            val list = IntArray(length)
            for (i in 0..data.size - 1) {
                list[i] = data[i].toInt()
                list[i] = 0xff and list[i]
            }
            return list
        }

        /**
         * 格式化为小写字符串数组
         */
        fun formatHexStringList(data: ByteArray): List<String> {
            return (0..data.size - 1).map {
                var str = Integer.toHexString(0xff and data[it].toInt())
                if (str.length == 1) {
                    str = "0$str"
                }
                str
            }
        }

        /**
         * 格式化为小写字符串
         */
        fun formatHexString(data: ByteArray?, addSpace: Boolean): String? {
            if (data != null && data.size >= 1) {
                val b = StringBuilder()
                for (aData in data) {
                    var str = Integer.toHexString(0xff and aData.toInt())
                    if (str.length == 1) {
                        str = "0$str"
                    }
                    b.append(str)
                    if (addSpace)
                        b.append(" ")
                }
                return b.toString().trim { it <= ' ' }
            } else {
                return null
            }
        }

        /**
         * 温度
         * 格式化为小写字符串数组
         */
        fun tempFormatHexString(head: String, data: ByteArray?): ArrayList<ArrayList<String>>? {
            if (data != null && data.size != 0) {
                var arrayList = ArrayList<String>()
                var arrayListTemp = ArrayList<ArrayList<String>>()
                for (i in data.indices) {
                    var str = Integer.toHexString(0xff and data[i].toInt())
                    if (str.length == 1) {
                        str = "0$str"
                    }
                    // A later head byte closes the group before it; the last group is added after the loop.
                    if (str == head && i != 0) { // 如果等于分割标志
                        arrayListTemp.add(ArrayList(arrayList))
                        arrayList.clear()
                    }
                    arrayList.add(str)
                }
                arrayListTemp.add(ArrayList(arrayList))
                return arrayListTemp;
            }
            return null
        }

        /**
         * 根据头标志分隔数组
         */
        fun separateTempByteArray(head: String, data: ByteArray?): ArrayList<ByteArray>? {
            if (data != null && data.size != 0) {
                var arrayList = ArrayList<Byte>()
                var arrayListTemp = ArrayList<ByteArray>()
                for (i in data.indices) {
                    var str = Integer.toHexString(0xff and data[i].toInt())
                    if (str.length == 1) {
                        str = "0$str"
                    }
                    if (str == head && i != 0) { // 如果等于分割标志
                        arrayListTemp.add(byteList2ByteArray(arrayList))
                        arrayList.clear()
                    }
                    arrayList.add(data[i])
                }
                arrayListTemp.add(byteList2ByteArray(arrayList))
                return arrayListTemp;
            }
            return null
        }

        /**
         * Emits 8 booleans per byte, most significant bit first, after left-padding the base-2
         * text to 8 digits; 0x05 gives five false, then true, false, true.
         */
        fun ByteArray.toBinaryBooleanList(): List<Boolean> {
            val data = ArrayList<Boolean>()
            for (item in this) { //一个字节转化为8个二进制数
                val buf = StringBuilder(Integer.toString(0xff and item.toInt(), 2))
                val temp = 8 - buf.length
                (0 until temp).forEach { buf.insert(0, '0') }
                println(buf)
                (0 until buf.length).forEach { data.add(buf[it] == '1') }
            }
            return data
        }

        fun byteList2ByteArray(byteList: List<Byte>): ByteArray {
            val boxedArray: Array<Byte> = byteList.toTypedArray()
            return boxedArray.toByteArray()
        }

        /**
         * Element i sets bit i, so index 0 is the least significant bit; bits above 7 are cut off
         * by toByte.
         */
        fun boolean8BitToByte(booleanArray: ArrayList<Boolean>):Byte{
            var binaryArrayToByte = 0
            for (i in (0 until booleanArray.size)) {
                val b = booleanArray[i]
                if (b) {
                    binaryArrayToByte = binaryArrayToByte or (1 shl i)
                } else {
                    binaryArrayToByte =  binaryArrayToByte or (0 shl i)
                }
            }
            return binaryArrayToByte.toByte()
        }
    }
}
