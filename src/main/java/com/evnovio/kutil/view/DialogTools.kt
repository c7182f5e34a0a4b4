/*
 * Builds and immediately shows modal dialogs for common choices: a single-choice list, a list
 * whose entries carry their own actions, a text-entry box and an OK/Cancel confirmation. Each
 * helper puts the dialog on screen and forwards the user's pick to caller-supplied lambdas, using
 * MaterialDialog except for the text entry, which uses the platform AlertDialog. No state is kept
 * between calls.
 */
package com.evnovio.kutil.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.evnovio.kutil.R
import com.evnovio.kutil.TextLengthWatcher
import com.evnovio.kutil.bean.DialogItemBean

class DialogTools {
    companion object {
        /**
         * Clicking a row passes its text and zero-based index to clickInvoke, and the dialog then
         * closes itself because autoDismiss is on.
         */
        fun showOneSelectDialog(
            context: Context,
            itemList: List<String>,
            title: String,
            clickInvoke: (item: CharSequence?, position: Int) -> Unit,
            iconRes: Int
        ) {
            MaterialDialog.Builder(context).title(title).iconRes(iconRes)
                .items(itemList).itemsCallback { _: MaterialDialog?, _: View?, position: Int, text: CharSequence? ->
                    clickInvoke(text, position)
                }
                .autoDismiss(true).show()
        }

        /**
         * Row labels come from each bean's itemName in list order, so the clicked position indexes
         * straight back into itemList to run that bean's itemInvoker. The shown dialog is returned
         * so callers can dismiss it.
         */
        fun showListOneClickDialog(
            context: Context,
            itemList: List<DialogItemBean>,
            iconRes: Int
        ): Dialog {
            return MaterialDialog.Builder(context)
                .iconRes(iconRes)
                .items(itemList.map { it.itemName })
                .itemsCallback { _: MaterialDialog?, _: View?, position: Int, _: CharSequence? ->
                    itemList[position].itemInvoker.invoke()
                }
                .autoDismiss(true)
                .show()
        }

        /**
         * 展示一个编辑框对话框
         */
        fun showEditDialog(
            context: Context, title: String, editHint: String,
            inputType: Int = InputType.TYPE_CLASS_TEXT,
            maxLength: Int,
            onPositiveInvoke: (editText: EditText) -> Unit,
            onNegativeInvoke: () -> Unit = {},
        ): Dialog {
            val editText = EditText(context)
            editText.hint = editHint
            editText.inputType = inputType
            // A zero or negative maxLength leaves input unlimited; otherwise the watcher is
            // attached with the UTF-8 charset name.
            if (maxLength > 0)
                editText.addTextChangedListener(TextLengthWatcher(maxLength, editText, "UTF-8"))
            // The positive callback receives the EditText itself, so the caller reads the text
            // from it. Cancelling with the back press does not run onNegativeInvoke; only the
            // Cancel button does.
            val dia = AlertDialog.Builder(context)
                .setTitle(title)  //设置标题
                .setView(editText, )
                .setPositiveButton(context.getString(R.string.ok), DialogInterface.OnClickListener { _, _ -> onPositiveInvoke(editText) })
                .setNegativeButton(context.getString(R.string.cancel), DialogInterface.OnClickListener { _, _ -> onNegativeInvoke() })
                .setCancelable(true)
                .create()
            dia.show()
            return dia
        }

        fun showComfirmDialog(
            context: Context, title: String,
            onPositiveInvoke: () -> Unit,
            onNegativeInvoke: () -> Unit,
        ) {
            MaterialDialog.Builder(context)
                .negativeText(context.getString(R.string.cancel))
                .positiveText(context.getString(R.string.ok))
                .title(title)
                .onPositive {
                    // Dismiss runs before the callback, so the dialog is closed even if the
                    // callback throws.
                    dialog, which -> dialog.dismiss(); onPositiveInvoke.invoke()
                }
                .onNegative {
                    dialog, which -> dialog.dismiss(); onNegativeInvoke.invoke()
                }
                .show()
        }
    }
}
