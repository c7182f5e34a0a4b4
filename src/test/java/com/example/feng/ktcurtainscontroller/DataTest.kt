/*
 * Robolectric tests for the storage layer, the Parcelable beans and the kutil helpers. DAOs come
 * from their factories over the application context and are checked through findAll after each
 * write. roundTrip sends a bean through a Parcel and back via its CREATOR. The byte and text
 * helpers get small hand-made inputs whose expected outputs are spelled out in full.
 */
package com.example.feng.ktcurtainscontroller

import android.os.Parcel
import android.os.Parcelable
import android.widget.EditText
import com.clj.fastble.data.BleDevice
import com.evnovio.kutil.ByteUtils
import com.evnovio.kutil.TextLengthWatcher
import com.evnovio.kutil.TextUtils
import com.evnovio.kutil.toBytes
import com.evnovio.kutil.toInt
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.bean.BleTimingBean
import com.example.feng.ktcurtainscontroller.bean.SceneBean
import com.example.feng.ktcurtainscontroller.bean.SceneOperationBean
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.BleDAOFactory
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.SceneDAOFactory
import com.example.feng.ktcurtainscontroller.sqlite.DBHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Storage, the beans the screens pass to each other, and the kutil conversions and checks. */
@RunWith(RobolectricTestRunner::class)
class DataTest : Rig() {

    /**
     * Writes the value, rewinds to position 0 so the creator reads from the first byte, and
     * recycles the parcel once the copy exists. Without the rewind, reading would start past the
     * written data.
     */
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun savedDevicesKeepOneRowPerMacAndDeletesReportWhetherARowWent() {
        val dao = BleDAOFactory.getBleBeanDAOInstance(app)
        dao.insert(BleSaveBean("A", "AA", 1))
        dao.insert(BleSaveBean("B", "BB", 2))
        // This has the same MAC "AA" as the first insert, so that row is updated in place. findAll
        // still has two rows, with A2 in A's former first place.
        dao.insert(BleSaveBean("A2", "AA", 3))
        assertEquals(listOf(BleSaveBean("A2", "AA", 3), BleSaveBean("B", "BB", 2)), dao.findAll())
        assertTrue(dao.delete("AA"))
        // The second delete of the same MAC finds no row and returns false.
        assertFalse(dao.delete("AA"))
        assertEquals(listOf(BleSaveBean("B", "BB", 2)), dao.findAll())
    }

    @Test
    fun scenesAreUpdatedByTheirOldNameAndDeletedWithTheirDevices() {
        val dao = SceneDAOFactory.getSceneDAOInstance(app)
        val a = SceneOperationBean(BleSaveBean("A", "AA", 1), 30)
        val b = SceneOperationBean(BleSaveBean("B", "BB", 2), 70)
        dao.insert(SceneBean("One", arrayListOf(a, b)))
        dao.insert(SceneBean("Two", arrayListOf(a)))
        // Scene One becomes Three with only b. It keeps its row, so it is still listed before Two.
        dao.updateBySName(SceneBean("Three", arrayListOf(b)), "One")
        assertEquals(listOf(SceneBean("Three", arrayListOf(b)), SceneBean("Two", arrayListOf(a))), dao.findAll())
        assertTrue(dao.delete("Three"))
        assertFalse(dao.delete("Three"))
        assertEquals(listOf("Two"), dao.findAll().map { it.name })
        // Only Two's single device row may remain. Three's rows went with its scene, and One's
        // original two were replaced on update.
        DBHelper.getInstance(app).readableDatabase.rawQuery("SELECT COUNT(*) FROM scene_device", null).use {
            it.moveToFirst(); assertEquals(1, it.getInt(0))
        }
    }

    @Test
    fun beansSurviveTheParcelsTheScreensPassThemIn() {
        val device = BleDevice(null, -60, "Motor", "AA:BB")
        val bean = BleSetNormalBean(device, "Bedroom", 1, 0, true, false, 25, 40, 300, 29, 6, 80, true,
            true, 2, 0x23, 7, 30, 19, 5, false, 1, 0x12, 6, 15, 20, 45,
            arrayListOf(BleTimingBean(true, 60, arrayListOf(true, false, true, false, false, false, true), 8, 15), BleTimingBean()))
        val back = roundTrip(bean, BleSetNormalBean.CREATOR)
        assertEquals("AA:BB" to "Motor", back.bleDevice.mac to back.bleDevice.name)
        // The BleDevice read back is a new object, so mac and name are compared first. The copy
        // then puts the original device back so the remaining fields can be compared with equals.
        assertEquals(bean, back.copy(bleDevice = device))
        assertEquals("", BleSetNormalBean.findBleSerNormalBean(BleDevice(null, 0, null, "AA:CC")).bleDeviceTempName)

        val scene = SceneBean("Evening", arrayListOf(SceneOperationBean(BleSaveBean("A", "AA", 1).apply { bleState = true }, 30),
            SceneOperationBean(BleSaveBean("B", "BB", 2), 70)))
        val sceneBack = roundTrip(scene, SceneBean.CREATOR)
        // bleState is parcelled with the rest, so the first device's true and the second device's
        // false both survive.
        assertEquals(scene, sceneBack)
        assertEquals(listOf(true, false), sceneBack.sceneOperationBeans.map { it.bleDevice.bleState })
    }

    @Test
    fun byteUtilsMergeSplitAndPackBits() {
        assertArrayEquals(byteArrayOf(1, 2, 3), ByteUtils.sysByteMerge(byteArrayOf(1, 2), byteArrayOf(), byteArrayOf(3)))
        // Each 0x9a starts a new chunk and stays at its head: 1, 9a, 2, 9a, 9a, 3 splits into [1],
        // [9a, 2], [9a], [9a, 3].
        val split = ByteUtils.separateTempByteArray("9a", byteArrayOf(1, 0x9a.toByte(), 2, 0x9a.toByte(), 0x9a.toByte(), 3))!!
        assertEquals(listOf(listOf(1), listOf(0x9a, 2), listOf(0x9a), listOf(0x9a, 3)), split.map { a -> a.map { it.toInt() and 0xFF } })
        // Empty input gives null, not an empty list.
        assertNull(ByteUtils.separateTempByteArray("9a", byteArrayOf()))
        assertEquals(listOf(listOf("01"), listOf("9a", "02")), ByteUtils.tempFormatHexString("9a", byteArrayOf(1, 0x9a.toByte(), 2)))
        // The first flag goes to bit 0: true, false, true is 0b101 = 5, and an eighth flag set
        // alone is 0x80.
        assertEquals(5.toByte(), ByteUtils.boolean8BitToByte(arrayListOf(true, false, true)))
        assertEquals(0x80.toByte(), ByteUtils.boolean8BitToByte(arrayListOf(false, false, false, false, false, false, false, true)))
        with(ByteUtils.Companion) {
            // The reverse lists each byte's bits from the most significant down: 5 is 00000101 and
            // 0x80 is 10000000.
            assertEquals(listOf(false, false, false, false, false, true, false, true, true, false, false, false, false, false, false, false),
                byteArrayOf(5, 0x80.toByte()).toBinaryBooleanList())
        }
        // Two lower-case hex digits per byte with a space between them, so -1 prints as ff.
        assertEquals("0a ff", ByteUtils.formatHexString(byteArrayOf(10, -1), true))
        assertEquals(0x12345678, 0x12345678.toBytes().toInt())
    }

    @Test
    fun textUtilsCheckTheirFormats() {
        // 13812345678 and 18512345678 pass; a number starting with 154 and a ten-digit number
        // fail.
        assertEquals(listOf(true, false, false, true),
            listOf("13812345678", "15412345678", "1381234567", "18512345678").map { TextUtils.isMobile(it) })
        assertEquals(listOf(true, false), listOf("a.b@example.com", "a.b@").map { TextUtils.isEmail(it) })
        assertEquals(listOf(true, false), listOf("https://example.com/a", "not a url").map { TextUtils.isUrl(it) })
        assertEquals(listOf(true, true, false, false), listOf("{\"a\":1}", "[1]", "1", "").map { TextUtils.isJson(it) })
        // Passwords of 6 to 12 characters pass, while 5 and 13 characters fail.
        assertEquals(listOf(false, true, true, false), listOf("12345", "123456", "123456789012", "1234567890123").map { TextUtils.isValidPassword(it) })
        assertEquals(listOf(true, false), listOf("/sdcard/a", "a/b").map { TextUtils.isFilePath(it) })
        assertEquals(listOf(2, 1, 0), listOf("中a", "a中", "").map { TextUtils.getByteLength(it) })
        // Passes only with a non-empty phone and a password of at least six characters.
        assertEquals(listOf(true, false, false), listOf("138" to "123456", "" to "123456", "138" to "12345").map { TextUtils.checkPhoneAndPsw(it.first, it.second) })
    }

    @Test
    fun textLengthWatcherCutsAtTheByteLimitWithoutHalfCharacters() {
        val edit = EditText(app)
        // The limit is 6 UTF-8 bytes, and each of these Chinese characters takes 3.
        edit.addTextChangedListener(TextLengthWatcher(6, edit, "UTF-8"))
        fun type(text: String) = edit.setText(text).let { edit.text.toString() }
        assertEquals("abcdef", type("abcdefgh"))
        // 中文字 is 9 bytes, so the cut keeps 中文; ab中文 is 8 bytes, so ab中 stays and 文 is not split.
        assertEquals("中文", type("中文字"))
        assertEquals("ab中", type("ab中文"))
        // Text appended at the limit is cut away, and the cursor stays at 3, the end of what
        // remains.
        edit.setSelection(3)
        edit.text.append("文字")
        assertEquals("ab中" to 3, edit.text.toString() to edit.selectionEnd)
    }
}
