/*
 * Drives the app's Bluetooth protocol code against a simulated curtain motor under Robolectric and
 * checks the bytes on both sides. Outgoing commands are sent through AgreementCommand or by
 * driving the setting screens, then compared with what the motor recorded. Incoming notifications
 * are built with frame(), fed to the connect callback or to BleSetBeanAnalysis, and read back from
 * the device's BleSetNormalBean. Timing tests advance the scheduler with pass and passUntil, so
 * the millisecond figures are the limits under test. Motor, app, adapter and screen helpers come
 * from the Rig base class.
 */
package com.example.feng.ktcurtainscontroller

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.widget.CheckBox
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.Switch
import android.support.v7.widget.RecyclerView
import android.view.View
import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.bean.BleDeviceBean
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.bean.BleTimingBean
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleSetBeanAnalysis
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.callback.MyBleConnectCallbackImpl
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.MainSettingActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonLightLevelActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSetActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSwitchActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonTimeSetActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing.SettingTimingConfigActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing.SettingTimingListActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing.SettingTimingWeekOfDayAcivity
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.GuidePagerActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.TimelyControlActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.CurtainMotor

/** The device protocol: framing, notifications, resends, and the frames the config screens build. */
@RunWith(RobolectricTestRunner::class)
class ProtocolTest : Rig() {

    /**
     * Hex text of the newest frame the motor received, used when a test compares a whole outgoing
     * frame.
     */
    private fun last() = CurtainMotor.hex(motor.receivedFrames.last())

    /** A device frame: 9a, type, length, content, XOR of all before. */
    private fun frame(type: Int, vararg content: Int, check: Int? = null): ByteArray {
        // The length byte is the count of content bytes, so frame(0x21, 0, 40) gives the body 9a
        // 21 02 00 28.
        val body = listOf(0x9a, type, content.size) + content.toList()
        // Folding XOR over that body gives 9a^21=bb, bb^02=b9, b9^00=b9, b9^28=91, so 91 is
        // appended; passing check overrides this to build a frame the parser must reject.
        return (body + (check ?: body.fold(0) { a, b -> a xor b })).map { it.toByte() }.toByteArray()
    }

    /**
     * Each command must arrive at the motor as the exact bytes given, starting 55 aa a5 and then
     * the type byte. The settings frame packs type 6 with the direction and switch flags into 0x66
     * and writes the length 400 big-endian as 01 90. The motor's own fields must then reflect what
     * it decoded. Reset mode true of the limit command gives 0 0 1, while false gives 2 2 0.
     */
    @Test
    fun commandsReachTheMotorFramedWithAnXorCheck() {
        connectedMain()
        val device = bean().bleDevice
        AgreementCommand.sendControlCommand(device, 0x03)
        pass(100)
        assertEquals("55 aa a5 0a 01 03 ad", last())
        AgreementCommand.sendPasswordCommand(device, 0x11170)
        pass(100)
        assertEquals("55 aa a5 01 02 11 70 c7", CurtainMotor.hex(motor.commands.last()))
        AgreementCommand.sendBleCommandNotHandshake(device, 0x21, byteArrayOf(1), false)
        pass(100)
        assertEquals("55 aa a5 21 01 01 ce", CurtainMotor.hex(motor.acknowledgements.last()))
        AgreementCommand.sendLimitStateOrResetCommand(2, 1, device, false)
        pass(100)
        assertEquals(listOf(2, 2, 0), sent(0x04).last())
        AgreementCommand.sendTimingSwitchCommand(device, 3, true)
        pass(100)
        assertEquals(listOf(3, 0, 1, 0, 0, 0, 0), sent(0x06).last())
        AgreementCommand.sendFrequentlySetCommand(bean().copy(direction = 1, operationSwitch = 1, deviceType = 6,
            deviceSpeed = 25, deviceLength = 0x0190, deviceDiameter = 29))
        pass(100)
        assertEquals(listOf(0x66, 25, 0, 0x01, 0x90, 29), sent(0x03).last())
        assertEquals(listOf(1, 1, 6, 25, 400, 29), listOf(motor.direction, motor.jog, motor.type, motor.speed, motor.length, motor.diameter))
        AgreementCommand.sendLimitStateOrResetCommand(2, 1, device, true)
        pass(100)
        assertEquals(listOf(0, 0, 1), sent(0x04).last())
    }

    /**
     * Collects every PasswordEvent posted on the default EventBus, so the test can check how many
     * were posted and with which values.
     */
    class Events {
        val got = ArrayList<Any>()
        @Subscribe fun on(e: PasswordEvent) { got += e }
    }

    /**
     * Builds a move frame and sends it in two notifications. After the first three bytes the
     * position must still be -1, and the frame only counts once the rest arrives.
     */
    @Test
    fun notificationsAreGatheredAcrossChunksCheckedAndParsed() {
        val device = BleDevice(null, 0, "Motor", "AA:BB:CC:DD:EE:FF")
        // Registers the device as connected before any notification is delivered to the callback.
        BleUtils.connectedBleList += BleDeviceBean(device)
        val events = Events().also { EventBus.getDefault().register(it) }
        val callback = MyBleConnectCallbackImpl(BleUtils())
        fun position() = BleSetNormalBean.findBleSerNormalBean(device).devicePercentPosition

        val move = frame(0x21, 0, 40)
        callback.onGetNotifyDataChanged(device, move.copyOfRange(0, 3))
        assertEquals(-1, position())
        callback.onGetNotifyDataChanged(device, move.copyOfRange(3, move.size))
        assertEquals(40, position())

        // A speed frame with a bad check byte is skipped; the move frame after it in the same packet counts.
        callback.onGetNotifyDataChanged(device, frame(0x22, 0x0e, 30, check = 0x55) + frame(0x21, 0, 60))
        assertEquals(60, position())
        assertEquals(-1, BleSetNormalBean.findBleSerNormalBean(device).deviceSpeed)

        // A type 0x01 notification with content 0x02 must lead, after the scheduler runs, to
        // exactly one PasswordEvent carrying 3 for this device.
        callback.onGetNotifyDataChanged(device, frame(0x01, 0x02))
        pass(100)
        assertEquals(listOf(PasswordEvent(device, 3)), events.got)
    }

    /**
     * Feeds frames straight to BleSetBeanAnalysis, with no connection, and reads every field it
     * sets on one bean.
     */
    @Test
    fun analysisReadsEveryKindOfNotification() {
        val bean = BleSetNormalBean(BleDevice(null, 0, "Motor", "AA:BB:CC:DD:EE:FF"))
        fun read(vararg frame: ByteArray) = frame.forEach { BleSetBeanAnalysis.analysisData(it, bean) }

        read(frame(0x21, 0, 55))
        assertEquals(55, bean.devicePercentPosition)
        // The single flags byte 0x0e must come out as direction 1, switch 1 and a light device
        // present.
        read(frame(0x22, 0x0e, 30))
        assertEquals(listOf(1, 1, 30), listOf(bean.direction, bean.operationSwitch, bean.deviceSpeed))
        assertTrue(bean.isHaveLightDevice)
        read(frame(0x23, 0, 0, 0, 0, 200))
        assertEquals(200, bean.deviceElectric)

        // A full status frame: flags 0x1d, speed 20, position 50, length 01 90 read as 400,
        // diameter 29, and 0x60 giving type 6 from its high nibble.
        read(frame(0x24, 0x1d, 20, 50, 0x01, 0x90, 29, 0x60))
        assertEquals(listOf(1, 0, 20, 50, 400, 29, 6), listOf(bean.direction, bean.operationSwitch, bean.deviceSpeed,
            bean.devicePercentPosition, bean.deviceLength, bean.deviceDiameter, bean.deviceType))
        assertTrue(bean.topLimitIsOk && bean.bottomLimitIsOk && bean.isHaveLightDevice)
        // A status frame with too few bytes must leave the fields from the full frame alone, so
        // the speed stays 20.
        read(frame(0x24, 0x00, 1, 2))
        assertEquals(20, bean.deviceSpeed)

        // Timing records are five bytes each: switch, position, weekday mask, hour and minute.
        // Mask bit 0 fills the first day, so 0b0000101 marks days one and three and 0b1000000
        // marks only the seventh.
        read(frame(0x25, 1, 48, 0b0000101, 8, 15, 0, 112, 0b1000000, 22, 45))
        assertEquals(listOf(
            BleTimingBean(true, 48, arrayListOf(true, false, true, false, false, false, false), 8, 15),
            BleTimingBean(false, 112, arrayListOf(false, false, false, false, false, false, true), 22, 45)), bean.timingList)
        // An empty timing frame must clear the list rather than keep the older entries.
        read(frame(0x25))
        assertTrue(bean.timingList.isEmpty())

        // Season records are eight bytes each: season index, switch, light switch state, light
        // level, start hour and minute, end hour and minute. Index 0 fills the summer fields and
        // index 1 the winter ones.
        read(frame(0x26, 0, 1, 2, 0x23, 7, 30, 19, 0, 1, 0, 3, 0x11, 6, 5, 18, 20))
        assertEquals(listOf(true, 2, 0x23, 7, 30, 19, 0), listOf(bean.summerSeasonState, bean.summerLightSeasonState.toInt(),
            bean.summerLightLevel.toInt(), bean.summerLightStartHour, bean.summerLightStartMinute, bean.summerLightEndHour, bean.summerLightEndMinute))
        assertEquals(listOf(false, 3, 0x11, 6, 5, 18, 20), listOf(bean.winterSeasonState, bean.winterLightSeasonState.toInt(),
            bean.winterLightLevel.toInt(), bean.winterLightStartHour, bean.winterLightStartMinute, bean.winterLightEndHour, bean.winterLightEndMinute))
    }

    /**
     * Ten failed writes at 500 ms apart hold the frame back through 4900 ms, and it arrives by
     * 5100 ms. With eleven failures the link is still up at 5400 ms, but once the failing resend
     * runs out the app disconnects. It must then empty the connected list and show the connection
     * failure toast.
     */
    @Test
    fun aFailedWriteIsResentEvery500msAndTenFailedResendsDisconnect() {
        connectedMain()
        val device = bean().bleDevice
        val before = motor.receivedFrames.size
        motor.failNextWrites(10)
        AgreementCommand.sendControlCommand(device, 0x03)
        pass(4900)
        assertEquals(before, motor.receivedFrames.size)
        pass(200)
        assertEquals("55 aa a5 0a 01 03 ad", last())

        motor.failNextWrites(11)
        AgreementCommand.sendControlCommand(device, 0x03)
        pass(5400)
        assertTrue(motor.isConnected)
        pass(200)
        assertFalse(motor.isConnected)
        assertTrue(BleUtils.connectedBleList.isEmpty())
        assertEquals(app.getString(R.string.connect_failure), ShadowToast.getTextOfLatestToast())
    }

    /**
     * The motor is powered off, so each tap of agree must cause six GATT connection attempts, one
     * plus five retries, before the failure toast. The dialog must be shown during the attempts
     * and closed after the toast.
     */
    @Test
    fun aRefusedConnectionIsRetriedFiveTimesThenGivenUpWithAToast() {
        motor.install(app)
        motor.powerOff()
        launch(com.example.feng.ktcurtainscontroller.ui.MainActivity::class.java)
        val guide = launch(GuidePagerActivity::class.java, Intent(app, GuidePagerActivity::class.java)
            .putExtra("bleDeviceMac", motor.mac).putExtra("lastActivity", "x"))
        // The shadow keeps every GATT opened for this address, so its size counts connection
        // attempts across both rounds.
        val attempts = shadowOf(bluetoothAdapter.getRemoteDevice(motor.mac)).bluetoothGatts
        // A later try gets its five retries again.
        for (tries in listOf(6, 12)) {
            ShadowToast.reset()
            click(guide, R.id.tvAgree)
            assertTrue(dialog().isShowing)
            passUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.connect_failure) }
            assertEquals(tries, attempts.size)
            assertFalse(dialog().isShowing)
        }
    }

    /**
     * Starting with Bluetooth off, switching it on must start a scan filtered to the RX service
     * UUID. That scan must still find a motor installed 15 s later. After the motor goes away and
     * Bluetooth is cycled off and on, a new scan must find it again, so a second password command
     * is sent.
     */
    @Test
    fun bluetoothSwitchedOnLaterOrAgainScansForCurtainMotorsUntilOneShowsUp() {
        val adapter = bluetoothAdapter
        fun bluetooth(on: Boolean) {
            // Switched off, the system ends the running scans without telling the app.
            if (!on) shadowOf(adapter.bluetoothLeScanner).activeScans.toList().forEach { adapter.bluetoothLeScanner.stopScan(it.scanCallback()) }
            shadowOf(adapter).setEnabled(on)
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
            pass(200)
        }
        shadowOf(adapter).setEnabled(false)
        saveMotor()
        launch(com.example.feng.ktcurtainscontroller.ui.MainActivity::class.java)
        bluetooth(true)
        // single() fails if switching on started no scan or more than one.
        val filter = shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanFilters()?.singleOrNull()
        assertEquals(Contact.RX_SERVICE_UUID, filter?.serviceUuid?.toString())
        pass(15000)
        motor.install(app)
        // Waits until the motor's clock is set, which the test takes as the motor having been
        // found and logged into.
        passUntil { motor.clock != null }
        motor.powerOff()
        pass(300)
        bluetooth(false)
        bluetooth(true)
        motor.powerOn()
        passUntil { sent(0x01).size == 2 }
    }

    /**
     * The second motor holds a different stored password than the one saved for it. The app must
     * drop it after its own answer timeout and log in again, sending it two password commands
     * within 12 s. The first motor must get only one.
     */
    @Test
    fun eachMotorHasItsOwnAnswerTimeout() {
        val second = CurtainMotor("Study Shade", "C0:FF:EE:00:00:02", 2468).install(app)
        saveMotor(second, password = 1111)
        connectedMain()
        // The second motor refuses its stored password: 8 s after it was found the app drops it and logs in again.
        passUntil(12000) { second.commands.count { it[3] == Contact.command_Head_Type_PassWord } == 2 }
        assertEquals(1, sent(0x01).size)
    }

    /**
     * Without limits set, an open command is refused, and it must go out five times in total, one
     * send and four resends. Once limits are set, stop goes out once. With the top limit cleared
     * again, close must also go out five times.
     */
    @Test
    fun aRefusedControlIsResentUpToFourTimesUntilOneSucceeds() {
        connectedMain(limits = false)
        val control = launch(TimelyControlActivity::class.java, Intent(app, TimelyControlActivity::class.java)
            .putExtra("bleDeviceMac", motor.mac).putExtra("lastActivity", "x"))
        press(control, R.id.ivOpen)
        pass(500)
        assertEquals(List(5) { listOf(1) }, sent(0x0A))
        motor.topLimitSet = true; motor.bottomLimitSet = true
        press(control, R.id.ivStop)
        pass(300)
        motor.topLimitSet = false
        press(control, R.id.ivClose)
        pass(500)
        assertEquals(List(5) { listOf(1) } + listOf(listOf(3)) + List(5) { listOf(2) }, sent(0x0A))
    }

    /**
     * Edits the first stored timing through the list, config and weekday screens, then deletes it.
     */
    @Test
    fun timingScreensPackSlotStatePositionWeekdaysAndTime() {
        motor.timings += CurtainMotor.Timing(true, 60, 0b0100101, 8, 15)
        motor.timings += CurtainMotor.Timing(false, 20, 0b1, 9, 0)
        connectedMain()
        val list = launch(SettingTimingListActivity::class.java, Intent(app, SettingTimingListActivity::class.java)
            .putExtra("bleDeviceMac", motor.mac).putExtra("lastActivity", "x"))
        // A long press on row 0 opens a choice list, and item 0 opens the config screen for that
        // timing.
        tapRow(list.findViewById(R.id.rvTiming), 0, long = true)
        pickListItem(0)
        val config = follow(SettingTimingConfigActivity::class.java)
        assertEquals(7 to 15, config.findViewById<NumberPicker>(R.id.wpTimeHour).value to config.findViewById<NumberPicker>(R.id.wpTimeMinute).value)
        click(config, R.id.rlLoopSelect)
        val days = follow(SettingTimingWeekOfDayAcivity::class.java)
        val rows = days.findViewById<RecyclerView>(R.id.rvWeekOfDay)
        pass(100)
        // Ticking the seventh weekday row adds bit 6, turning the stored mask 0b0100101 into
        // 0b1100101.
        find<CheckBox>(rows.layoutManager!!.findViewByPosition(6)!!)!!.performClick()
        click(days, R.id.tvRight)
        closeFinished()
        // Dragging raises the stored position from 60 to 80, which the next frame checks.
        drag(config, 0f, 100f)
        click(config, R.id.tvRight)
        pass(200)
        // The edit frame is slot 1, 0, switch on, position 80, the new mask, then 8:15. The motor
        // must store the same values.
        assertEquals(listOf(1, 0, 1, 80, 0b1100101, 8, 15), sent(0x06).last())
        assertEquals(CurtainMotor.Timing(true, 80, 0b1100101, 8, 15), motor.timings.first())
        // Deleting timing 1 brings the switched-off timing 2 into its row; showing it there sends nothing.
        closeFinished()
        tapRow(list.findViewById(R.id.rvTiming), 0, long = true)
        pickListItem(1)
        pass(300)
        // The delete frame keeps slot 1 but has 1 in the second byte and zeros after it.
        // Afterwards only the switched-off second timing is left on the motor.
        assertEquals(listOf(1, 1, 0, 0, 0, 0, 0), sent(0x06).last())
        assertEquals(listOf(CurtainMotor.Timing(false, 20, 0b1, 9, 0)), motor.timings)
    }

    /**
     * Turns winter on, sets its light switch and level, start 6:45 and end 20:00, then saves. The
     * save frame is season 1, switch on, light state 2, level byte 0x31, 6, 45, 20, 0. The level
     * byte has 3 in its high nibble after the slider is set to 3.
     */
    @Test
    fun seasonScreensPackSwitchesLevelNibblesAndTimes() {
        connectedMain()
        val seasons = launch(SettingSeasonSwitchActivity::class.java, Intent(app, SettingSeasonSwitchActivity::class.java)
            .putExtra("bleDeviceMac", motor.mac).putExtra("lastActivity", "x").putExtra("activitySetType", 0x05.toByte()))
        click(seasons, R.id.rlWinter)
        val winter = follow(SettingSeasonSetActivity::class.java)
        winter.findViewById<View>(R.id.rlSeasonAllSiwtch).findViewById<Switch>(R.id.setMainSwitch).performClick()
        click(winter, R.id.rlOpenLightSwitch)
        val level = follow(SettingSeasonLightLevelActivity::class.java)
        level.findViewById<View>(R.id.rlSwtchLight).findViewById<Switch>(R.id.swtch).performClick()
        level.findViewById<SeekBar>(R.id.bbsLevel).progress = 3
        click(level, R.id.tvOK)
        closeFinished()
        click(winter, R.id.rlStartTime)
        val time = follow(SettingSeasonTimeSetActivity::class.java)
        time.findViewById<NumberPicker>(R.id.wpTimeHour).value = 6
        time.findViewById<NumberPicker>(R.id.wpTimeMinute).value = 45
        click(time, R.id.tvOK)
        closeFinished()
        click(winter, R.id.rlEndTime)
        val end = follow(SettingSeasonTimeSetActivity::class.java)
        // The end picker must open at hour 18 before it is changed to 20.
        assertEquals(18, end.findViewById<NumberPicker>(R.id.wpTimeHour).value)
        end.findViewById<NumberPicker>(R.id.wpTimeHour).value = 20
        click(end, R.id.tvOK)
        closeFinished()
        click(winter, R.id.tvRight)
        pass(200)
        assertEquals(listOf(1, 1, 0x02, 0x31, 6, 45, 20, 0), sent(0x05).last())
        assertEquals(CurtainMotor.Season(true, 2, 0x31, 6, 45, 20, 0), motor.winter)
        closeFinished()
        // With winter on, tapping summer must only show the expected toast rather than open the
        // summer screen.
        click(seasons, R.id.rlSummer)
        assertEquals("请先关闭冬季模式再操作夏季模式", ShadowToast.getTextOfLatestToast())
    }
}
