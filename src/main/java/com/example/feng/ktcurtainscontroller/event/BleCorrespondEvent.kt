/*
 * Wraps one BleSetNormalBean; equality compares beans through their own equals.
 */
package com.example.feng.ktcurtainscontroller.event

import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean

data class BleCorrespondEvent(var bleSetNormalBean: BleSetNormalBean)
