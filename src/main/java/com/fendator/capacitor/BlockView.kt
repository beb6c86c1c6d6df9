package com.fendator.capacitor

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.fendator.capacitor.util.system.ColorSet

/**
 * Generates a block view with an icon, a title, a description and a button.
 */
object BlockView {

    /**
     * Creates the block view from the given view properties.
     *
     * @param activity The activity this view should be used in.
     * @param icon An icon to display in the view.
     * @param title The title to display in the view.
     * @param description The description to display in the view.
     * @param buttonLabel The label to display on the button within this view.
     * @param colorSet The colors used for the view.
     * @param onButtonClick The listener to be called after the button has been clicked.
     */
    @SuppressLint("ResourceAsColor")
    fun init(
        activity: Activity,
        icon: Drawable?,
        title: String,
        description: String,
        buttonLabel: String,
        colorSet: ColorSet,
        onButtonClick: () -> Unit
    ): ConstraintLayout {
        val context = activity;
        // The root fills its parent; children are then placed only through the ConstraintSet
        // below.
        val blockView = ConstraintLayout(context)
        blockView.setBackgroundColor(colorSet.background)
        blockView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        val image = ImageView(context)
        // Generated ids are required because ConstraintSet refers to views by id; a view left at
        // NO_ID cannot be constrained.
        image.id = View.generateViewId()
        image.setImageDrawable(icon)
        // Fixed 150 x 150 pixels, not dp, so the icon's physical size varies with screen density.
        image.layoutParams = ViewGroup.LayoutParams(150, 150)
        blockView.addView(image)

        val titleLabel = TextView(context)
        titleLabel.id = View.generateViewId()
        titleLabel.setTextColor(colorSet.text)
        titleLabel.setBackgroundColor(colorSet.background)
        titleLabel.setTypeface(null, Typeface.BOLD)
        titleLabel.text = title
        blockView.addView(titleLabel)

        val descriptionLabel = TextView(context)
        descriptionLabel.id = View.generateViewId()
        descriptionLabel.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        descriptionLabel.setTextColor(colorSet.text)
        descriptionLabel.setBackgroundColor(colorSet.background)
        descriptionLabel.gravity = Gravity.CENTER
        descriptionLabel.text = description
        blockView.addView(descriptionLabel)

        val button = Button(context)
        button.id = View.generateViewId()
        button.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val buttonDrawable = GradientDrawable()
        buttonDrawable.cornerRadius = 15f
        buttonDrawable.setColor(colorSet.highlight)

        button.setTextColor(colorSet.textOnHighlight)
        button.background = buttonDrawable
        button.setTypeface(null, Typeface.BOLD)
        button.text = buttonLabel
        // Keeps the label in the case it was given instead of the default uppercase button text.
        button.isAllCaps = false
        button.setOnClickListener {
            onButtonClick()
        }
        blockView.addView(button)

        val constraintSet = ConstraintSet()
        // clone must follow every addView so the set knows all four children; applying it
        // afterwards overrides their layout positions.
        constraintSet.clone(blockView)

        // Icon
        constraintSet.connect(image.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        constraintSet.connect(image.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        constraintSet.connect(image.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        // The icon is centered horizontally and vertically in the space above the button, so its
        // position depends on the button.
        constraintSet.connect(image.id, ConstraintSet.BOTTOM, button.id, ConstraintSet.TOP)

        // Title
        constraintSet.connect(titleLabel.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        constraintSet.connect(titleLabel.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        // The title and description hang below the icon in a chain (20 px gap under the icon), so
        // the text moves with the icon.
        constraintSet.connect(titleLabel.id, ConstraintSet.TOP, image.id, ConstraintSet.BOTTOM, 20)

        // Subtitle
        constraintSet.connect(descriptionLabel.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 40)
        constraintSet.connect(descriptionLabel.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 40)
        constraintSet.connect(descriptionLabel.id, ConstraintSet.TOP, titleLabel.id, ConstraintSet.BOTTOM)

        // Button
        constraintSet.connect(button.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 40)
        constraintSet.connect(button.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 40)
        // The button is anchored 80 px above the bottom edge; it is the only view tied to the
        // bottom.
        constraintSet.connect(button.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 80)

        constraintSet.applyTo(blockView)
        return blockView
    }
}
