/*
 * Provides zero-padded hour and minute string lists and turns length, diameter and speed into a
 * whole-number time.
 */
package com.example.feng.ktcurtainscontroller.tool

class MyTimeSetTool {

    companion object {
        val hourList: MutableList<String> = arrayListOf<String>().apply {
            for (i in 0..23) {
                add(if (i in 0..9) "0$i" else "$i")
            }
        }
        val minList: MutableList<String> = arrayListOf<String>().apply {
            for (i in 0..59) {
                add(if (i in 0..9) "0$i" else "$i")
            }
        }

        val Noon_Morning = 0
        val Noon_After = 1

        fun calculationSpeedTime(
            currentDeviceLength: Int,
            currentDeviceDiameter: Double,
            currentDeviceSpeed: Int
        ): Int {
            // Length over circumference (pi times diameter/10) times speed, then times 60. For
            // example, 3140, 10.0 and 50 give 3140/(π·1·50)·60 ≈ 1199.4, which truncates to 1199.
            return (currentDeviceLength / (Math.PI * (currentDeviceDiameter / 10) * currentDeviceSpeed) * 60).toInt()
        }
    }
}
