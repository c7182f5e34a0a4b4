/*
 * Shows a styled dialog with two text fields and hands both contents to a callback when OK is
 * tapped. The callbacks are mutable fields read at click time, so they can be swapped after
 * construction. Views are bound in onCreate, so the title is applied only then.
 */
package com.evnovio.kutil.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.evnovio.kutil.R

class TwoEditDialog(
    context: Context,
    var title: String,
    defultOkClickInvoke: (String, String) -> Unit,
    defultCancelClickInvoker: () -> Unit,
    private val isCancelOnTouch: Boolean,
) : Dialog(
    context, R.style.yangke_dialog
) {
    var mOkClickInvoke: (String, String) -> Unit = defultOkClickInvoke
    var mCancelClickInvoke: () -> Unit = defultCancelClickInvoker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_edit_double)
        setCanceledOnTouchOutside(isCancelOnTouch)

        // 初始化title
        val dialogTitle: TextView = findViewById(R.id.dialogTitle)
        dialogTitle.text = title

        findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            mCancelClickInvoke.invoke()
        }
        findViewById<TextView>(R.id.tvOK).setOnClickListener {
            // Neither button dismisses the dialog, so the callbacks must call dismiss themselves.
            mOkClickInvoke(findViewById<EditText>(R.id.evFirstEditName).text.toString(), findViewById<EditText>(R.id.evSecondEditName).text.toString())
        }
    }
}
