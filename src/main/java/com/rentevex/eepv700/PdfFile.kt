/*
 * Renders the shared sample data as a paginated Letter-size PDF by inflating layout resources,
 * setting their text and graphs, forcing each to a fixed size and drawing it onto the current
 * PdfDocument page. printTitle opens each page and printBottom closes it with a page footer, so
 * every block drawn in between lands on the page held in the shared page field. Each block method
 * takes the current Y position and most return the next one, and createPdfDocument chains them and
 * starts a new page when isPrintable reports the next block will not fit. createPdfFile runs the
 * whole layout twice: the first pass only counts pages so the second pass can print "page of
 * total" footers, and only the second document is written to the file.
 */
package com.rentevex.eepv700

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.support.v4.os.ConfigurationCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Holds mutable paging state, so an instance is meant to produce one file through createPdfFile;
 * the private print methods depend on page having been started by printTitle.
 */
class PdfFile(val shareView: ShareView) {
    // status
    private lateinit var page: PdfDocument.Page
    /**
     * Incremented once per page by printTitle, so after a full pass it equals the number of pages;
     * reset to 0 between the two passes.
     */
    private var pageNumber: Int = 0
    /**
     * Stays 0 during the counting pass, so footers drawn then show a total of 0; those pages are
     * thrown away and the second pass sees the real count.
     */
    private var totalPageNumber: Int = 0
    /**
     * Falls back to the generated title when the sample title is null or empty, then appends
     * ".pdf"; computed once when the object is built.
     */
    val FILE_NAME: String = (if(shareView.sampleData.title.isNullOrEmpty())
                shareView.sampleData.makeTitle()
            else
                shareView.sampleData.title
            ) + ".pdf"

    // fix value
    private val BOUNDARY: Float = 20f
    /**
     * 612 x 792 is US Letter in PDF points, at 72 points per inch.
     */
    private val PDF_WIDTH: Float = 612f
    /**
     * Also the reference for the footer position and the fit check in isPrintable.
     */
    private val PDF_HEIGHT: Float = 792f
    /**
     * 612 - 2 * 20 = 572 points, the width every block is measured and laid out at.
     */
    private val PRINT_WIDTH: Float = PDF_WIDTH - BOUNDARY * 2  // 72dpi

    // instance
    private val inflater: LayoutInflater = shareView.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * The same PageInfo is reused for every startPage call, so all pages share one size.
     */
    private val pageInfo: PdfDocument.PageInfo = PdfDocument.PageInfo.Builder(PDF_WIDTH.toInt(), PDF_HEIGHT.toInt(), 1).create()  // 612 x 792
    /**
     * A var because createPdfFile closes the counting-pass document and swaps in a fresh one.
     */
    private var document: PdfDocument = PdfDocument()


    /**
     * Height in points reserved for each block; used both to size the inflated views and to
     * predict in isPrintable whether a block still fits on the page.
     */
    enum class PrintType(val height: Float) {
        // Footer strip height, reserved at the bottom of every page.
        BOTTOM(20f),
        GRAPH_MULTI(130f),
        GRAPH_ONE(180f),
        MINMAX_MULTI(50f),
        MINMAX_ONE(90f),
        TITLE(39f),
        TEST_INFO(267f),
        RESULT_TITLE(39f),

        // Default
        NOTE_DEFAULT(67f),
    }

    /**
     * Builds an EXACTLY MeasureSpec from a point length, so views are forced to the given size
     * instead of wrapping their content.
     */
    private fun measure(len_px: Float): Int {
        return View.MeasureSpec.makeMeasureSpec(len_px.toInt(), View.MeasureSpec.EXACTLY)
    }


    /**
     * Always starts a new page and counts it; with bPrint false the header is not drawn, but the
     * same 39 + 20 = 59 points are still returned as the next Y, so continuation pages begin at
     * the same offset.
     */
    private fun printTitle(bPrint: Boolean = true): Float {

        // height
        val height = PrintType.TITLE.height

        // Must run before any block draws, because every later print method writes to this page
        // until printBottom finishes it.
        page = document.startPage(pageInfo)
        pageNumber++

        if(bPrint) {
            // inflate
            val view: View = inflater.inflate(R.layout.pdf_title, null, false)
            // Measure before layout so the inflated view, which has no parent, gets a concrete
            // size; without both steps draw would render nothing.
            view.measure(measure(PRINT_WIDTH), measure(height))
            view.layout(measure(0f), measure(0f), measure(PRINT_WIDTH), measure(height))

            // print
            page.canvas.save()
            // Moves the origin to the 20-point margin; save and restore keep this translation from
            // leaking into the next block.
            page.canvas.translate(BOUNDARY, BOUNDARY)


            // Picks the report heading by the data format version: DATA_V3 data gets the EEDF700
            // heading, any other version gets the EEPV700 heading.
            view.findViewById<TextView>(R.id.pdf_title).text = shareView.getString(
                    if(shareView.sampleData.version == Samples.DATA_V3)
                        R.string.TEST_RESULTS_FROM_EEDF700
                    else
                        R.string.TEST_RESULTS_FROM_EEPV700)

            // A null shop name becomes an empty string so the field is blank.
            view.findViewById<TextView>(R.id.shopName).text = if(SettingsView.getShopName().isNullOrEmpty()) "" else SettingsView.getShopName()

            view.draw(page.canvas)

            page.canvas.restore()
        }

        // Y for the next block: title height plus the bottom margin.
        return height + BOUNDARY
    }


    /**
     * Draws the test information block; its height grows with the notes text, and the returned Y
     * accounts for that growth.
     */
    private fun printTestInfo(prevPosY: Float): Float {
        val height = PrintType.TEST_INFO.height

        // inflate
        val view: View = inflater.inflate(R.layout.pdf_test_info, null, false)

        // set data
        val sampleData = shareView.sampleData

        // Notes must be set before measuring, since the note height below depends on the text.
        view.findViewById<EditText>(R.id.noteData).setText(sampleData.notes)


        /**
         * NOTE
         */
        view.findViewById<EditText>(R.id.noteData).measure(0, 0)
        // measure(0, 0) passes UNSPECIFIED specs, so measuredHeight is the natural height of the
        // note text; the larger of that and the 67-point default is kept.
        val noteHeight = if (view.findViewById<EditText>(R.id.noteData).measuredHeight > PrintType.NOTE_DEFAULT.height)
            view.findViewById<EditText>(R.id.noteData).measuredHeight
        else
            PrintType.NOTE_DEFAULT.height.toInt()

        // Set on the layout params before the outer view is measured so the note box is laid out
        // at the chosen height.
        view.findViewById<EditText>(R.id.noteData).layoutParams.height = noteHeight

        // background
        view.findViewById<EditText>(R.id.noteData).setBackgroundResource(R.drawable.pdf_note_box)



        // The block itself is still forced to the fixed 267-point TEST_INFO height.
        view.measure(measure(PRINT_WIDTH), measure(height))
        view.layout(measure(0f), measure(0f), measure(PRINT_WIDTH), measure(height))


        // print
        page.canvas.save()
        // Places the block at the Y returned by the previous block.
        page.canvas.translate(BOUNDARY, prevPosY)

        // title
        view.findViewById<TextView>(R.id.testTitle).text = if(sampleData.title.isNullOrEmpty())
            // Same title fallback as FILE_NAME.
            sampleData.makeTitle()
        else
            sampleData.title

        // The date string comes from getStartDate(true).
        view.findViewById<TextView>(R.id.testDate).text = sampleData.getStartDate(true)


        // plate
        val valueView: Array<TextView> = arrayOf(
                view.findViewById<TextView>(R.id.technician),
                view.findViewById<TextView>(R.id.workOrder),
                view.findViewById<TextView>(R.id.custom),
                view.findViewById<TextView>(R.id.lilcense),
                view.findViewById<TextView>(R.id.make),
                view.findViewById<TextView>(R.id.model)
        )

        // valueView, headerView, data and defaultText are parallel arrays; index i refers to the
        // same field in all four, so their order must stay in sync.
        val headerView: Array<TextView> = arrayOf(
                view.findViewById<TextView>(R.id.technicianLabel),
                view.findViewById<TextView>(R.id.workOrderLabel),
                view.findViewById<TextView>(R.id.customLabel),
                view.findViewById<TextView>(R.id.licenseLabel),
                view.findViewById<TextView>(R.id.makeLabel),
                view.findViewById<TextView>(R.id.modelLabel)
                )

        // Entries are read in the same order as the views above.
        val data: Array<String> = arrayOf<String>(
                sampleData.technician,
                sampleData.workOrder,
                sampleData.customer,
                sampleData.license,
                sampleData.make,
                sampleData.model
        )

        // String resources shown in place of a value when that field is empty.
        val defaultText: Array<Int> = arrayOf<Int>(
                R.string.Technician,
                R.string.Work_Order,
                R.string.Customer,
                R.string.License_Plate,
                R.string.Make,
                R.string.Model
        )


        // printing
        for (i in 0..5) {
            // For an empty field the label is hidden, the value view shows the default field name
            // instead, and that text is placed at y = 7 rather than 14; a filled field shows its
            // label with the value at y = 14.
            headerView[i].visibility = if(data[i].isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            valueView[i].setText( if(data[i].isNullOrEmpty()) shareView.getString(defaultText[i]) else data[i] )
            valueView[i].y = if(data[i].isNullOrEmpty()) 7f else 14f
        }

        /**
         * print
         */
        view.draw(page.canvas)

        page.canvas.restore()

        // Only the growth beyond the default note height is added. Example: prevPosY 59 with the
        // default note gives 59 + 267 + 20 = 346; a note measured at 100 gives 59 + 267 + 100 - 67
        // + 20 = 379.
        return prevPosY + height + noteHeight - PrintType.NOTE_DEFAULT.height + BOUNDARY   // differ from note height.
    }


    /**
     * Draws the results heading; shown after the test info and again at the top of every
     * continuation page.
     */
    private fun printResultTitle(prevPosY: Float): Float {
        val height = PrintType.RESULT_TITLE.height

        // inflate
        val view: View = inflater.inflate(R.layout.pdf_result_title, null, false)


        view.measure(measure(PRINT_WIDTH), measure(height))
        view.layout(measure(0f), measure(0f), measure(PRINT_WIDTH), measure(height))


        // print
        page.canvas.save()
        page.canvas.translate(BOUNDARY, prevPosY)

        // title
        view.findViewById<TextView>(R.id.customLabel).text = if(shareView.sampleData.customer.isEmpty())
            // Shows the generic Customer label when the customer field is empty.
            shareView.getString(R.string.Customer)
        else
            shareView.sampleData.customer

        view.draw(page.canvas)

        page.canvas.restore()

        // No margin is added here, so the first result row follows immediately.
        return height + prevPosY
    }

    /**
     * Draws the min/max row for cylinder 0 only, used when the record mode is not compression.
     */
    private fun printMinMax_One(prevPosY: Float): Float {
        val height = PrintType.MINMAX_ONE.height

        // inflate
        val view: View = inflater.inflate(R.layout.pdf_min_max_one, null, false)

        // set data
        view.measure(measure(PRINT_WIDTH), measure(height))
        view.layout(measure(0f), measure(0f), measure(PRINT_WIDTH), measure(height))


        // print
        page.canvas.save()
        page.canvas.translate(BOUNDARY, prevPosY)

        val sampleData = shareView.sampleData

        // Data for the single reported cylinder.
        val cylinderSampleData = sampleData.get(0)



        // Vacuum mode is labelled with the record mode name; any other mode is labelled with the
        // record option name followed by the Pressure string.
        if(sampleData.recordMode == SettingsView.RecordMode.vacuum.ordinal) {
            view.findViewById<TextView>(R.id.pdfCylinderName).text = SettingsView.getRecordModeString(sampleData.recordMode)
            view.findViewById<TextView>(R.id.pdfUnitName).text = sampleData.unitString
        }
        else {
            view.findViewById<TextView>(R.id.pdfCylinderName).text = SettingsView.getRecordOptionString(sampleData.recordOption) +
                    " " + shareView.getString(R.string.Pressure)
            view.findViewById<TextView>(R.id.pdfUnitName).text = sampleData.unitString

        }

        // An invalid cylinder hides the min/max values and shows the invalid marker instead.
        if(cylinderSampleData.bValid == false) {
            view.findViewById<LinearLayout>(R.id.pdfMinMaxValue).visibility = View.INVISIBLE
            view.findViewById<TextView>(R.id.pdfInvalid).visibility = View.VISIBLE
        }

        // valid
        else {
            view.findViewById<LinearLayout>(R.id.pdfMinMaxValue).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.pdfInvalid).visibility = View.INVISIBLE

            // An all-zero recording prints 0.0 for both max and min without consulting the graph
            // or the stored extremes.
            if(cylinderSampleData.bAllZero == true) {
                view.findViewById<TextView>(R.id.pdfMaxValue).text = sampleData.value2Text(0.0)
                view.findViewById<TextView>(R.id.pdfMinValue).text = sampleData.value2Text(0.0)
            }

            // not all zero
            else {
                // When the cylinder's graph is expanded, max and min come from the on-screen
                // plot's drawValueMax/drawValueMin; otherwise they are the stored
                // maxValue/minValue.
                view.findViewById<TextView>(R.id.pdfMaxValue).text = sampleData.value2Text(
                        if(shareView.shareAdapter.expandedCylinder[0])
                        {
                            val graphView = shareView.shareAdapter.plotList[0]

                            graphView.drawValueMax.toDouble()
                        }
                        else
                            cylinderSampleData.maxValue
                        )
                view.findViewById<TextView>(R.id.pdfMinValue).text = sampleData.value2Text(
                        if(shareView.shareAdapter.expandedCylinder[0])
                        {
                            val graphView = shareView.shareAdapter.plotList[0]

                            graphView.drawValueMin.toDouble()
                        }
                        else
                            cylinderSampleData.minValue
                )
            }

        }


        // background
        view.setBackgroundColor(Color.WHITE)


        // printing
        view.draw(page.canvas)


        page.canvas.restore()

        // The graph, if any, is drawn at this returned Y.
        return height + prevPosY
    }

    /**
     * Draws one row holding up to two cylinders side by side; the left index is required and a
     * null right index hides the right half. backgroundColor lets the caller alternate row
     * shading.
     */
    private fun printMinMax_Multi(prevPosY: Float, backgroundColor: Int, leftIdx: Int, rightIdx: Int?): Float {
        val height = PrintType.MINMAX_MULTI.height

        // inflate
        val view: View = inflater.inflate(R.layout.pdf_min_max_multi, null, false)

        // set data
        view.measure(measure(PRINT_WIDTH), measure(height))
        view.layout(measure(0f), measure(0f), measure(PRINT_WIDTH), measure(height))


        // print
        page.canvas.save()
        page.canvas.translate(BOUNDARY, prevPosY)


        val sampleData = shareView.sampleData

        val leftSampleData = sampleData.get(leftIdx)

        // Indexes are 0-based, names are 1-based: index 0 is labelled "Cylinder 1".
        view.findViewById<TextView>(R.id.pdfLeftCylinderName).text = shareView.getString(R.string.Cylinder) + " " + (leftIdx + 1)

        // Unlike the single-cylinder row, both halves are labelled with the record mode name plus
        // the unit.
        view.findViewById<TextView>(R.id.pdfLeftUnitName).text = SettingsView.getRecordModeString(sampleData.recordMode)  + " " + sampleData.unitString

        // left
        if(leftSampleData.bValid == false) {
            view.findViewById<LinearLayout>(R.id.pdfLeftMinMaxValue).visibility = View.INVISIBLE
            view.findViewById<TextView>(R.id.pdfLeftInvalid).visibility = View.VISIBLE
        }
        // valid
        else {
            view.findViewById<LinearLayout>(R.id.pdfLeftMinMaxValue).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.pdfLeftInvalid).visibility = View.INVISIBLE

            if(leftSampleData.bAllZero == true) {
                view.findViewById<TextView>(R.id.pdfLeftMaxValue).text = sampleData.value2Text(0.0)
                view.findViewById<TextView>(R.id.pdfLeftMinValue).text = sampleData.value2Text(0.0)
            }
            // not all zero
            else {
                view.findViewById<TextView>(R.id.pdfLeftMaxValue).text = sampleData.value2Text(
                        if(shareView.shareAdapter.expandedCylinder[leftIdx])
                        {
                            val graphView = shareView.shareAdapter.plotList[leftIdx]

                            graphView.drawValueMax.toDouble()
                        }
                        else
                            leftSampleData.maxValue
                )
                view.findViewById<TextView>(R.id.pdfLeftMinValue).text = sampleData.value2Text(
                        if(shareView.shareAdapter.expandedCylinder[leftIdx])
                        {
                            val graphView = shareView.shareAdapter.plotList[leftIdx]

                            graphView.drawValueMin.toDouble()
                        }
                        else
                            leftSampleData.minValue
                )
            }

        }

        // right
        if(rightIdx == null) {
            // No partner cylinder for this row, so the right half is hidden and its fields are
            // left unset.
            view.findViewById<LinearLayout>(R.id.rightSideCylinder).visibility = View.INVISIBLE
        }
        else {
            // The right half follows the same invalid, all-zero and expanded-graph rules as the
            // left.
            val rightSampleData = sampleData.get(rightIdx)

            view.findViewById<TextView>(R.id.pdfRightCylinderName).text = shareView.getString(R.string.Cylinder) + " " + (rightIdx + 1)

            view.findViewById<TextView>(R.id.pdfRightUnitName).text = SettingsView.getRecordModeString(sampleData.recordMode) + " " + sampleData.unitString

            if(rightSampleData.bValid == false) {
                view.findViewById<LinearLayout>(R.id.pdfRightMinMaxValue).visibility = View.INVISIBLE
                view.findViewById<TextView>(R.id.pdfRightInvalid).visibility = View.VISIBLE
            }
            // valid
            else {
                view.findViewById<LinearLayout>(R.id.pdfRightMinMaxValue).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.pdfRightInvalid).visibility = View.INVISIBLE

                if(rightSampleData.bAllZero == true) {
                    view.findViewById<TextView>(R.id.pdfRightMaxValue).text = sampleData.value2Text(0.0)
                    view.findViewById<TextView>(R.id.pdfRightMinValue).text = sampleData.value2Text(0.0)
                }
                // not all zero
                else {
                    view.findViewById<TextView>(R.id.pdfRightMaxValue).text = sampleData.value2Text(
                            if(shareView.shareAdapter.expandedCylinder[rightIdx])
                            {
                                val graphView = shareView.shareAdapter.plotList[rightIdx]

                                graphView.drawValueMax.toDouble()
                            }
                            else
                                rightSampleData.maxValue
                    )
                    view.findViewById<TextView>(R.id.pdfRightMinValue).text = sampleData.value2Text(
                            if(shareView.shareAdapter.expandedCylinder[rightIdx])
                            {
                                val graphView = shareView.shareAdapter.plotList[rightIdx]

                                graphView.drawValueMin.toDouble()
                            }
                            else
                                rightSampleData.minValue
                    )
                }

            }

        }

        // background
        view.setBackgroundColor(backgroundColor)


        // printing
        view.draw(page.canvas)


        page.canvas.restore()

        return height + prevPosY
    }


    /**
     * Draws the full-width graph for cylinder 0 below its min/max row; returns nothing because it
     * is the last block drawn in single mode.
     */
    private fun printGraph_One(prevPosY: Float) {
        val height = PrintType.GRAPH_ONE.height

        // inflate
        val view: View = inflater.inflate(R.layout.pdf_graph_one, null, false)

        // set data
        view.measure(measure(PRINT_WIDTH), measure(height))
        view.layout(measure(0f), measure(0f), measure(PRINT_WIDTH), measure(height))


        // print
        page.canvas.save()
        page.canvas.translate(BOUNDARY, prevPosY)

        // The PDF graph is a fresh GraphView, configured below to match the on-screen plot for
        // cylinder 0.
        view.findViewById<GraphView>(R.id.pdfGraph).sampleData = shareView.sampleData

        // frame
        view.findViewById<GraphView>(R.id.pdfGraph)
                .showFrame = Rect(BOUNDARY.toInt(), 0, PRINT_WIDTH.toInt() - BOUNDARY.toInt(), height.toInt())

        // change view
        view.findViewById<GraphView>(R.id.pdfGraph).changeView(
                SettingsView.RecordMode.values()[shareView.sampleData.recordMode],
                shareView.sampleData.unitString,
                true
        )

        // background color
        view.findViewById<GraphView>(R.id.pdfGraph).setBackgroundColor(Color.WHITE)

        // width
        view.findViewById<GraphView>(R.id.pdfGraph).yAxisLabelWidth = view.findViewById<GraphView>(R.id.pdfGraph).yAxisLabelWidth / 2
        // Label width is halved, then on tablets divided by 1.8 again; for example 90 becomes 45
        // and then 25.
        if(LayoutManager.mobileType == LayoutManager.MobileType.TABLET)
            view.findViewById<GraphView>(R.id.pdfGraph).yAxisLabelWidth =
                (view.findViewById<GraphView>(R.id.pdfGraph).yAxisLabelWidth / 1.8).toInt()

        // insert & copy status
        view.findViewById<GraphView>(R.id.pdfGraph).insert(shareView.sampleData.get(0).sampleList)
        // Data is inserted first and then the display state of the on-screen plot is copied, so
        // the PDF graph uses the same view state as the screen.
        view.findViewById<GraphView>(R.id.pdfGraph).status_copy(shareView.shareAdapter.plotList[0])

        // The spacing, label options, borders, line widths and margin below are PDF-specific
        // overrides, applied after the copied state.
        view.findViewById<GraphView>(R.id.pdfGraph).xAxisSpacing = 12f

        // label
        view.findViewById<GraphView>(R.id.pdfGraph).yAxisValuePosOption = 3
        view.findViewById<GraphView>(R.id.pdfGraph).xAxisValuePosOption = 5
        view.findViewById<GraphView>(R.id.pdfGraph).fontSize = 10

        // border
        view.findViewById<GraphView>(R.id.pdfGraph).leftBorder = 45
        // Borders are inside the frame set above, Rect(20, 0, 552, 180) for the full block.
        view.findViewById<GraphView>(R.id.pdfGraph).bottomBorder = 30
        view.findViewById<GraphView>(R.id.pdfGraph).rightBorder = 10
        view.findViewById<GraphView>(R.id.pdfGraph).topBorder = 20

        // width
        view.findViewById<GraphView>(R.id.pdfGraph).axisLineWidth = 1
        view.findViewById<GraphView>(R.id.pdfGraph).dataLineWidth = 1f

        // margin
        view.findViewById<GraphView>(R.id.pdfGraph).zeroMargin = -2

        // font
        view.findViewById<GraphView>(R.id.pdfGraph).labelFont = Typeface.createFromAsset(shareView.assets, "Roboto-Light.ttf")

        // Redraws the graph into its frame after all settings are applied; without it the draw
        // below would render stale content.
        view.findViewById<GraphView>(R.id.pdfGraph).refresh(view.findViewById<GraphView>(R.id.pdfGraph).showFrame)



        // background color
        view.setBackgroundColor(Color.WHITE)

        // drawing bitmap
        view.draw(page.canvas)
        // After drawing, the graph views are removed from their container.
        view.findViewById<LinearLayout>(R.id.pdfGraphArea).removeAllViews()

        page.canvas.restore()
    }


    /**
     * Draws the graph row under a multi-cylinder min/max row; a null index hides that side's
     * GraphView, and the caller ensures at least one side is set.
     */
    private fun printGraph_Multi(prevPosY: Float, backgroundColor: Int, leftIdx: Int?, rightIdx: Int?): Float {
        val height = PrintType.GRAPH_MULTI.height

        // inflate
        val view: View = inflater.inflate(R.layout.pdf_graph_multi, null, false)

        // set data
        view.measure(measure(PRINT_WIDTH), measure(height))
        view.layout(measure(0f), measure(0f), measure(PRINT_WIDTH), measure(height))


        // print
        page.canvas.save()
        page.canvas.translate(BOUNDARY, prevPosY)


        // Iterates the two indexes in order, left then right; a null index hides its side and
        // skips configuration.
        for(i in listOf(leftIdx, rightIdx)) {
            if(i == null) {
                // When i is null, comparing with leftIdx tells which side is empty: null equals
                // leftIdx only when the left side is the missing one.
                if(i == leftIdx) {
                    view.findViewById<GraphView>(R.id.pdfGraphLeft).visibility = View.INVISIBLE
                }
                else {
                    view.findViewById<GraphView>(R.id.pdfGraphRight).visibility = View.INVISIBLE
                }

                continue
            }

            // select view
            var cylinderView: GraphView = if(i == leftIdx) {
                // Indexes in one row are distinct cylinders, so i == leftIdx reliably selects the
                // left view.
                view.findViewById<GraphView>(R.id.pdfGraphLeft)
            }
            else {
                view.findViewById<GraphView>(R.id.pdfGraphRight)
            }

            // sampledata
            cylinderView.sampleData = shareView.sampleData

            // frame
            cylinderView.showFrame =
                    Rect(cylinderView.left.toInt(), cylinderView.top.toInt(), cylinderView.right, cylinderView.bottom)


            // initialize
            // change view
            cylinderView.changeView(
                    SettingsView.RecordMode.values()[shareView.sampleData.recordMode],
                    shareView.sampleData.unitString,
                    true
            )

            // background
            cylinderView.setBackgroundColor(backgroundColor)

            // width
            cylinderView.yAxisLabelWidth = cylinderView.yAxisLabelWidth / 4
            // Label width is quartered, then reduced by 1.5 on tablets; for example 80 becomes 20
            // and then 13.
            if(LayoutManager.mobileType == LayoutManager.MobileType.TABLET)
                cylinderView.yAxisLabelWidth =
                    (cylinderView.yAxisLabelWidth / 1.5).toInt()


            // insert
            cylinderView.insert(shareView.sampleData.get(i).sampleList)
            // Same order as the single graph: data first, then the on-screen plot's display state
            // for that cylinder.
            cylinderView.status_copy(shareView.shareAdapter.plotList[i])

            // spacing
            cylinderView.xAxisSpacing = 5.3f

            // label
            cylinderView.yAxisValuePosOption = 3
            cylinderView.xAxisValuePosOption = 5
            // Smaller font, spacing and borders than the single graph because each graph has half
            // the width.
            cylinderView.fontSize = 5

            // border
            cylinderView.leftBorder = 25
            cylinderView.bottomBorder = 20
            cylinderView.rightBorder = 10
            cylinderView.topBorder = 10

            // width
            cylinderView.axisLineWidth = 1
            cylinderView.dataLineWidth = 1f

            // margin
            cylinderView.zeroMargin = -2

            // font
            cylinderView.labelFont = Typeface.createFromAsset(shareView.assets, "Roboto-Light.ttf")



            // refresh
            cylinderView.refresh(cylinderView.showFrame)
        }


        // background
        view.setBackgroundColor(backgroundColor)

        // drawing bitmap
        view.draw(page.canvas)
        view.findViewById<LinearLayout>(R.id.pdfGraphArea).removeAllViews()

        page.canvas.restore()


        return height + prevPosY
    }


    /**
     * Predicts whether a min/max row, plus its graph when that cylinder is expanded, fits above
     * the footer at posY. A null index means there is no cylinder to place, so it always passes.
     */
    private fun isPrintable(type: PrintType, idx: Int?, posY: Float) : Boolean {
        // all printed
        if(idx == null)
            return true

        var total = 0f
        when(type) {
            PrintType.MINMAX_ONE -> {
                total += PrintType.MINMAX_ONE.height
                // The graph height is added only when the on-screen plot for this cylinder is
                // expanded, matching what createPdfDocument will draw.
                total += if(shareView.shareAdapter.expandedCylinder[idx])
                    PrintType.GRAPH_ONE.height
                else
                    0f
            }

            PrintType.MINMAX_MULTI -> {
                total += PrintType.MINMAX_MULTI.height
                total += if(shareView.shareAdapter.expandedCylinder[idx])
                    PrintType.GRAPH_MULTI.height
                else
                    0f
            }

            PrintType.GRAPH_ONE -> {
                total += PrintType.GRAPH_ONE.height
            }

            PrintType.GRAPH_MULTI -> {
                total += PrintType.GRAPH_MULTI.height
            }

            else -> {
            }
        }

        // Space left after the block, footer and bottom margin. Example: posY 346 with an expanded
        // single cylinder gives 792 - 346 - 270 - 20 - 20 = 136, so it fits.
        val margin = PDF_HEIGHT - posY - total - PrintType.BOTTOM.height - BOUNDARY

        // A margin of exactly 0 counts as not fitting.
        if(margin > 0)
            return true
        else
            return false
    }


    /**
     * Draws the page footer and finishes the current page; every page started by printTitle must
     * end here before the next startPage.
     */
    private fun printBottom() {
        val height = PrintType.BOTTOM.height

        // inflate
        val view: View = inflater.inflate(R.layout.pdf_bottom, null, false)

        // set data
        view.measure(measure(PRINT_WIDTH), measure(height))
        view.layout(measure(0f), measure(0f), measure(PRINT_WIDTH), measure(height))

        // print
        page.canvas.save()
        // Footer sits at 792 - 20 - 20 = 752, regardless of how far the content reached.
        page.canvas.translate(BOUNDARY, PDF_HEIGHT - height - BOUNDARY)

        // language
        val language = ConfigurationCompat.getLocales(shareView.resources.configuration).get(0).language

        // add page number
        view.findViewById<TextView>(R.id.pageNumber).text = if(language == "ja")
            // Japanese puts the total first and omits spaces; other languages give "page of
            // total", for example "2 of 3".
            String.format("%d%s%d", totalPageNumber, shareView.getString(R.string.of), pageNumber)
        else
            String.format("%d %s %d", pageNumber, shareView.getString(R.string.of), totalPageNumber)

        view.draw(page.canvas)

        page.canvas.restore()

        // Finishing the page makes it part of the document; later drawing on this page object is
        // not allowed.
        document.finishPage(page)
    }


    /**
     * Lays out the full report once, updating pageNumber; it must start with printTitle since that
     * is what opens the first page.
     */
    private fun createPdfDocument() {
        /**
         * printTitle() -> printTestInfo() -> printResultTitle() -> printMinMax_One -> printGraph_One
         */

        val sampleData = shareView.sampleData

        // Chains the header blocks: the title returns 59, which becomes the test-info Y, whose
        // result becomes the result-title Y.
        var posY = printResultTitle(printTestInfo(printTitle()))


        /**
         * printMinMax_One
         */


        // single
        if(sampleData.recordMode != SettingsView.RecordMode.compression.ordinal) {
            //check
            if(!isPrintable(PrintType.MINMAX_ONE, 0, posY)) {
                // Not enough room: close this page, then open a continuation page with the results
                // heading but no title header.
                printBottom()
                posY = printResultTitle(printTitle(false))
            }

            posY = printMinMax_One(posY)

            if(shareView.shareAdapter.expandedCylinder[0])
                // Its return value is not used, because nothing follows it in single mode other
                // than the footer.
                printGraph_One(posY)
        }
        else
        {
            // alternating row colors
            val bgColor = arrayOf<Int>(Color.WHITE, Color.rgb(239 + 12, 239 + 14, 239 + 12)).toList()

            var bgIdx = 0

            // Only cylinders marked bShare are reported, in ascending index order.
            val list = ArrayList<Int>()
            for(i in 0 until sampleData.nTotalCylinder) {
                if(sampleData.get(i).bShare)
                    list.add(i)
            }

            while(!list.isEmpty()) {

                // Cylinders are taken in pairs, left then right; with an odd count the last row
                // has a null right side. Example: shared [0, 2, 3] gives rows (0, 2) and (3,
                // null).
                val currentIdx: Int = list.removeAt(0)

                val nextIdx: Int? = if(list.isEmpty())
                    null
                else
                    list.removeAt(0)

                //check
                if(!isPrintable(PrintType.MINMAX_MULTI, currentIdx, posY)
                        // last
                        ||  !isPrintable(PrintType.MINMAX_MULTI, nextIdx, posY)
                ) {
                    // Both halves are checked at the same Y because they share one row; a null
                    // next index always passes.
                    printBottom()
                    posY = printResultTitle(printTitle(false))
                }

                posY = printMinMax_Multi(posY, bgColor[bgIdx], currentIdx, nextIdx)

                // graph
                val graphLeftIdx: Int? = if(shareView.shareAdapter.expandedCylinder[currentIdx])
                    currentIdx
                else
                    null

                val graphRightIdx: Int? = if(nextIdx != null && shareView.shareAdapter.expandedCylinder[nextIdx])
                    nextIdx
                else
                    null

                if(graphLeftIdx != null || graphRightIdx != null) {
                    posY = printGraph_Multi(posY, bgColor[bgIdx], graphLeftIdx, graphRightIdx)
                }


                // Toggles between 0 and 1 so consecutive rows alternate colour, with the min/max
                // row and its graph row sharing one colour.
                bgIdx = (bgIdx + 1) % 2
            }
        }


        /**
         * Bottom
         */
        printBottom()

    }

    /**
     * ACTION
     */

    @Throws(IOException::class)
    fun createPdfFile(file: File) {
        // The stream is opened before either pass, and the file is written only after the second
        // pass.
        val output: OutputStream = FileOutputStream(file)

        /**
         * PRINT
         */

        // dummy for get page number
        createPdfDocument()

        // create document again.
        document.close()
        // The counting-pass document is closed and replaced, so its pages, which carried a total
        // of 0, never reach the file.
        document = PdfDocument()

        // The page count from the first pass becomes the footer total; pageNumber restarts so the
        // second pass counts from 1 again.
        totalPageNumber = pageNumber
        pageNumber = 0


        // real print
        createPdfDocument()

        // write & close
        try {
            // A failed write is logged and thrown on to the caller, after the document and stream
            // are closed.
            document.writeTo(output)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            // Close the document
            document.close()
            // The stream is closed even when writing fails, after the document is closed.
            output.close()
        }
    }

}
