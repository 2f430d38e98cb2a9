// Stand-in for CFAlertDialog, which no registry serves: a plain dialog on Android's own Dialog that
// shows the header layout, title, message and one button per addButton. Only the members this app
// calls.
package com.crowdfire.cfalertdialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class CFAlertDialog private constructor(context: Context) : Dialog(context) {
    enum class CFAlertStyle(val gravity: Int) { ALERT(Gravity.CENTER), BOTTOM_SHEET(Gravity.BOTTOM), NOTIFICATION(Gravity.TOP) }

    enum class CFAlertActionStyle { DEFAULT, NEGATIVE, POSITIVE }

    enum class CFAlertActionAlignment { JUSTIFIED }

    class Builder(private val context: Context?) {
        private var cancelable = true
        private var style = CFAlertStyle.ALERT
        private var title: CharSequence? = null
        private var message: CharSequence? = null
        private var headerLayout = 0
        private val buttons = ArrayList<Pair<String, DialogInterface.OnClickListener>>()

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun setDialogStyle(style: CFAlertStyle) = apply { this.style = style }

        fun setTitle(title: CharSequence) = apply { this.title = title }

        fun setMessage(message: CharSequence) = apply { this.message = message }

        fun setHeaderView(layoutId: Int) = apply { headerLayout = layoutId }

        /** The colours, style and alignment are left to the platform's button. */
        fun addButton(
            text: String, textColor: Int, backgroundColor: Int, style: CFAlertActionStyle,
            alignment: CFAlertActionAlignment, listener: DialogInterface.OnClickListener
        ) = apply { buttons += text to listener }

        fun show(): CFAlertDialog {
            val dialog = CFAlertDialog(context!!)
            val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            if (headerLayout != 0) LayoutInflater.from(context).inflate(headerLayout, content)
            // The title and message views are added even when they are empty, where CFAlertDialog
            // hides a title or message that is not set.
            content.addView(TextView(context).apply { text = title; textSize = 20f })
            content.addView(TextView(context).apply { text = message })
            buttons.forEachIndexed { which, (text, listener) ->
                content.addView(Button(context).apply {
                    this.text = text
                    setOnClickListener { listener.onClick(dialog, which) }
                })
            }
            dialog.setContentView(content)
            dialog.setCancelable(cancelable)
            dialog.window?.setGravity(style.gravity)
            dialog.show()
            return dialog
        }
    }
}
