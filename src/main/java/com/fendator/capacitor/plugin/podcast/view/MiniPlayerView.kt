package com.fendator.capacitor.plugin.podcast.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.Target
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel
import com.fendator.capacitor.util.view.BlurTransformation
import com.fendator.capacitor.util.view.dpToPixel

/**
 * A player bar built in code: a dimmed blurred background, a top border, a progress bar, and then
 * artwork, text, play/pause and close in one row. Callers supply onClosePressed and
 * onPlayPausePressed. These follow the defaulted parameters, so they must be passed by name.
 */
internal class MiniPlayerView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    val onClosePressed: () -> Unit,
    val onPlayPausePressed: () -> Unit
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val backgroundImage = ImageView(context)
    private val topBorderView = View(context)
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val closeButton = ImageButton(context)
    private val playButton = ImageButton(context)
    private val mediaArtwork = ImageView(context)
    private val textContainer = LinearLayout(context)
    private val titleTextView = TextView(context)
    private val minutesTextView = TextView(context)
    private var artworkLoad: Disposable? = null

    companion object {
        // layout
        const val VIEW_HEIGHT: Float = 65f
        const val BORDER_HEIGHT: Float = 1f
        const val PROGRESS_BAR_HEIGHT: Float = 4f

        // colors
        const val VIEW_BACKGROUND_COLOR: Int = Color.BLACK
        // The alpha is 0x80, a half-transparent black drawn over the background image to keep the
        // white text readable.
        const val OVERLAY_COLOR_HEX: String = "#80000000"
        const val BORDER_COLOR_HEX: String = "#74747B"
        const val PROGRESS_BAR_COLOR: Int = Color.WHITE

        // animations
        const val TEXT_SELECTED_DELAY_MILLIS: Long = 1000L // 1 second
    }

    // The order matters. Every step clones the current constraints, and later steps connect to the
    // ids of views added earlier: the progress bar to the border, and the row views to the
    // progress bar. The text container needs the artwork and the play button, and the play button
    // needs the close button. The background comes first so it is drawn under every other child.
    init {
        // black background color
        setBackgroundColor(VIEW_BACKGROUND_COLOR)
        // use custom background image view for rendering background image and BlurTransformation
        // 1. background image view
        addBackgroundImage()
        // 2. top border view
        addTopBorder()
        // 3. progress bar
        addProgressBar()
        // 4. media artwork image view
        addMediaArtwork()
        // 5. close button
        addCloseButton()
        // 6. play / pause button
        addPlayPauseButton()
        // 7. vertical text container
        addTextContainer()
        // 7.1 title text view
        addTitleTextView()
        // 7.2 minutes text view
        addMinutesTextView()
    }

    /**
     * universal function to update player state
     */
    fun setPlayerState(state: PodcastViewModel.PlayerState) {
      // This runs on every state update, even when the URL is unchanged, so each call enqueues two
      // new image loads.
      setMediaArtworkImage(state.imageUrl)
      // update title if it has changed
      if (state.title != titleTextView.text) {
        titleTextView.text = state.title
        // restart the marquee after a short delay
        titleTextView.isSelected = false
        // The marquee only scrolls while the view is selected, so clearing and re-setting
        // isSelected restarts it from the start for the new title. A delayed set from an earlier
        // title change is not cancelled, so rapid changes can select early.
        titleTextView.postDelayed(
          { titleTextView.isSelected = true },
          TEXT_SELECTED_DELAY_MILLIS
        )
      }
    }

    /**
     * updates play / pause button
     * sets minutes text
     * updates progress bar
     */
    fun setPlaybackState(state: PodcastViewModel.PlaybackState) {
        // The icon and its spoken description come from the same isPlaying flag, so they always
        // agree.
        playButton.apply {
            // image
            setImageResource(
                if (state.isPlaying) {
                    R.drawable.ic_pause
                } else {
                    R.drawable.ic_play
                }
            )
            // content description
            contentDescription =
                resources.getString(
                    if (state.isPlaying) {
                        R.string.PauseButtonTitle
                    } else {
                        R.string.PlayButtonTitle
                    }
                )
        }
        // minutes text
        minutesTextView.text = state.minutesText
        // progress bar
        progressBar.apply {
            // ProgressBar works in Int, so both values are truncated toward zero before use. Keep
            // progress and max in the same unit so the ratio holds, for example 30.9 of 120.0
            // becomes 30 of 120.
            max = state.progressMax.toInt()
            progress = state.progress.toInt()
            // content description
            contentDescription =
                context.getString(R.string.ProgressbarTitle)
                    .replace("{minutes}", state.remainingTime.first)
                    .replace("{seconds}", state.remainingTime.second)
        }
    }

    /**
     * sets media artwork image and blurred background image
     */

    private fun setMediaArtworkImage(imageUrl: String?) {
      // A null URL resets only the artwork to the placeholder. The background keeps whatever
      // blurred image the last loaded URL set. A load still running for an earlier URL is dropped.
      artworkLoad?.dispose()
      if (imageUrl == null) {
        // Returning early skips Coil entirely, so the artwork shows the placeholder immediately.
        mediaArtwork.setImageResource(R.drawable.podcast)
        return
      }

      val baseRequestBuilder = ImageRequest.Builder(context)
        .placeholder(R.drawable.podcast)
        .data(imageUrl)
        .crossfade(true)

      val mainImageRequest = baseRequestBuilder
        .target(object : Target {
          override fun onStart(placeholder: Drawable?) {}
          override fun onSuccess(result: Drawable) {
            mediaArtwork.setImageDrawable(result)
          }

          override fun onError(error: Drawable?) {}
        })
        .build()

      // This reuses the same builder as mainImageRequest, which was already built, so that request
      // keeps no transformation. This request adds the blur, so only the background is blurred.
      val blurredBackgroundRequest = baseRequestBuilder
        .transformations(listOf(BlurTransformation(25, 0.5f)))
        .target(object : Target {
          override fun onStart(placeholder: Drawable?) {}
          override fun onSuccess(result: Drawable) {
            backgroundImage.setImageDrawable(result)
            // load the main artwork once the blurred background is shown
            artworkLoad = Coil.imageLoader(context).enqueue(mainImageRequest)
          }

          override fun onError(error: Drawable?) {}
        })
        .build()

      artworkLoad = Coil.imageLoader(context).enqueue(blurredBackgroundRequest)
    }

    /**
     * adds background image
     */
    private fun addBackgroundImage() {
        backgroundImage.apply {
            // view id
            id = ConstraintLayout.generateViewId()
            // center crop scale type so the image keeps its aspect ratio
            scaleType = ImageView.ScaleType.CENTER_CROP
            // center foreground gravity
            foregroundGravity = Gravity.CENTER
            // apply layout params
            layoutParams =
                ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            // add dark color overlay
            setColorFilter(Color.parseColor(OVERLAY_COLOR_HEX), PorterDuff.Mode.SRC_ATOP)
        }
        // The view must be added before clone so that the ConstraintSet includes it and connect
        // can address its id.
        addView(backgroundImage)
        // constraint to parent
        ConstraintSet().apply {
            clone(this@MiniPlayerView)
            // Constraining all four edges to the parent makes the background fill the whole view
            // behind the other children.
            connect(backgroundImage.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(backgroundImage.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(backgroundImage.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(backgroundImage.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        }.applyTo(this@MiniPlayerView)
    }

    /**
     * adds top border
     */
    private fun addTopBorder() {
        topBorderView.apply {
            // view id
            id = ConstraintLayout.generateViewId()
            // color
            setBackgroundColor(Color.parseColor(BORDER_COLOR_HEX))
            // layout params
            layoutParams =
                ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    context.dpToPixel(BORDER_HEIGHT)
                )
        }
        addView(topBorderView)
        // constraints
        ConstraintSet().apply {
            // Only the top is constrained. Its width comes from MATCH_PARENT and its height is
            // BORDER_HEIGHT dp.
            clone(this@MiniPlayerView)
            // keep at top
            connect(topBorderView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        }.applyTo(this@MiniPlayerView)
    }

    /**
     * adds progress bar View
     */
    private fun addProgressBar() {
        progressBar.apply {
            // view id
            id = ConstraintLayout.generateViewId()
            // color
            setBackgroundColor(Color.TRANSPARENT)
            // A tint is needed because the default horizontal style uses the theme accent. The bar
            // fills white on a transparent track area.
            progressTintList = ColorStateList.valueOf(PROGRESS_BAR_COLOR)
            // layout params
            layoutParams =
                ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    context.dpToPixel(PROGRESS_BAR_HEIGHT)
                )
        }
        addView(progressBar)
        // constraints
        ConstraintSet().apply {
            clone(this@MiniPlayerView)
            // top under border
            connect(
                progressBar.id, ConstraintSet.TOP, topBorderView.id, ConstraintSet.BOTTOM
            )
        }.applyTo(this@MiniPlayerView)
    }

    /**
     * adds media artwork
     */
    private fun addMediaArtwork() {
        mediaArtwork.apply {
            // view id
            id = ConstraintLayout.generateViewId()
            // initial image
            setImageResource(R.drawable.podcast)
            // clip round
            clipToOutline = true
            // outline
            setBackgroundResource(R.drawable.round_outline)
            // center crop scale type so the image keeps its aspect ratio
            scaleType = ImageView.ScaleType.CENTER_CROP
            // center foreground gravity
            foregroundGravity = Gravity.CENTER
            // remove color filter
            clearColorFilter()
            // layout params
            layoutParams =
                ConstraintLayout.LayoutParams(
                    context.dpToPixel(40f), // width
                    context.dpToPixel(40f) // height
                ).apply {
                    marginStart = context.dpToPixel(8f)
                }
        }
        addView(mediaArtwork)
        // constraints
        ConstraintSet().apply {
            clone(this@MiniPlayerView)
            // below progress bar
            connect(mediaArtwork.id, ConstraintSet.TOP, progressBar.id, ConstraintSet.BOTTOM)
            // on bottom on parent
            connect(mediaArtwork.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            // on start of parent
            connect(mediaArtwork.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        }.applyTo(this@MiniPlayerView)
    }

    /**
     * adds close button
     */
    private fun addCloseButton() {
        closeButton.apply {
            // view id
            id = ConstraintLayout.generateViewId()
            // image resource
            setImageResource(R.drawable.ic_baseline_close)
            // content description
            contentDescription = resources.getString(R.string.CloseButtonTitle)
            // on click action
            setOnClickListener { onClosePressed() }
            // transparent background color
            setBackgroundColor(Color.TRANSPARENT)
            // layout params
            layoutParams =
                ConstraintLayout.LayoutParams(
                    context.dpToPixel(44f), // width
                    context.dpToPixel(44f)
                ).apply {
                    marginEnd = context.dpToPixel(6f) // 6dp margin at end
                }
        }
        addView(closeButton)
        // constraints
        ConstraintSet().apply {
            clone(this@MiniPlayerView)
            // top below progress bar
            connect(closeButton.id, ConstraintSet.TOP, progressBar.id, ConstraintSet.BOTTOM)
            // bottom on parent
            connect(closeButton.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            // right end on parent
            connect(closeButton.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        }.applyTo(this@MiniPlayerView)
    }

    /**
     * adds play / pause button
     */
    private fun addPlayPauseButton() {
        playButton.apply {
            // view id
            id = ConstraintLayout.generateViewId()
            // on click action
            setOnClickListener { onPlayPausePressed() }
            // transparent background color
            setBackgroundColor(Color.TRANSPARENT)
            // initial image
            setImageResource(R.drawable.ic_play)
            // layout params
            layoutParams =
                ConstraintLayout.LayoutParams(
                    context.dpToPixel(44f), // width
                    context.dpToPixel(44f) // height
                ).apply {
                    marginEnd = context.dpToPixel(4f) // 4dp margin at end
                }
        }
        addView(playButton)
        // constraints
        ConstraintSet().apply {
            clone(this@MiniPlayerView)
            // below progress bar
            connect(playButton.id, ConstraintSet.TOP, progressBar.id, ConstraintSet.BOTTOM)
            // above bottom
            connect(playButton.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            // before close button
            connect(playButton.id, ConstraintSet.END, closeButton.id, ConstraintSet.START)
        }.applyTo(this@MiniPlayerView)
    }

    /**
     * adds text container
     */
    private fun addTextContainer() {
        textContainer.apply {
            // view id
            id = ConstraintLayout.generateViewId()
            // vertical orientation
            orientation = LinearLayout.VERTICAL
            // vertical gravity
            gravity = Gravity.CENTER_VERTICAL
            // layout params
            layoutParams =
                ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, // width
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT // height
                ).apply {
                    marginStart = context.dpToPixel(12f)
                    marginEnd = context.dpToPixel(4f)
                }
        }
        addView(textContainer)
        // constraints
        ConstraintSet().apply {
            clone(this@MiniPlayerView)
            // on the right end of media artwork
            connect(textContainer.id, ConstraintSet.START, mediaArtwork.id, ConstraintSet.END)
            // before play / pause button
            connect(textContainer.id, ConstraintSet.END, playButton.id, ConstraintSet.START)
            // below progress bar
            connect(textContainer.id, ConstraintSet.TOP, progressBar.id, ConstraintSet.BOTTOM)
            // above bottom
            connect(textContainer.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        }.applyTo(this@MiniPlayerView)
    }

    /**
     * adds title text view
     */
    private fun addTitleTextView() {
        titleTextView.apply {
            // view id
            id = ConstraintLayout.generateViewId()
            // left horizontal gravity
            gravity = Gravity.START
            // textAlignment
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            // single line
            setSingleLine()
            // text color
            setTextColor(Color.WHITE)
            // text size
            setTextSize(14f)
            // maximum width with marquee animation
            ellipsize = TextUtils.TruncateAt.MARQUEE
            // A limit of -1 repeats the marquee without end.
            marqueeRepeatLimit = -1
            isHorizontalFadingEdgeEnabled = true
            // layout params
            layoutParams =
                ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, // width
                    ViewGroup.LayoutParams.WRAP_CONTENT // height
                )
        }
        // The children go into the LinearLayout, not the ConstraintLayout, so their
        // ConstraintLayout.LayoutParams act only as plain width and height there.
        textContainer.addView(titleTextView)
    }

    /**
     * adds minutes text view
     */
    private fun addMinutesTextView() {
        minutesTextView.apply {
            // view id
            id = ConstraintLayout.generateViewId()
            // left horizontal gravity
            gravity = Gravity.START
            // textAlignment
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            // text color
            setTextColor(Color.WHITE)
            // text size
            setTextSize(12f)
            // layout params
            layoutParams =
                ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, // width
                    ViewGroup.LayoutParams.WRAP_CONTENT // height
                )
        }
        textContainer.addView(minutesTextView)
    }
}
