/*
 * A custom Android View that plots a series of Double samples as a gradient-filled line graph,
 * with horizontal gridlines, axis labels and titles, and lets the user drag and pinch-zoom through
 * the samples. Samples arrive one at a time through insert(Double) or as a whole list through
 * insert(ArrayList), while changeView sets the y spacing, gridline count, initial range and
 * gradient bounds for a record mode and unit. plotArea is lateinit and is set only by
 * insert(ArrayList), changeView, refresh or a zoom, so one of the first three must run before the
 * first draw. Each onDraw picks the x spacing for the current DisplayMode, then drawGraph cuts the
 * visible slice out of valueList and derives maxYvalue and minYvalue, which drawBackground then
 * reads to place the y labels. onTouchEvent and the inner ScaleListener share drawValueStartIdx,
 * xAxisSpacing, xItemNumBetweenAxis and the two mode fields, and both call invalidate after they
 * change them.
 */
package com.rentevex.eepv700

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ListView

import org.jetbrains.anko.dip
import org.jetbrains.anko.sp

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

class GraphView : View {
    // graph options
    private val axisLineColor = Color.GRAY
    var axisLineWidth = context.dip(1)
    private val yAxisTextColor = Color.GRAY
    /**
     * Added to leftBorder in getPlotArea, so the plot starts to the right of the y labels;
     * changeView replaces it with the graph text size times 2, 2.5 or 3.
     */
    var yAxisLabelWidth = context.dip(40)
    /**
     * The y range used while there are no samples; outside FULL mode, drawGraph never lets the top
     * of the range fall below yAxisInitMaxValue unless it has to make room for values below
     * yAxisInitMinValue.
     */
    private var yAxisInitMaxValue = 200f
    private var yAxisInitMinValue: Float = 0.0f

    private var xAxisTextColor = Color.GRAY
    private var xAxisTitle = context.getString(R.string.seconds)
    private var yAxisTitle = ""

    // option for label positions
    var yAxisValuePosOption = context.dip(3)
    var xAxisValuePosOption = context.dip(5)

    // method for label options
    var leftBorder = context.dip(45)
    var topBorder = context.dip(15)
    var rightBorder = context.dip(20)
    var bottomBorder = context.dip(20)
    var labelFont: Typeface = Typeface.createFromAsset(context.assets, "Roboto-Light.ttf")!!
    var fontSize = context.sp(12)
    private val paint = Paint()
    /**
     * Negative on purpose: drawGraph subtracts twice this value to push the baseline 4dp below the
     * bottom of the range, and it insets the clip by this value, which widens the clip by 2dp at
     * the top and bottom.
     */
    var zeroMargin = -context.dip(2)

    // graph area
    private val backgroundColor = Color.rgb(235, 234, 234)
    private lateinit var plotArea: Rect

    // data line
    private val dataLineColor = Color.rgb(12, 63, 99) // color for data line
    var dataLineWidth = 3f // size for data line

    // data
    private var gradientMinValue = 0.0 // color changing point,
    /**
     * The pixel rows of these two values are the ends of the fill gradient; insert(Double) also
     * uses them to decide whether to discard the first sample.
     */
    private var gradientMaxValue = 500.0
    private var gradientStartColor = Color.rgb(50,63,99) // base color for data bar
    private var gradientEndColor = Color.rgb(204, 204, 204)
    /**
     * maxYvalue and minYvalue are recomputed on every drawGraph call and then read by
     * drawBackground for the y labels, so drawGraph must run first.
     */
    private var maxYvalue = 200f
    private var minYvalue: Float = 0f
    /**
     * The data minimum rounded down to a multiple of yAxisSpacing; only FULL mode uses it as the
     * bottom of the range and as the label step.
     */
    private var minYvalueFullMode: Float = 0f
    /**
     * valueList holds every accepted sample; drawValueList is a fresh copy of the visible slice,
     * rebuilt on each draw.
     */
    private var valueList = ArrayList<Double>()
    private var drawValueList = ArrayList<Double>()

    // display position & size
    lateinit var showFrame: Rect
    /**
     * Horizontal pixels between two neighbouring samples, recomputed in onDraw from the mode and
     * xItemNumBetweenAxis.
     */
    var xAxisSpacing = 20f
    private var yAxisSpacing = 20f

    private var yAxisLineNum = 10
    private var xAxisLineNum = 5
    private var xHashMarkHeight = 2f

    /**
     * Number of samples between two neighbouring x hash marks; the zoom sets it, and in NAVIGATION
     * and VIEW mode onDraw derives the spacing from it.
     */
    private var xItemNumBetweenAxis = 10

    /**
     * REAL draws the newest samples that fit, FULL squeezes every sample into the plot, NAVIGATION
     * is set while a finger drags or zooms, and VIEW keeps a fixed window after the gesture.
     */
    enum class DisplayMode{
        REAL,
        FULL,
        NAVIGATION,
        VIEW
    }

    var displayMode = DisplayMode.REAL
    /**
     * Index into valueList of the leftmost drawn sample; the x labels count from it as well.
     */
    private var drawValueStartIdx: Int = 0
    /**
     * Saved on touch down so that releasing at the right end of the data can return to REAL;
     * ScaleListener only zooms when neither this nor displayMode is REAL.
     */
    private var prevDisplayMode = DisplayMode.REAL
    /**
     * While true, zero samples are dropped; the first non-zero sample clears it, and reset sets it
     * again from the device version check.
     */
    private var bAllZero = true
    private var graphRecordMode: SettingsView.RecordMode = SettingsView.RecordMode.vacuum
    /**
     * lastMove* hold the previous finger position, totalMove* add up the whole drag for the
     * vertical-drag test, and moveXAmount keeps the pixels left over after whole samples have been
     * scrolled.
     */
    private var lastMoveXPoint: Int = 0
    private var lastMoveYPoint: Int = 0
    private var totalMoveXAmount: Int = 0
    private var totalMoveYAmount: Int = 0
    /**
     * Part of the scale lost when the zoom rounds xAxisSpacing, added to the next scale factor so
     * that slow pinches still add up.
     */
    private var diffScale: Float = 0f
    private var moveXAmount = 0
    private var bZoomMode: Boolean = false
    private lateinit var scaleGestureDetector: ScaleGestureDetector


    internal var sampleData: Samples? = null



    /**
     * This constructor starts the view invisible; show(true) later animates it into showFrame.
     */
    constructor(context: Context, frame: Rect) : super(context){
        showFrame = frame
        setBackgroundColor(backgroundColor)
        scaleGestureDetector = ScaleGestureDetector(context, ScaleListener())
        setVisibility(INVISIBLE)
    }

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes){
        setBackgroundColor(backgroundColor)
        scaleGestureDetector = ScaleGestureDetector(context, ScaleListener())
    }

    /**
     * Writes into the existing layoutParams rather than replacing them, so the view must already
     * have layout params when this runs.
     */
    private fun setFrame(frame: Rect){
        layoutParams.width = frame.width()
        layoutParams.height = frame.height()
        setX(frame.left.toFloat())
        setY(frame.top.toFloat())
        requestLayout()
    }


    fun size(): Int{
        return valueList.size
    }

    /**
     * Takes the caller's list by reference, not a copy, so later insert(Double) or reset calls
     * change that same list; the mode becomes FULL so that every sample fits.
     */
    fun insert(list: ArrayList<Double>){
        displayMode = DisplayMode.FULL
        prevDisplayMode = displayMode
        valueList = list

        bottomBorder = if(LayoutManager.mobileType == LayoutManager.MobileType.TABLET)
            (context.dip(55) * LayoutManager.heightRatioBasedDevice()).toInt()
            else context.dip(30)

        plotArea = getPlotArea(showFrame)

        invalidate()
    }

    /**
     * While bAllZero is set, leading zeros are skipped; once a non-zero value arrives, later zeros
     * are kept.
     */
    fun insert(value: Double){
        // start zero filtering
        if (bAllZero){
            if (value == 0.0) return
            else bAllZero = false
        }
        // clear when start value is too low
        valueList.add(value)
        // Only the very first sample is checked: in vacuum mode it is discarded when below
        // gradientMinValue, in any other mode when above gradientMaxValue. Example: compression
        // with the default unit and non-V3 data has gradientMaxValue 500.0, so a first value of
        // 600 leaves the list empty and the next sample is tested again.
        if (valueList.size == 1) {
            if (graphRecordMode == SettingsView.RecordMode.vacuum && value < gradientMinValue)
                valueList.clear()
            if (graphRecordMode != SettingsView.RecordMode.vacuum && value > gradientMaxValue)
                valueList.clear()
        }

        invalidate()
    }

    /**
     * Does nothing unless the mode changes or bRefresh is set; otherwise it clears the samples
     * through reset and sets every y-axis setting from the record mode and the title, so a title
     * that matches no unit constant falls into the else branches.
     */
    fun changeView(recordMode: SettingsView.RecordMode, yTitle: String? = null, bRefresh: Boolean = false){
        if(bRefresh || recordMode != graphRecordMode){
            graphRecordMode = recordMode
            reset()
            if (LayoutManager.mobileType == LayoutManager.MobileType.TABLET){
                topBorder = (context.dip(30) * LayoutManager.heightRatioBasedDevice()).toInt()
                bottomBorder = (context.dip(40) * LayoutManager.heightRatioBasedDevice()).toInt()
            }

            yAxisTitle = yTitle ?: SettingsView.getUnitStringFromSetting(recordMode)
            // Vacuum uses 6 lines and a range symmetric about zero. Example: yAxisSpacing 10f
            // gives an initial range of 30 to -30, and drawGraph's max minus spacing times lines
            // gives 30 - 60 = -30, so the empty graph spans exactly that range.
            if (recordMode == SettingsView.RecordMode.vacuum){
                yAxisLineNum = 6

                // ---- start y tunits ----
                when (yAxisTitle) {
                    DataProtocol.S_UNIT_INH2O -> {
                        yAxisSpacing = 135.7f
                        yAxisLabelWidth =
                            MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT)
                                .toInt() * 3
                    }
                    DataProtocol.S_UNIT_MMHG -> {
                        yAxisSpacing = 253.4f
                        yAxisLabelWidth =
                            MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT)
                                .toInt() * 3
                    }
                    DataProtocol.S_UNIT_CMH2O -> {
                        yAxisSpacing = 344.4f
                        yAxisLabelWidth =
                            MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT)
                                .toInt() * 3
                    }
                    DataProtocol.S_UNIT_INHG -> {
                        yAxisSpacing = 10f
                        yAxisLabelWidth =
                            MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT)
                                .toInt() * 2
                    }
                    DataProtocol.S_UNIT_MBAR -> {
                        yAxisSpacing = 337.67f
                        yAxisLabelWidth =
                            MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT)
                                .toInt() * 3
                    }
                    DataProtocol.S_UNIT_PSI -> {
                        yAxisSpacing = 4.9f
                        yAxisLabelWidth =
                            MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT)
                                .toInt() * 2
                    }
                    DataProtocol.S_UNIT_KPA -> {
                        yAxisSpacing = 33.77f
                        yAxisLabelWidth =
                            MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT)
                                .toInt() * 3
                    }
                    else -> {
                        yAxisSpacing = 0.33767f
                        yAxisLabelWidth = MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT).toInt() * 3
                    }
                }
                yAxisInitMaxValue = 3 * yAxisSpacing
                yAxisInitMinValue = -1 * yAxisInitMaxValue
                gradientMaxValue = 0.0
                gradientMinValue = -3 * yAxisSpacing.toDouble()// same as initMin value
                // ---- end y tunits ----
            }
            else {
                // Spacing times line count equals the initial maximum in each branch. Example: the
                // default unit with compression gives 20 × 10 = 200, and with any other mode 20 ×
                // 5 = 100; the gradient maximum is twice as large when sampleData is DATA_V3.
                yAxisLineNum = if (recordMode == SettingsView.RecordMode.compression) 10 else 5
                gradientMinValue = 0.0 // color changing point
                yAxisInitMinValue = 0f
                // ---- start y tunits ----
                when (yAxisTitle) {
                    DataProtocol.S_UNIT_KPA -> {
                        yAxisSpacing = 138f // 1380/10, 690/5
                        yAxisInitMaxValue = if (recordMode == SettingsView.RecordMode.compression) 1380f else 690f
                        gradientMaxValue = if (sampleData?.version == Samples.DATA_V3) 6894.8 else 3447.4
                        yAxisLabelWidth = MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT).toInt() * 3
                    }
                    DataProtocol.S_UNIT_BAR -> {
                        yAxisSpacing = 1f // 10/10, 5/5
                        yAxisInitMaxValue = if (recordMode == SettingsView.RecordMode.compression) 10f else 5f
                        gradientMaxValue = if (sampleData?.version == Samples.DATA_V3) 68.95 else 34.47
                        yAxisLabelWidth = MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT).toInt() * 2
                    }
                    DataProtocol.S_UNIT_MBAR -> {
                        yAxisSpacing = 1380f // 13800/10, 6900/5
                        yAxisInitMaxValue = if (recordMode == SettingsView.RecordMode.compression) 13800f else 6900f
                        gradientMaxValue = if (sampleData?.version == Samples.DATA_V3) 68947.6 else 34473.8
                        yAxisLabelWidth = MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT).toInt() * 3
                    }
                    DataProtocol.S_UNIT_CMH2O -> {
                        yAxisSpacing = 1407f //   14070/10,   7035/5
                        yAxisInitMaxValue = if (recordMode == SettingsView.RecordMode.compression) 14070f else 7035f
                        gradientMaxValue = if (sampleData?.version == Samples.DATA_V3) 70307.0 else 35153.5
                        yAxisLabelWidth = MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT).toInt() * 3
                    }
                    DataProtocol.S_UNIT_INH2O -> {
                        yAxisSpacing = 555f // 5550/10,   2775/5
                        yAxisInitMaxValue = if (recordMode == SettingsView.RecordMode.compression) 5550f else 2775f
                        gradientMaxValue = if (sampleData?.version == Samples.DATA_V3) 27707.6 else 13853.8
                        yAxisLabelWidth = MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT).toInt() * 3
                    }
                    DataProtocol.S_UNIT_MMHG -> {
                        yAxisSpacing = 1035f //  10350/10,    5175/5
                        yAxisInitMaxValue = if (recordMode == SettingsView.RecordMode.compression) 10350f else 5175f
                        gradientMaxValue = if (sampleData?.version == Samples.DATA_V3) 51714.9 else 25857.5
                        yAxisLabelWidth = MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT).toInt() * 3
                    }
                    DataProtocol.S_UNIT_INHG -> {
                        yAxisSpacing = 41f //   410/10,     205/5
                        yAxisInitMaxValue = if (recordMode == SettingsView.RecordMode.compression) 410f else 205f
                        gradientMaxValue = if (sampleData?.version == Samples.DATA_V3) 2036.0 else 1018.0
                        yAxisLabelWidth = MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT).toInt() * 3
                    }
                    else -> {
                        yAxisSpacing = 20f // 200/10, 100/5
                        yAxisInitMaxValue = if (recordMode == SettingsView.RecordMode.compression) 200f else 100f
                        gradientMaxValue = if (sampleData?.version == Samples.DATA_V3) 1000.0 else 500.0
                        yAxisLabelWidth = (MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT).toDouble() * if (sampleData?.version == Samples.DATA_V3) 2.5 else 2.0).toInt()
                    }
                }
                // ---- end y tunits ----
            }

            // Borders and label width may have changed above, so the plot rectangle and the hash
            // mark height (one fiftieth of the plot height) are rebuilt.
            plotArea = getPlotArea(showFrame)
            xHashMarkHeight = plotArea.height()/50f

            invalidate()
        }
    }

    /**
     * Copies only the scroll and zoom state of another graph, so both show the same window;
     * samples, prevDisplayMode and the y settings stay as they are.
     */
    fun status_copy(graph: GraphView){
        displayMode = graph.displayMode
        drawValueStartIdx = graph.drawValueStartIdx

        xAxisSpacing = graph.xAxisSpacing
        xItemNumBetweenAxis = graph.xItemNumBetweenAxis

        invalidate()
    }

    /**
     * When set, its visible rows are redrawn after every touch event this view handles.
     */
    internal var shareListView: ListView? = null
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // In REAL mode touches are consumed without any effect, so dragging and zooming start only
        // from FULL, VIEW or NAVIGATION.
        if (displayMode == DisplayMode.REAL)
            return true

        val eventX = event!!.x.toInt()
        val eventY = event.y.toInt()

        var moveXPoint: Int
        var moveYPoint: Int

        // How many sample gaps fit across the plot at the current spacing. Example: a 500 px wide
        // plot with 5 px spacing gives 100.
        val xItemNumOnOneSide = (getPlotArea(showFrame).width() / xAxisSpacing).toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { // first touch
                bZoomMode = false
                lastMoveXPoint = eventX
                lastMoveYPoint = eventY
                totalMoveXAmount = 0
                totalMoveYAmount = 0

                if (displayMode != DisplayMode.NAVIGATION){
                    prevDisplayMode = displayMode
                    displayMode = DisplayMode.NAVIGATION
                    // Touch down switches to NAVIGATION and remembers the previous mode; the
                    // detector does not receive this event, only later moves in zoom mode and the
                    // second finger.
                    moveXAmount = 0
                }
            }
            MotionEvent.ACTION_MOVE -> { // move
                if (bZoomMode){
                    scaleGestureDetector.onTouchEvent(event)
                } else {
                    // When every sample already fits, there is nothing to scroll, so the view
                    // switches to VIEW and returns without invalidating.
                    if (xItemNumOnOneSide >= valueList.size) {
                        displayMode = DisplayMode.VIEW
                        return true
                    } else {
                        moveXPoint = eventX
                        moveYPoint = eventY

                        // Finger travel is turned into whole samples and the remainder is kept.
                        // Example: 5 px spacing and a 12 px drag to the left scroll 2 samples and
                        // keep 2 px; a 7 px drag to the right gives -1 sample and keeps -2 px,
                        // since toInt truncates toward zero.
                        moveXAmount += lastMoveXPoint - moveXPoint
                        totalMoveYAmount += lastMoveYPoint - moveYPoint
                        totalMoveXAmount += lastMoveXPoint - moveXPoint
                        val moveXItemAmont = (moveXAmount / xAxisSpacing).toInt()
                        drawValueStartIdx += moveXItemAmont
                        // Only the lower end is clamped here; drawGraph clamps the upper end when
                        // it cuts the slice.
                        if (drawValueStartIdx < 0) drawValueStartIdx = 0

                        moveXAmount -= (moveXItemAmont * xAxisSpacing).toInt()

                        lastMoveXPoint = moveXPoint
                        lastMoveYPoint = moveYPoint

                        // When the vertical travel of the whole drag is more than 10 px larger
                        // than the horizontal travel, the mode becomes VIEW.
                        if (Math.abs(totalMoveYAmount) > Math.abs(totalMoveXAmount) + 10) {
                            displayMode = DisplayMode.VIEW
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!bZoomMode) { // end touch
                    // Releasing with the window reaching past the last sample returns to REAL, but
                    // only when the mode before the drag was REAL. Example: 120 samples, 100 on
                    // screen and start 20 give 121 > 120.
                    if (drawValueStartIdx + xItemNumOnOneSide + 1 > valueList.size) {
                        if(prevDisplayMode == DisplayMode.REAL)
                            displayMode = prevDisplayMode
                    }
                }

                if (displayMode == DisplayMode.NAVIGATION)
                    displayMode = DisplayMode.VIEW
            }
            MotionEvent.ACTION_POINTER_DOWN -> { // zoom start
                bZoomMode = true
                // A second finger enters zoom mode; moves are then passed to the detector instead
                // of scrolling.
                scaleGestureDetector.onTouchEvent(event)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                bZoomMode = false
            }
        }

        invalidate()
        if (shareListView != null) {
            shareListView!!.invalidateViews()
        }

        return true
    }

    /**
     * Sets xAxisSpacing for the mode before drawing. Example in FULL: a 500 px plot, 5 lines and
     * 23 samples give ceil(23/5) = 5 samples per line and 100/5 = 20 px spacing. REAL always uses
     * 10 per line, 50 samples across, and NAVIGATION and VIEW keep the zoom's xItemNumBetweenAxis.
     */
    override fun onDraw(canvas: Canvas?) {
        when (displayMode){
            DisplayMode.FULL -> {
                xAxisSpacing = plotArea.width().toFloat() / xAxisLineNum
                xItemNumBetweenAxis = if (valueList.size == 0) 1 else ceil((valueList.size.toFloat() / xAxisLineNum)).toInt()
                xAxisSpacing /= xItemNumBetweenAxis
            }
            DisplayMode.REAL -> {
                xItemNumBetweenAxis = 10
                xAxisSpacing = plotArea.width().toFloat() / (xAxisLineNum * xItemNumBetweenAxis)
            }
            DisplayMode.NAVIGATION, DisplayMode.VIEW -> {
                xAxisSpacing = getPlotArea(showFrame).width().toFloat() / xAxisLineNum / xItemNumBetweenAxis
            }
        }
        // drawGraph runs first because drawBackground reads the y range it computes; the grid and
        // labels are then drawn over the graph.
        drawGraph(canvas, plotArea)
        drawBackground(canvas, showFrame)
    }

    /**
     * Measured from the shared paint, so it depends on the text size and typeface that
     * drawBackground set on it.
     */
    private val labelFontHeight: Float
        get() {
            val rect = Rect()
            paint.getTextBounds("1000", 0, 4, rect)
            return rect.height().toFloat()
        }

    /**
     * These read the last drawn slice, fall back to all samples when the slice is empty, and give
     * 0 when both are empty.
     */
    val drawValueMax: Float
        get() = (if (drawValueList.isEmpty()) (valueList.maxOrNull() ?: 0.0) else (drawValueList.maxOrNull() ?: 0.0)).toFloat()

    val drawValueMin: Float
        get() = (if (drawValueList.isEmpty()) (valueList.minOrNull() ?: 0.0) else (drawValueList.minOrNull() ?: 0.0)).toFloat()

    /**
     * Clears the samples and turns the leading-zero filter on or off according to the device
     * version check.
     */
    fun reset() {
        valueList.clear()
        bAllZero = DataProtocol.inDeviceVersions(arrayOf(1, 2))
        invalidate()
    }

    /**
     * Moves and resizes the view to the new frame, then rebuilds the plot rectangle and hash mark
     * height from it.
     */
    fun refresh(frame: Rect) {
        // create new draw area
        showFrame = frame
        setFrame(frame)
        plotArea = getPlotArea(frame)

        xHashMarkHeight = plotArea.height()/50f

        invalidate()
    }

    /**
     * Gives coordinates inside the view, built from the frame's size only. Example: a 400 × 300
     * frame, leftBorder 45, label width 36, rightBorder 20, topBorder 15 and bottomBorder 20 give
     * Rect(81, 15, 380, 280).
     */
    private fun getPlotArea(frame: Rect): Rect {
        return Rect(leftBorder + yAxisLabelWidth,
                topBorder,
                frame.width() - rightBorder,
                frame.height() - bottomBorder)
    }

    /**
     * Over 300 ms the frame grows from its top-left corner to full size, or shrinks back to that
     * corner; when hiding, visibility changes only when the animation ends.
     */
    fun show(bShow: Boolean){
        val rect = Rect(showFrame)
        if (bShow) {
            rect.bottom = showFrame.top
            rect.right = showFrame.left
            setFrame(rect)
            visibility = VISIBLE
        }

        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 300
        animator.addUpdateListener {
            val widthRatio = it.animatedValue as Float
            val heightRatio = it.animatedValue as Float

            if (bShow) {
                rect.bottom = showFrame.top + (showFrame.height() * heightRatio).toInt()
                rect.right = showFrame.left + (showFrame.width() * widthRatio).toInt()
            }
            else {
                rect.bottom = showFrame.top + (showFrame.height() * (1 - heightRatio)).toInt()
                rect.right = showFrame.left + (showFrame.width() * (1 - widthRatio)).toInt()
            }

            setFrame(rect)
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                visibility = if (bShow) VISIBLE else INVISIBLE
            }
        })

        animator.start()
    }

    /**
     * With no samples it only sets the initial y range, so drawBackground still draws labels;
     * nothing is plotted.
     */
    private fun drawGraph(canvas: Canvas?, plotArea: Rect) {
        if (valueList.size == 0) {
            // init max,min
            maxYvalue = yAxisInitMaxValue
            minYvalue = maxYvalue - yAxisSpacing * yAxisLineNum
            return
        }

        // draw value list on view screen
        val xItemNumOnOneSide = (plotArea.width() / xAxisSpacing).toInt()

        when (displayMode){
            DisplayMode.FULL -> {
                drawValueStartIdx = 0
                drawValueList = ArrayList(valueList)
            }
            DisplayMode.REAL -> {
                // REAL shows the newest samples that fit. Example: 150 samples with 100 fitting
                // give start index 50.
                drawValueStartIdx = if (xItemNumOnOneSide < valueList.size) valueList.size - xItemNumOnOneSide else 0
                drawValueList = ArrayList(valueList.subList(drawValueStartIdx, valueList.size))
            }
            DisplayMode.NAVIGATION, DisplayMode.VIEW -> {
                // The +1 includes the sample on the right edge; when the window passes the end,
                // the start is pulled back so that at least the last sample is drawn.
                var viewEndIdx = drawValueStartIdx + xItemNumOnOneSide + 1
                if (viewEndIdx > valueList.size) {
                    viewEndIdx = valueList.size
                    if (drawValueStartIdx >= viewEndIdx)
                        drawValueStartIdx = viewEndIdx - 1
                }

                drawValueList = ArrayList(valueList.subList(drawValueStartIdx, viewEndIdx))
            }
        }
        // column point index -> x pixel
        val columnXPoint = { point: Int -> point * xAxisSpacing + plotArea.left }
        // column value -> y pixel
        val columnYPoint = fun(value: Double): Double{
            return when(maxYvalue){
                minYvalue -> plotArea.height().toDouble() + plotArea.top
                else -> {
                    val ratio = (value - minYvalue) / (maxYvalue - minYvalue)
                    plotArea.height().toDouble() + plotArea.top - ratio * plotArea.height()
                }
            }
        }

        // The slice's extremes are rounded outward to multiples of the spacing. Example: spacing
        // 20, max 73 and min -13 give 80 and -20.
        maxYvalue = (if(drawValueList.isEmpty()) 0.0 else ceil((drawValueList.maxOrNull()!! / yAxisSpacing)) * yAxisSpacing).toFloat()
        minYvalueFullMode = (if(drawValueList.isEmpty()) 0.0 else floor((drawValueList.minOrNull()!! / yAxisSpacing)) * yAxisSpacing).toFloat()

        if (displayMode != DisplayMode.FULL){
            // decide upper margin (maxYvalue)
            if (yAxisInitMaxValue >= maxYvalue) {
                maxYvalue = yAxisInitMaxValue

                // decide lower margin (minYvalue)
                if (yAxisInitMinValue > drawValueList.minOrNull()!!){
                    val diff1 = floor((yAxisInitMaxValue - drawValueList.maxOrNull()!!) / yAxisSpacing.toDouble()) * yAxisSpacing
                    val diff2 = ceil((yAxisInitMinValue - drawValueList.minOrNull()!!) / yAxisSpacing.toDouble()) * yAxisSpacing
                    val scrollLimit = min(diff1, diff2)
                    maxYvalue -= scrollLimit.toFloat()
                }
            }
        }

        // FULL fits the rounded data minimum; every other mode keeps a fixed height of spacing
        // times line count below the top.
        minYvalue = if (displayMode == DisplayMode.FULL) minYvalueFullMode else maxYvalue - yAxisSpacing * yAxisLineNum

        val path = Path()
        val paint = Paint()

        // 0 기준선 + bar 의 margin 을 모두 가지는 라인 : 그리기는 0 기준선보다 -5~-2 선에서 그려져야 한다.
        val baseLine: Float = columnYPoint(minYvalue.toDouble()).toFloat() - zeroMargin * 2

        // Each point is clamped to baseLine, so values below the range are drawn 4dp under its
        // bottom, which lies outside the clip set below.
        if (drawValueList.size > 0){
            path.moveTo(columnXPoint(0), min(baseLine, columnYPoint(drawValueList[0]).toFloat()))
            for (i in 1..drawValueList.size - 1)
                path.lineTo(columnXPoint(i), min(baseLine, columnYPoint(drawValueList[i]).toFloat()))
        } else {
            path.moveTo(columnXPoint(0), columnYPoint(0.0).toFloat())
        }

        // The fill copies the line and closes it down to the baseline, or to the zero row when the
        // range goes below zero, so negative data fills between the curve and zero.
        val gPath = Path(path)
        val gPathEndYValue = if(minYvalue >= 0 ) baseLine else columnYPoint(0.0).toFloat()
        gPath.lineTo(columnXPoint(drawValueList.size - 1), gPathEndYValue)
        gPath.lineTo(columnXPoint(0), gPathEndYValue)
        gPath.close()

        // fill path
        paint.setShader(
            LinearGradient(plotArea.left.toFloat(),
                columnYPoint(gradientMaxValue).toFloat(),
                plotArea.left.toFloat(),
                columnYPoint(gradientMinValue).toFloat(),
                gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP)
        )

        // The gradient just set runs vertically from the row of gradientMaxValue to the row of
        // gradientMinValue; CLAMP extends the end colours beyond those rows.
        paint.style = Paint.Style.FILL

        // The clip is saved and restored so that only the graph paths are clipped; a negative
        // inset widens it by 2dp vertically whenever the range does not start at zero.
        canvas?.save()
        val drawArea = Rect(plotArea)
        drawArea.inset(0, if (minYvalue == 0f) 0 else zeroMargin)
        canvas?.clipRect(drawArea)
        canvas?.drawPath(gPath, paint)


        // draw the data line on the path

        paint.setStrokeWidth(dataLineWidth)
        paint.style = Paint.Style.STROKE
        // The same Paint is reused for the line, so the shader must be cleared or the stroke would
        // take the gradient.
        paint.shader = null
        paint.color = dataLineColor
        canvas?.drawPath(path, paint)


        canvas?.restore()
    }

    /**
     * Gridlines span from leftBorder, under the y labels, and not just the plot; all lines and
     * hash marks go into one path drawn at the end in the axis colour. The shared paint field is
     * changed here, and labelFontHeight reads it.
     */
    private fun drawBackground(canvas: Canvas?, frame: Rect) {
        val path = Path()
        paint.strokeWidth = axisLineWidth.toFloat()
        paint.textSize = fontSize.toFloat()
        paint.typeface = labelFont
        paint.style = Paint.Style.FILL_AND_STROKE

        // 그래프 영역
        val backGroundRect = Rect(leftBorder,
                topBorder,
                frame.width() - rightBorder,
                frame.height() - bottomBorder)

        var yValue = maxYvalue
        paint.color = yAxisTextColor

        // Draws yAxisLineNum + 1 lines from top to bottom, labelled from maxYvalue downward. In
        // FULL the step is the range divided by the line count. Example: 80 to -20 with 10 lines
        // gives a step of 10.
        for (i in 0..yAxisLineNum){
            val yPoint = (backGroundRect.top.toFloat() + i.toFloat() * backGroundRect.height() / yAxisLineNum)
            path.moveTo(leftBorder.toFloat(), yPoint)
            path.lineTo(leftBorder.toFloat() + backGroundRect.width(), yPoint)
            // Y label
            val labelText = if (abs(maxYvalue - minYvalue) > yAxisLineNum) yAxisLabelValue(yValue).toString() else String.format("%.2f", yValue)
            canvas?.drawText(labelText,
                    leftBorder.toFloat(),
                    yPoint - yAxisValuePosOption,
                    paint)

            yValue -= if(displayMode == DisplayMode.FULL) (maxYvalue - minYvalueFullMode)/yAxisLineNum else yAxisSpacing
        }

        //X lines
        paint.textAlign = Paint.Align.CENTER
        val xTextSpacing = plotArea.width().toFloat()/xAxisLineNum
        var xTextValue = drawValueStartIdx.toFloat()
        // One hash mark per gridline, labelled outside REAL mode. The label index advances by the
        // number of samples per gridline and is shown as (index + 10) / 10.0. Example: index 50
        // gives "6.0", and index 0 always gives "1".
        for(i in 0..xAxisLineNum){
            val xPoint: Float = (i.toFloat() * plotArea.width() / xAxisLineNum + plotArea.left.toFloat())
            // hash line
            path.moveTo(xPoint, plotArea.bottom - xHashMarkHeight)
            path.lineTo(xPoint, plotArea.bottom + xHashMarkHeight)
            //label
            if (displayMode != DisplayMode.REAL) {
                val labelText = if (xTextValue.toInt() == 0) "1" else ((xTextValue.toInt() + 10) / 10.0).toString()
                canvas?.drawText(labelText,
                        xPoint,
                        plotArea.bottom + labelFontHeight + xAxisValuePosOption,
                        paint)
                xTextValue += xTextSpacing / xAxisSpacing
            }
        }

        paint.color = yAxisTextColor
        // drawTextCenter leaves textAlign at LEFT, which the y labels of the next draw depend on,
        // since the x labels switch it to CENTER.
        drawTextCenter(canvas, paint, leftBorder / 2, frame.height() / 2, yAxisTitle)

        paint.color = xAxisTextColor
        drawTextCenter(canvas, paint, frame.width() / 2, frame.height(), xAxisTitle)

        // axis line painting
        paint.color = axisLineColor
        canvas?.drawPath(path, paint)
    }

    /**
     * Rounds away from zero. Example: 4.9 gives 5, -4.9 gives -5, and 0 stays 0.
     */
    private fun yAxisLabelValue(value : Float) : Int {
        if (value > 0)
            return ceil(value.toDouble()).toFloat().toInt()
        else
            return  floor(value.toDouble()).toFloat().toInt()
    }

    /**
     * Centres the text horizontally on x and puts the baseline half a text height above y, so a y
     * of frame.height() keeps the x title just inside the bottom edge.
     */
    private fun drawTextCenter(canvas: Canvas?, paint: Paint, x: Int, y: Int, text: String) {
        val textBounds = Rect()
        paint.textAlign = Paint.Align.LEFT
        paint.getTextBounds(text, 0, text.length, textBounds)
        canvas?.drawText(text, (x - textBounds.width() / 2f), (y - textBounds.height() / 2f), paint);
    }

    private inner class ScaleListener: ScaleGestureDetector.SimpleOnScaleGestureListener(){
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (valueList.size < 3)
                return true

            // The focus point is turned into a sample index: its offset from the plot's left edge
            // divided by the spacing, plus the start index, capped at the last sample.
            if(prevDisplayMode != DisplayMode.REAL && (displayMode != DisplayMode.REAL)){
                val focusRelatedLeftPoint = detector.focusX - leftBorder - yAxisLabelWidth
                val focusRelatedDrawIndex = (focusRelatedLeftPoint / xAxisSpacing).toInt()
                val focusRelatedValueListIndex = focusRelatedDrawIndex + drawValueStartIdx
                val focusValueIndex = if (focusRelatedValueListIndex >= valueList.size) valueList.size - 1 else focusRelatedValueListIndex

                displayMode = DisplayMode.NAVIGATION

                plotArea = getPlotArea(showFrame)

                val defaultSpacing = plotArea.width().toFloat()/xAxisLineNum
                val prevXAxisSpacing = xAxisSpacing
                // The scaled spacing is rounded so a whole number of samples fits one gridline
                // gap. Example: default 100 px, spacing 20 and factor 1.1 give 22, then
                // ceil(100/22) = 5 gives 20, and diffScale becomes 0.1 for the next call.
                val scaleFactor = detector.scaleFactor + diffScale

                // scale rate
                xAxisSpacing *= scaleFactor
                // snap spacing so a whole number of items fits between two axis lines
                xAxisSpacing = defaultSpacing/ ceil((defaultSpacing / xAxisSpacing)).toFloat()
                // diff value for next onScale process
                diffScale = (prevXAxisSpacing*scaleFactor - xAxisSpacing) / prevXAxisSpacing

                // scale limit
                val lastDefaultSpacing = plotArea.width().toFloat()/xAxisLineNum
                // Spacing is held between one sample per gridline gap and all samples in one gap.
                // Example: 21 samples and a 100 px gap give at least 5 px; hitting either limit
                // drops the carried diffScale.
                val maxZoomSpacing = lastDefaultSpacing / (valueList.size-1)
                if (xAxisSpacing >= lastDefaultSpacing) {
                    xAxisSpacing = lastDefaultSpacing
                    diffScale = 0f
                } else if (xAxisSpacing <= maxZoomSpacing) {
                    xAxisSpacing = maxZoomSpacing
                    diffScale = 0f
                }

                // scrolling position
                val newItemNumOnOneSide = (getPlotArea(showFrame).width() / xAxisSpacing).toInt()

                // Keeps the sample under the fingers in place. Example: 150 px offset and 10 px
                // spacing give index 15 + 40 = 55; at 20 px the start becomes 55 - 7 = 48, or 0
                // when negative or when every sample fits.
                drawValueStartIdx = focusValueIndex - (focusRelatedLeftPoint / xAxisSpacing).toInt()
                if (drawValueStartIdx < 0 || newItemNumOnOneSide >= valueList.size)
                    drawValueStartIdx = 0

                // Stored so that onDraw in NAVIGATION and VIEW mode rebuilds the same snapped
                // spacing. Example: 100/20 gives 5.
                xItemNumBetweenAxis = ceil((defaultSpacing/xAxisSpacing)).toInt()

                invalidate()
            }

            return true
        }
    }
}
