/*
 * Shows a non-cancellable numeric password dialog for a BLE device, titled with the device name
 * and either the new-password or the password string. On confirm, a non-blank entry is parsed as
 * an Int and sent as a login or change-password command, chosen by head, and then the caller's
 * callback runs. Cancelling disconnects the device only for the login case.
 */
package com.example.feng.ktcurtainscontroller.tool

import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.widget.Toast

import com.evnovio.kutil.view.DialogTools
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.remote.Contact

class MyDialogTool {
    companion object {
        fun showInputPasswordInputDialog(
            context: Context,
            bleDevice: BleDevice,
            onPositiveInvoke: () -> Unit,head:Byte, isNewPassword: Boolean)
                : Dialog{
            return DialogTools.showEditDialog(context, "${bleDevice.name}:${if (isNewPassword) context.getString(
                R.string.new_psd) else context.getString(
                R.string.passwordTitle
            )}",
                "", InputType.TYPE_CLASS_NUMBER, 4,
                onPositiveInvoke = {
                    if (it.text.toString().isBlank()) {
                        Toast.makeText(context, context.getString(R.string.passwordTitle), Toast.LENGTH_SHORT)
                            .show()
                        // Returning here skips both the command send and onPositiveInvoke.
                        return@showEditDialog
                    }
                    when(head){
                        Contact.command_Head_Type_PassWord -> AgreementCommand.sendPasswordCommand(context,bleDevice, it.text.toString().toInt())
                        Contact.command_Head_Type_PassWord_Change -> AgreementCommand.sendChangedPasswordCommand(context,bleDevice, it.text.toString().toInt())
                    }
                    onPositiveInvoke()
                }, onNegativeInvoke = {
                    // cancelling the login password leaves the device disconnected
                    if (!isNewPassword) {
                        BleManager.getInstance().disconnect(bleDevice)
                    }
                }
            ).apply { setCancelable(false) }
        }

    }

}
