/*
 * Big-endian Int/byte-array conversion and unsigned widening of Int, using ByteBuffer.
 */
package com.evnovio.kutil

import java.nio.ByteBuffer

/**
 * int型轉ByteArray
 */
fun Int.toBytes(): ByteArray = ByteBuffer.allocate(Integer.BYTES).putInt(this).array()

/**
 * ByteArray型轉Int
 */
fun ByteArray.toInt(): Int {
    val buffer = ByteBuffer.wrap(this)
    // Reads the first four bytes; fewer throw BufferUnderflowException.
    return buffer.int
}

/**
 * 生成無符號Long
 */
val Int.unsignedLong: Long
    get() = (this.toLong() and 0xFFFFFFFFL)
