package com.fendator.capacitor.plugin.filePicker.view

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment

/**
 * A bottom sheet built in code: a title above a list of options, in a dialog that sits at the
 * bottom of the screen. Tapping an option closes the sheet and reports the option's index;
 * backing out or tapping outside reports a cancel.
 * Title and options are set before each show, so one instance can be shown again.
 */
class OptionListBottomSheetDialogFragment : AppCompatDialogFragment() {

    /**
     * These values live only in fields, not in arguments. A sheet recreated by the system, e.g. on
     * rotation, shows an empty title, no options and no-op callbacks.
     */
    private var title: String = ""
    private var options: List<String> = emptyList()
    private var onSelected: (index: Int) -> Unit = {}
    private var onCanceled: () -> Unit = {}

    companion object {
        // layout
        const val PADDING: Float = 16f
        const val TITLE_TEXT_SIZE: Float = 14f
        const val OPTION_TEXT_SIZE: Float = 16f

        // colors
        const val TITLE_COLOR_HEX: String = "#757575"
        const val OPTION_COLOR: Int = Color.BLACK
        const val BACKGROUND_COLOR: Int = Color.WHITE
    }

    fun setTitle(title: String) {
        this.title = title
    }

    /**
     * @param options: The option titles, shown in this order.
     * @param onSelected: Called with the index of the tapped option.
     * @param onCanceled: Called when the sheet is closed without a choice.
     */
    fun setOptions(
        options: List<String>,
        onSelected: (index: Int) -> Unit,
        onCanceled: () -> Unit,
    ) {
        this.options = options
        this.onSelected = onSelected
        this.onCanceled = onCanceled
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        // 16 dp in pixels, truncated, e.g. 32 px at a density of 2.0.
        val padding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            PADDING,
            resources.displayMetrics
        ).toInt()

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BACKGROUND_COLOR)
            // Half padding above and below the list: 8 dp, 16 px at a density of 2.0.
            setPadding(0, padding / 2, 0, padding / 2)

            addView(TextView(context).apply {
                text = title
                setTextColor(Color.parseColor(TITLE_COLOR_HEX))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE)
                setPadding(padding, padding, padding, padding)
            })

            options.forEachIndexed { index, option ->
                addView(TextView(context).apply {
                    text = option
                    setTextColor(OPTION_COLOR)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, OPTION_TEXT_SIZE)
                    setPadding(padding, padding, padding, padding)
                    isClickable = true
                    setOnClickListener {
                        // dismiss() does not trigger onCancel, so each tap fires only onSelected,
                        // once, after closing has begun.
                        dismiss()
                        onSelected(index)
                    }
                })
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The dialog's window exists only once the dialog is created. Setting the window here pins
        // the sheet to the bottom at full width and content height on every show.
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Reached by back or an outside tap only; a chosen option closes the sheet through dismiss(),
     * which does not come here.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCanceled()
    }
}
