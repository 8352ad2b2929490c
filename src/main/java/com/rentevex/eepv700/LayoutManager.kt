/*
 * Converts per-element layout ratios into pixel positions, sizes and text sizes for the current
 * screen, using a separate ratio set for phones and for tablets. The constructor detects the
 * screen-size class and the display size, stores them in the companion fields, registers every
 * element's ratios and then converts all of them to pixels. Callers then place views with
 * setViewPos or read values through getSize, getX, getY, getRect, getWidth, getHeight and
 * getTextSize. Every getter reads the shared companion mobileType, so the most recently
 * constructed instance decides which set is returned. Asking for an ID that was never registered
 * throws at the !! lookup.
 */
package com.rentevex.eepv700

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import java.util.Locale

class LayoutManager constructor(context: Context) {
    /**
     * Keys for every laid-out element; each key used by the getters must also be passed to
     * registerObj in registerObjects.
     */
    enum class ObjectID {
        FULL_SCREEN,
        BACKGROUND_TOP, BACKGROUND_TOP_DOWN, BLE_STATUS,
        TITLE_BAR, TITLE_BAR_TITLE, TITLE_BAR_BACK,
        LOGO_IMG, LOGO_IMG_DOWN, DEVICE_IMG, LOGO_WARN_MAIN1, LOGO_WARN_MAIN2, LOGO_WARN_SUB,
        CONNECT_MSG, CONNECT_BTN, RESULT_BTN, GRAPH_BTN, GRAPH_MARK_BTN, MENU_BTN, ESC_BTN,
        TEST_NAME_TXT, TEST_NAME_VACUUM, CYLINDER_TXT, CYLN_NUM_TXT, PRESSURE_TXT, UNIT_TXT, NUMBER_TXT,
        TEST_NAME_TXT_DOWN, CYLINDER_TXT_DOWN, CYLN_NUM_TXT_DOWN, PRESSURE_TXT_DOWN, UNIT_TXT_DOWN, NUMBER_TXT_DOWN,


        RECORD_TIMER_TXT,
        BACKGROUND_BOTTOM, COMPRESSION_BTN, PRESSURE_BTN, VACUUM_BTN, RECORD_BTN,
        MENU_SHOW, MENU_HIDE, GRAPH_SHOW, GRAPH_TEXT, PLOT,
        BLUR_NUMBER_TXT, BLUR_BLE_STATUS, BLUR_GRAPH_BTN, BLUR_GRAPH_MARK_BTN, BLUR_TEST_NAME_TXT, BLUR_CYLINDER_TXT,
        BLUR_CYLN_NUM_TXT, BLUR_PRESSURE_TXT, BLUR_UNIT_TXT, BLUR_PLOT, BLUR_DEVICE_IMG
    }

    /**
     * Element kind, used only by getTextSize to choose the divisor that turns a height into a text
     * size.
     */
    enum class ObjectType {
        IMAGE_TYPE,
        BUTTON_TYPE, IMAGE_BUTTON_TYPE,
        LABEL_TYPE,
        GRAPH_TYPE,
        MODAL_TYPE
    }

    /**
     * Chooses whether the phone or the tablet pixel fields are read.
     */
    enum class MobileType {
        PHONE, TABLET
    }

    /**
     * Holds both ratio sets for one element plus their pixel results; the pixel fields stay 0
     * until calculate runs.
     */
    private class ObjectInfo(
        val phoneRatio: Array<Double>,
        var tabletRatio: Array<Double>? = null
    ) {
        var phoneX = 0
        var phoneY = 0
        var phoneWidth = 0
        var phoneHeight = 0
        var tabletX = 0
        var tabletY = 0
        var tabletWidth = 0
        var tabletHeight = 0

        /**
         * Each pixel value is the ratio times the matching screen axis, truncated by toInt. For
         * example, with a 1080x1920 screen and ratios (0.3, 0.025, 0.4, 0.043), x = 324, y = 48,
         * width = 432 and height = 82 (82.56 truncated).
         */
        fun calculate(screenWidth: Double, screenHeight: Double) {
            phoneX = (phoneRatio[0] * screenWidth).toInt()
            phoneY = (phoneRatio[1] * screenHeight).toInt()
            phoneWidth = (phoneRatio[2] * screenWidth).toInt()
            phoneHeight = (phoneRatio[3] * screenHeight).toInt()
            // Without tablet ratios the phone ratios are stored here, so both pixel sets end up
            // identical and the later !! never sees null.
            tabletRatio = tabletRatio ?: phoneRatio
            tabletX = (tabletRatio!![0] * screenWidth).toInt()
            tabletY = (tabletRatio!![1] * screenHeight).toInt()
            tabletWidth = (tabletRatio!![2] * screenWidth).toInt()
            tabletHeight = (tabletRatio!![3] * screenHeight).toInt()
        }
    }

    /**
     * Filled by registerObjects and converted to pixels during init; the getters read it
     * afterwards.
     */
    private var objectInfoMap = HashMap<ObjectID, ObjectInfo>()
    /**
     * Screen height over width, divided by a nominal aspect of 5/3 for phones or 1.6 for tablets;
     * it is 1.0 when the screen has exactly that aspect, and larger on taller screens.
     */
    val textSizeRatio: Double

    /**
     * The else branch gives IMAGE_TYPE to every ID not listed, which in getTextSize leads to the
     * fixed base value of 100.
     */
    fun getObjType(objectID: ObjectID): ObjectType {
        return when (objectID) {
            ObjectID.FULL_SCREEN ->
                ObjectType.IMAGE_TYPE
            ObjectID.BACKGROUND_TOP ->
                ObjectType.IMAGE_TYPE
            ObjectID.BACKGROUND_TOP_DOWN ->
                ObjectType.IMAGE_TYPE
            ObjectID.TITLE_BAR ->
                ObjectType.IMAGE_TYPE
            ObjectID.TITLE_BAR_TITLE ->
                ObjectType.LABEL_TYPE
            ObjectID.TITLE_BAR_BACK ->
                ObjectType.BUTTON_TYPE
            ObjectID.BLE_STATUS ->
                ObjectType.IMAGE_BUTTON_TYPE
            ObjectID.LOGO_IMG ->
                ObjectType.IMAGE_TYPE
            ObjectID.LOGO_IMG_DOWN ->
                ObjectType.IMAGE_TYPE
            ObjectID.DEVICE_IMG ->
                ObjectType.IMAGE_TYPE
            ObjectID.LOGO_WARN_MAIN1 ->
                ObjectType.LABEL_TYPE
            ObjectID.LOGO_WARN_MAIN2 ->
                ObjectType.LABEL_TYPE
            ObjectID.LOGO_WARN_SUB ->
                ObjectType.LABEL_TYPE
            ObjectID.CONNECT_MSG ->
                ObjectType.LABEL_TYPE
            ObjectID.CONNECT_BTN ->
                ObjectType.BUTTON_TYPE
            ObjectID.RESULT_BTN ->
                ObjectType.BUTTON_TYPE
            ObjectID.GRAPH_BTN ->
                ObjectType.BUTTON_TYPE
            ObjectID.ESC_BTN ->
                ObjectType.BUTTON_TYPE
            ObjectID.GRAPH_MARK_BTN ->
                ObjectType.IMAGE_BUTTON_TYPE
            ObjectID.MENU_BTN ->
                ObjectType.IMAGE_BUTTON_TYPE
            ObjectID.TEST_NAME_TXT -> ObjectType.LABEL_TYPE
            ObjectID.TEST_NAME_VACUUM -> ObjectType.LABEL_TYPE
            ObjectID.CYLINDER_TXT -> ObjectType.LABEL_TYPE
            ObjectID.CYLN_NUM_TXT -> ObjectType.LABEL_TYPE
            ObjectID.PRESSURE_TXT -> ObjectType.LABEL_TYPE
            ObjectID.UNIT_TXT -> ObjectType.LABEL_TYPE
            ObjectID.NUMBER_TXT -> ObjectType.LABEL_TYPE
            ObjectID.TEST_NAME_TXT_DOWN -> ObjectType.LABEL_TYPE
            ObjectID.CYLINDER_TXT_DOWN -> ObjectType.LABEL_TYPE
            ObjectID.CYLN_NUM_TXT_DOWN -> ObjectType.LABEL_TYPE
            ObjectID.PRESSURE_TXT_DOWN -> ObjectType.LABEL_TYPE
            ObjectID.UNIT_TXT_DOWN -> ObjectType.LABEL_TYPE
            ObjectID.NUMBER_TXT_DOWN -> ObjectType.LABEL_TYPE

            ObjectID.RECORD_TIMER_TXT -> ObjectType.LABEL_TYPE
            ObjectID.BACKGROUND_BOTTOM -> ObjectType.IMAGE_TYPE
            ObjectID.COMPRESSION_BTN -> ObjectType.BUTTON_TYPE
            ObjectID.PRESSURE_BTN -> ObjectType.BUTTON_TYPE
            ObjectID.VACUUM_BTN -> ObjectType.BUTTON_TYPE
            ObjectID.RECORD_BTN -> ObjectType.IMAGE_BUTTON_TYPE
            ObjectID.MENU_SHOW -> ObjectType.GRAPH_TYPE
            ObjectID.MENU_HIDE -> ObjectType.GRAPH_TYPE
            ObjectID.GRAPH_SHOW -> ObjectType.GRAPH_TYPE
            ObjectID.GRAPH_TEXT -> ObjectType.LABEL_TYPE
            ObjectID.PLOT -> ObjectType.GRAPH_TYPE
            else -> ObjectType.IMAGE_TYPE
        }
    }

    /**
     * Registering the same ID again replaces the earlier entry.
     */
    private fun registerObj(
        ID: ObjectID,
        phoneRatio: Array<Double>,
        tabletRatio: Array<Double>? = null
    ) {
        objectInfoMap[ID] = ObjectInfo(phoneRatio, tabletRatio)
    }

    // Ratios are (x, y, width, height) relative to the screen size
    private fun registerObjects() {
        // Fullscreen Image
        registerObj(ObjectID.FULL_SCREEN, arrayOf(0.0, 0.0, 1.0, 1.0))

        // Title Bar
        registerObj(ObjectID.TITLE_BAR, arrayOf(0.0, 0.0, 1.0, 0.11))
        // x and width are fractions of the screen width, y and height fractions of the screen
        // height.
        registerObj(ObjectID.TITLE_BAR_TITLE, arrayOf(0.3, 0.025, 0.4, 0.043))
        registerObj(
            ObjectID.TITLE_BAR_BACK, arrayOf(0.01, 0.035, 0.147, 0.025), arrayOf(0.02, 0.035, 0.147, 0.025)
        )

        // Overall Top Part
        registerObj(ObjectID.MENU_BTN, arrayOf(0.02, 0.005, 0.15, 0.09))
        registerObj(ObjectID.ESC_BTN, arrayOf(0.05, 0.03, 0.1, 0.04))
        registerObj(ObjectID.RESULT_BTN, arrayOf(0.7, 0.03, 0.25, 0.04))

        // Background
        registerObj(ObjectID.BACKGROUND_TOP, arrayOf(0.0, 0.09, 1.0, 0.67))

        // Bluetooth
        registerObj(ObjectID.BLE_STATUS,
            arrayOf(0.04, 0.1, 0.08, 0.08), arrayOf(0.04, 0.11, 0.057, 0.057))

        // Logo
        registerObj(ObjectID.DEVICE_IMG, arrayOf(0.1, 0.28, 0.8, 0.25))
        registerObj(ObjectID.LOGO_IMG, arrayOf(0.3, 0.365, 0.4, 0.037), arrayOf(0.35, 0.365, 0.3, 0.037))

        // Warning message
        registerObj(ObjectID.LOGO_WARN_MAIN1, arrayOf(0.0, 0.415, 1.0, 0.03))
        registerObj(ObjectID.LOGO_WARN_MAIN2, arrayOf(0.0, 0.44, 1.0, 0.03))
        registerObj(ObjectID.LOGO_WARN_SUB, arrayOf(0.0, 0.465, 1.0, 0.03))

        // Connect Btn
        registerObj(ObjectID.CONNECT_BTN, arrayOf(0.35, 0.51, 0.3, 0.075))
        registerObj(ObjectID.LOGO_IMG_DOWN, arrayOf(0.3, 0.545, 0.4, 0.037), arrayOf(0.35, 0.545, 0.3, 0.037))

        // Connect Msg
        registerObj(ObjectID.CONNECT_MSG, arrayOf(0.2, 0.59, 0.6, 0.03))

        // Graph Btn
        registerObj(ObjectID.GRAPH_BTN, arrayOf(0.42, 0.12, 0.16, 0.04))
        registerObj(ObjectID.GRAPH_MARK_BTN, arrayOf(0.42, 0.155, 0.16, 0.015))

        // Information Txt
        registerObj(ObjectID.TEST_NAME_TXT, arrayOf(0.15, 0.3, 0.74, 0.03))
        registerObj(ObjectID.TEST_NAME_VACUUM, arrayOf(0.15, 0.36, 0.74, 0.03))
        registerObj(ObjectID.CYLINDER_TXT, arrayOf(0.15, 0.335, 0.7, 0.05))
        registerObj(ObjectID.CYLN_NUM_TXT, arrayOf(0.75, 0.335, 0.2, 0.05))
        registerObj(ObjectID.PRESSURE_TXT, arrayOf(0.15, 0.395, 0.45, 0.03))
        registerObj(ObjectID.UNIT_TXT, arrayOf(0.64, 0.395, 0.2, 0.03))
        registerObj(ObjectID.NUMBER_TXT, arrayOf(0.0, 0.4, 1.0, 0.23))

        // Background Down part
        registerObj(ObjectID.BACKGROUND_TOP_DOWN, arrayOf(0.0, 0.09, 1.0, 0.47))

        // Down Information Txt
        registerObj(ObjectID.TEST_NAME_TXT_DOWN, arrayOf(0.11, 0.18, 0.74, 0.03))
        // The language is read once at construction, so a later locale change does not alter these
        // two heights.
        var lang = Locale.getDefault().language
        // German text gets a height of 0.023 instead of 0.024, which also gives a smaller label
        // text size in getTextSize.
        if (lang == "de") {
            registerObj(ObjectID.CYLINDER_TXT_DOWN, arrayOf(0.34, 0.585, 0.5, 0.023))
            registerObj(ObjectID.CYLN_NUM_TXT_DOWN, arrayOf(0.62, 0.585, 0.1, 0.023))
        } else {
            registerObj(ObjectID.CYLINDER_TXT_DOWN, arrayOf(0.34, 0.585, 0.5, 0.024))
            registerObj(ObjectID.CYLN_NUM_TXT_DOWN, arrayOf(0.62, 0.585, 0.1, 0.024))
        }
        registerObj(ObjectID.PRESSURE_TXT_DOWN, arrayOf(0.34, 0.695, 0.4, 0.022))
        registerObj(ObjectID.UNIT_TXT_DOWN, arrayOf(0.52, 0.695, 0.135, 0.022))
        registerObj(ObjectID.NUMBER_TXT_DOWN, arrayOf(0.25, 0.6, 0.5, 0.11))


        // Record Timer
        registerObj(ObjectID.RECORD_TIMER_TXT, arrayOf(0.39, 0.72, 0.22, 0.04))

        // Background Bottom Part
        registerObj(ObjectID.BACKGROUND_BOTTOM, arrayOf(0.0, 0.76, 1.0, 1.0))

        // Bottom Part Selection Buttons
        registerObj(ObjectID.COMPRESSION_BTN, arrayOf(0.0, 0.76, 0.33, 0.045))
        registerObj(ObjectID.PRESSURE_BTN, arrayOf(0.335, 0.76, 0.331, 0.045))
        registerObj(ObjectID.VACUUM_BTN, arrayOf(0.67, 0.76, 0.333, 0.045))

        // Record Bottom Part
        registerObj(ObjectID.RECORD_BTN, arrayOf(0.39, 0.83, 0.22, 0.14), arrayOf(0.40, 0.835, 0.20, 0.13))

        // Menu Show / Hide
        registerObj(ObjectID.MENU_SHOW, arrayOf(0.0, 0.0, 0.65, 1.0), arrayOf(0.0, 0.0, 0.45, 1.0))
        // The x ratio is minus the MENU_SHOW width on each device, so the left edge sits that far
        // off the left side of the screen, e.g. -702 px on a 1080-wide phone.
        registerObj(ObjectID.MENU_HIDE, arrayOf(-0.65, 0.0, 0.0, 1.0), arrayOf(-0.45, 0.0, 0.0, 1.0))

        registerObj(ObjectID.GRAPH_TEXT, arrayOf(0.6, 0.695, 0.09, 0.026))
        // GRAPH_SHOW and PLOT share the same rectangle.
        registerObj(ObjectID.GRAPH_SHOW, arrayOf(0.0, 0.21, 1.0, 0.35))
        registerObj(ObjectID.PLOT, arrayOf(0.0, 0.21, 1.0, 0.35))
    }

    /**
     * Labels use height / 1.4, buttons use height divided by a per-button value and any other type
     * uses 100; each result is then divided by textSizeRatio. On a 1080x1920 phone, textSizeRatio
     * is about 1.067, so CONNECT_MSG (height 57) gives 57 / 1.4 / 1.067 ≈ 38.2 and CONNECT_BTN
     * (height 144) gives 144 / 4.1 / 1.067 ≈ 32.9.
     */
    fun getTextSize(objectID: ObjectID): Float {
        return (when (getObjType(objectID)) {
            ObjectType.LABEL_TYPE -> getHeight(objectID) / 1.4f
            ObjectType.BUTTON_TYPE -> {
                val base: Float = getHeight(objectID).toFloat()
                val den: Float
                den = when (objectID) {
                    ObjectID.CONNECT_BTN -> 4.1f
                    ObjectID.RESULT_BTN, ObjectID.GRAPH_BTN, ObjectID.ESC_BTN -> 1.7f
                    else -> 2.4f
                }
                base / den
            }
            else -> 100f
        } / textSizeRatio).toFloat()
    }

    /**
     * Replaces any existing layout params with new FrameLayout params, so the view's parent must
     * accept them. It then sets the view's x and y, which a View treats as its left and top plus
     * translation.
     */
    fun setViewPos(view: View, objectID: ObjectID) {
        view.layoutParams = getSize(objectID)
        view.x = getX(objectID).toFloat()
        view.y = getY(objectID).toFloat()
    }

    /**
     * Returns new params on each call. For BLE_STATUS and GRAPH_MARK_BTN the height is also
     * divided by textSizeRatio, e.g. a phone height of 153 at a ratio of about 1.067 becomes 143,
     * so for these two IDs getSize().height differs from getHeight.
     */
    fun getSize(objectID: ObjectID): FrameLayout.LayoutParams {
        val info = objectInfoMap[objectID]!!
        var size: FrameLayout.LayoutParams
        if (mobileType == MobileType.PHONE) {
            size = FrameLayout.LayoutParams(info.phoneWidth, info.phoneHeight)
        } else {
            size = FrameLayout.LayoutParams(info.tabletWidth, info.tabletHeight)
        }
        when (objectID) {
            ObjectID.BLE_STATUS -> {
                size.height = (size.height / textSizeRatio).toInt()
            }
            ObjectID.GRAPH_MARK_BTN -> {
                size.height = (size.height / textSizeRatio).toInt()
            }
            else -> {

            }
        }
        return size
    }

    /**
     * Returns the stored pixel x for the device type held in the companion object.
     */
    fun getX(objectID: ObjectID): Int {
        val info = objectInfoMap[objectID]!!
        return if (mobileType == MobileType.PHONE) {
            info.phoneX
        } else {
            info.tabletX
        }
    }

    fun getY(objectID: ObjectID): Int {
        val info = objectInfoMap[objectID]!!
        return if (mobileType == MobileType.PHONE) {
            info.phoneY
        } else {
            info.tabletY
        }
    }

    /**
     * The right and bottom edges come from getSize, so they include the height adjustment applied
     * there to BLE_STATUS and GRAPH_MARK_BTN.
     */
    fun getRect(objectID: ObjectID): Rect {
        val rc = Rect()
        rc.left = getX(objectID)
        rc.top = getY(objectID)
        rc.right = rc.left + getSize(objectID).width
        rc.bottom = rc.top + getSize(objectID).height
        return rc
    }

    /**
     * Returns the unadjusted pixel height, and getTextSize builds its result on it.
     */
    fun getHeight(objectID: ObjectID): Int {
        val info = objectInfoMap[objectID]!!
        return if (mobileType == MobileType.PHONE) {
            info.phoneHeight
        } else {
            info.tabletHeight
        }
    }

    /**
     * Returns the unadjusted pixel width for the current device type.
     */
    fun getWidth(objectID: ObjectID): Int {
        val info = objectInfoMap[objectID]!!
        return if (mobileType == MobileType.PHONE) {
            info.phoneWidth
        } else {
            info.tabletWidth
        }
    }

    /**
     * The order matters here: mobileType and the screen size must be set before textSizeRatio is
     * computed, and the ratios must be registered before they are converted to pixels.
     */
    init {
        objectInfoMap = HashMap()
        // Masks out the screen-size class; LARGE and anything above it, such as XLARGE, counts as
        // a tablet.
        val size = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            mobileType = MobileType.TABLET
        } else {
            mobileType = MobileType.PHONE
        }
        // Display.getSize fills the point with the display width and height in pixels; these
        // overwrite the companion fields shared by every instance.
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val pt = Point()
        display.getSize(pt)
        screenHeight = pt.y
        screenWidth = pt.x
        // Worked example: a 1080x1920 phone gives 1920 / 1080 / (5/3) ≈ 1.067, while a 1600x2560
        // tablet gives 2560 / 1600 / 1.6 = 1.0.
        val dpAspect = if (mobileType == MobileType.PHONE) 5.0 / 3.0 else 1.6
        textSizeRatio = screenHeight.toDouble() / screenWidth / dpAspect
        registerObjects()
        // Each registered element gets pixel values for both device types, computed from the same
        // screen size.
        for ((key, value) in objectInfoMap.entries) {
            value.calculate(screenWidth.toDouble(), screenHeight.toDouble())
        }
    }

    /**
     * Static state written by each constructor call and read by every instance, so it reflects the
     * most recent construction.
     */
    companion object {
        var screenHeight: Int = 0
        var screenWidth: Int = 0
        var mobileType: MobileType = MobileType.PHONE

        /**
         * Screen width over a fixed base width of 480 for phones or 1600 for tablets, e.g. 1080 /
         * 480 = 2.25 on a 1080-wide phone; it stays 0 until an instance has been constructed.
         */
        fun widthRatioBasedDevice(): Double {
            return screenWidth.toDouble() / (if (mobileType == MobileType.TABLET) 1600.0 else 480.0)
        }

        /**
         * Screen height over a fixed base height of 800 for phones or 2560 for tablets, e.g. 1920
         * / 800 = 2.4 on a 1920-tall phone.
         */
        fun heightRatioBasedDevice(): Double {
            return screenHeight.toDouble() / (if (mobileType == MobileType.TABLET) 2560.0 else 800.0)
        }
    }
}
