/*
 * Turns one Samples recording into the flat row list that ResultView shows. The rows are a retest
 * button, one summary row per cylinder, the graph and sample rows of an expanded cylinder, and a
 * block of editable test information. getCellInfo maps each list position to a row kind plus a
 * cylinder index and a sub-row index. getCount, getItemViewType and getView all depend on that
 * mapping, so it must stay consistent with getElementNumber. expandedCylinder is the shared state
 * that decides which rows exist, and edits typed into the info rows are written into sampleData
 * and saved to disk straight away.
 */
package com.rentevex.eepv700

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.jetbrains.anko.dip
import org.jetbrains.anko.sp

class ResultAdapter(val resultView: ResultView, var layout:Int, val sampleData: Samples) : BaseAdapter() {

    private var inflater: LayoutInflater
    val graphHeight:Int
    val plot: GraphView

    /**
     * One flag per index visited by getCellInfo's walk; true opens that cylinder's graph and
     * sample rows. It has nTotalCylinder + 8 entries because the walk reads a flag at every index
     * up to nTotalCylinder + 7 before it reaches the notes row. Entries at nTotalCylinder and
     * above must stay false so that each info row takes exactly one position.
     */
    var expandedCylinder:BooleanArray

    init {
        inflater = resultView.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        expandedCylinder = BooleanArray(sampleData.nTotalCylinder + 8, { false })

        // Tablets get a 300dp graph and other devices 200dp; getView also sets the graph frame to
        // 300dp on tablets.
        graphHeight = if(LayoutManager.mobileType == LayoutManager.MobileType.TABLET) resultView.dip(300) else resultView.dip(200)
        // A single GraphView is reused for whichever cylinder is expanded, sized to the full
        // screen width.
        plot = GraphView(resultView, Rect(0, 0, LayoutManager.screenWidth, graphHeight))
    }

    /**
     * Each ordinal doubles as the list view type id. Adding, removing or reordering values
     * therefore changes getViewTypeCount and which recycled rows getView receives.
     */
    enum class CellType(val layout: Int) {
        BAR(R.layout.result_view_item_bar),                 // Retest button
        MINMAX(R.layout.result_view_item_minmax),           // Max/Min value of each cylinder / Expandable
        ELEMENT(R.layout.result_view_item_element),         // Data of each cylinder
        GRAPH(R.layout.result_view_item_graph),             // Graph of each cylinder
        INFO_HEADER(R.layout.result_view_item_info_header), // header of Test information list
        INFO_TITLE(R.layout.result_view_item_info_title),   // title / date of Test information list
        INFO_CONTENT(R.layout.result_view_item_info_content),// subject, value of Test information list
        INFO_NOTES(R.layout.result_view_item_info_notes),   // text input of notes
        INVALID(R.layout.result_view_item_invalid),         // invalid cylinder
    }

    /**
     * Content rows pick a value by their info index minus one, so indexes 2 to 7 give Technician
     * through Model. Title and Notes are never chosen this way because they have their own row
     * kinds. labelId supplies the label, the hint, and the text that counts as empty input.
     */
    enum class TestInfoType(val labelId:Int) {
        Title(R.string.Test),
        Technician(R.string.Technician),
        WorkOrder(R.string.Work_Order),
        Customer(R.string.Customer),
        License(R.string.License_Plate),
        Make(R.string.Make),
        Model(R.string.Model),
        Notes(R.string.Notes)
    }

    /**
     * For GRAPH rows elementIdx is 0; for ELEMENT rows, 1 is the date row and 2 and above are
     * samples; for INFO_CONTENT rows it runs from 2 to 7.
     */
    data class CellInfo(val cellType: CellType,
                        val cylnIdx:Int,    //index of cylinder of this cell
                        val elementIdx:Int) //if cellType is Element, the index of this element in list ; if content info, the index of type

    /**
     * Walks the rows from the first cylinder, counting one position per collapsed cylinder and
     * skipping count() + 2 positions past an expanded one, until it reaches the requested
     * position. Example: with 4 cylinders and cylinder 1 expanded with 3 samples, position 5 gives
     * ELEMENT for cylinder 1 with elementIdx 2, which is the first sample, and position 8 gives
     * the summary row of cylinder 2. Any index past the last cylinder is then relabelled as an
     * info row.
     */
    fun getCellInfo(position: Int) : CellInfo {
        var type:CellType = CellType.INVALID
        when(position){
            0 -> return CellInfo(CellType.BAR, 0, 0)
            else -> {
                // Row position counted from the first cylinder row, because position 0 is the
                // retest bar.
                var index = position - 1
                var cylnIndex = 0;
                var elementIndex = 0
                var sampleIndex = 0
                // For position 1 the loop never runs, so cylinder 0's validity alone decides
                // between MINMAX and INVALID.
                type = if(sampleData.get(0).bValid) CellType.MINMAX else CellType.INVALID
                while(elementIndex < index){
                    if(!expandedCylinder[cylnIndex]){
                        // Beyond the last cylinder, sampleData is not consulted; the type left
                        // here is replaced by the info-row mapping further down.
                        if(++cylnIndex < sampleData.nTotalCylinder) {
                            type = if(sampleData.get(cylnIndex).bValid) CellType.MINMAX else CellType.INVALID
                        }
                        ++elementIndex
                    }
                    else{
                        // Moves onto the expanded cylinder's first sub-row, which is the graph.
                        ++elementIndex
                        type = CellType.ELEMENT
                        // That cylinder's sub-rows fill positions elementIndex up to elementIndex
                        // + count() + 1; only a target beyond them skips on to the next cylinder.
                        if(elementIndex + sampleData.get(cylnIndex).count() + 1 < index){
                            elementIndex += sampleData.get(cylnIndex).count() + 2
                            if(++cylnIndex < sampleData.nTotalCylinder) {
                                type = if(sampleData.get(cylnIndex).bValid) CellType.MINMAX else CellType.INVALID
                            }
                        }else {
                            // 0 is the graph row, 1 the date row, and 2 or more a sample row.
                            sampleIndex = index - elementIndex
                            if(sampleIndex == 0) type = CellType.GRAPH
                            break
                        }
                    }
                }

                // After the cylinders, the index offset from nTotalCylinder selects the info row:
                // 0 is the header, 1 the title, 2 to 7 the content fields, and 8 the notes.
                if(cylnIndex == sampleData.nTotalCylinder){ type = CellType.INFO_HEADER }
                else if(cylnIndex == sampleData.nTotalCylinder + 1){ type = CellType.INFO_TITLE }
                else if(cylnIndex == sampleData.nTotalCylinder + 8){ type = CellType.INFO_NOTES }
                else if(cylnIndex >= sampleData.nTotalCylinder)
                { type = CellType.INFO_CONTENT; sampleIndex = cylnIndex - sampleData.nTotalCylinder }

                return CellInfo(type, cylnIndex, sampleIndex)
            }
        }
    }

    /**
     * Total rows: 1 bar + one per cylinder + the expanded sub-rows + 9 info rows. Example: 4
     * cylinders with one expanded cylinder of 3 samples gives 1 + 4 + 5 + 8 + 1 = 19.
     */
    private fun getElementNumber(): Int {
        var s = 0;
        for(idx in 0 until sampleData.nTotalCylinder){
            if(expandedCylinder[idx]) {
                // Only the first expanded cylinder found adds its count() + 2 sub-rows to the
                // total.
                s = sampleData.get(idx).count() + 2
                break;
            }
        }
        return (1 + sampleData.nTotalCylinder + s + 8 + 1)
    }

    override fun getCount(): Int {
        return getElementNumber()
    }

    override fun getItem(position: Int): String {
        return ""
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Because ListView recycles only rows of the same view type, each row layout receives
     * convertViews that were inflated from that same layout.
     */
    override fun getItemViewType(position: Int): Int {
        return getCellInfo(position).cellType.ordinal
    }

    override fun getViewTypeCount(): Int {
        return CellType.values().size
    }

    /**
     * Inflates a row only when no recycled view is passed in, then fills it on every call.
     * Recycled rows still hold another position's text, listeners and visibility, so every field
     * set here has to be set again each time.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var rowView = convertView
        var cellInfo = getCellInfo(position)
        // One-time setup on inflation; for the graph row this is where the shared plot is placed
        // and configured.
        if(rowView == null) {
            rowView = inflater.inflate(cellInfo.cellType.layout, parent, false)
            if(cellInfo.cellType == CellType.GRAPH){
                val graphFrame = rowView?.findViewById<FrameLayout>(R.id.graphFrame)
                graphFrame?.addView(plot)
                plot.sampleData = sampleData

                if(LayoutManager.mobileType == LayoutManager.MobileType.TABLET){
                    graphFrame?.layoutParams?.height = resultView.dip(300)
                    plot.leftBorder = resultView.dip(60)
                    plot.rightBorder = resultView.dip(30)
                }
                plot.fontSize = MainActivity.layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT).toInt()
                plot.yAxisLabelWidth = MainActivity.layout.getSize(LayoutManager.ObjectID.GRAPH_TEXT).width

                // The graph is set to the recording's mode and unit before reset and show.
                plot.changeView(SettingsView.RecordMode.values()[sampleData.recordMode], sampleData.unitString, true)

                plot.reset()
                plot.show(true)

                plot.setOutlineProvider(null);
                plot.setBackgroundColor(Color.WHITE)
            }

        }

        when(cellInfo.cellType) {
            CellType.MINMAX -> {
                // The heading depends on the record mode: compression shows the cylinder number,
                // vacuum shows the mode name, and any other mode shows the record option followed
                // by the pressure label.
                if(sampleData.recordMode == SettingsView.RecordMode.compression.ordinal){
                    rowView?.findViewById<TextView>(R.id.resultCylinderName)!!.text = resultView.getString(R.string.Cylinder) + " " + (cellInfo.cylnIdx + 1)
                    rowView?.findViewById<TextView>(R.id.resultUnitName)!!.text = SettingsView.getRecordModeString(sampleData.recordMode) + " " + sampleData.unitString
                } else if(sampleData.recordMode == SettingsView.RecordMode.vacuum.ordinal) {
                    rowView?.findViewById<TextView>(R.id.resultCylinderName)!!.text = SettingsView.getRecordModeString(sampleData.recordMode)
                    rowView?.findViewById<TextView>(R.id.resultUnitName)!!.text = sampleData.unitString
                } else { //pressure
                    rowView?.findViewById<TextView>(R.id.resultCylinderName)!!.text = SettingsView.getRecordOptionString(sampleData.recordOption) + " " + resultView.getString(R.string.Pressure)
                    rowView?.findViewById<TextView>(R.id.resultUnitName)!!.text = sampleData.unitString
                }

                // An all-zero cylinder shows 0 for both values, and its expand mark is hidden.
                if(sampleData.get(cellInfo.cylnIdx).bAllZero) {
                    rowView?.findViewById<TextView>(R.id.resultMaxValue)!!.text = sampleData.value2Text(0.0)
                    rowView?.findViewById<TextView>(R.id.resultMinValue)!!.text = sampleData.value2Text(0.0)
                    rowView?.findViewById<ImageView>(R.id.resultMark)!!.visibility = View.INVISIBLE
                } else {
                    rowView?.findViewById<TextView>(R.id.resultMaxValue)!!.text = sampleData.getMaxText(cellInfo.cylnIdx)
                    rowView?.findViewById<TextView>(R.id.resultMinValue)!!.text = sampleData.getMinText(cellInfo.cylnIdx)
                    rowView?.findViewById<ImageView>(R.id.resultMark)!!.visibility = View.VISIBLE
                }

                // Odd-numbered cylinders get a light grey background so the rows alternate.
                rowView?.setBackgroundColor(if (cellInfo.cylnIdx % 2 == 1) Color.rgb(244, 245, 245) else Color.WHITE)

                // The mark shows shrink when the cylinder is open and expand when it is closed.
                rowView?.findViewById<ImageView>(R.id.resultMark)!!.setImageResource(if (expandedCylinder[cellInfo.cylnIdx]) R.drawable.eepv700_shrink_mark else R.drawable.eepv700_expand_mark)
            }

            CellType.INVALID -> {
                if(sampleData.recordMode == SettingsView.RecordMode.compression.ordinal){
                    rowView?.findViewById<TextView>(R.id.invalidCylinderName)!!.text = resultView.getString(R.string.Cylinder) + " " + (cellInfo.cylnIdx + 1)
                    rowView?.findViewById<TextView>(R.id.invalidUnitName)!!.text = SettingsView.getRecordModeString(sampleData.recordMode) + " " + sampleData.unitString
                } else if(sampleData.recordMode == SettingsView.RecordMode.vacuum.ordinal) {
                    rowView?.findViewById<TextView>(R.id.invalidCylinderName)!!.text = SettingsView.getRecordModeString(sampleData.recordMode)
                    rowView?.findViewById<TextView>(R.id.invalidUnitName)!!.text = sampleData.unitString
                } else { //pressure
                    rowView?.findViewById<TextView>(R.id.invalidCylinderName)!!.text = SettingsView.getRecordOptionString(sampleData.recordOption) + " " + resultView.getString(R.string.Pressure)
                    rowView?.findViewById<TextView>(R.id.invalidUnitName)!!.text = sampleData.unitString
                }
                rowView?.setBackgroundColor(if (cellInfo.cylnIdx % 2 == 1) Color.rgb(244, 245, 245) else Color.WHITE)
            }

            CellType.INFO_TITLE -> {
                // The generated title is shown as the hint so that an empty field still displays
                // it.
                rowView?.findViewById<TextInput>(R.id.titleData)!!.setHint(sampleData.makeTitle())
                // The old watcher is removed first so that the setText below does not fire it and
                // save data from another row or binding.
                rowView?.findViewById<TextInput>(R.id.titleData)!!.removeTextWatcher()
                rowView?.findViewById<TextInput>(R.id.titleData)!!.setText(if (sampleData.title.length == 0) null else sampleData.title)

                rowView?.findViewById<TextView>(R.id.dateData)!!.text = sampleData.getStartDate(true)

                rowView?.findViewById<TextInput>(R.id.titleData)!!
                    .afterTextChanged {
                        // Typing exactly the generated title stores an empty title, so the title
                        // keeps following makeTitle().
                        sampleData.title = if (it == sampleData.makeTitle()) "" else it
                        // Keeps the screen's title label in ResultView in step with the edited
                        // field.
                        resultView.findViewById<TextView>(R.id.titleLabel).text = if (sampleData.title.length == 0) sampleData.makeTitle() else sampleData.title
                        sampleData.saveToDisk()
                    }.doneTextChanged { }
            }

            CellType.INFO_CONTENT -> {
                var string: String? = ""
                var bkColor:Int = Color.WHITE
                // elementIdx is 2 to 7 here, which selects Technician through Model.
                val type = TestInfoType.values()[cellInfo.elementIdx - 1]

                // The field sits at 10dp when it is empty and the label is hidden, and at 19dp
                // when it has content so the label fits above it.
                val marginTop = resultView.dip(10).toFloat()
                val marginBottom = resultView.dip(19).toFloat()

                // These stay no-ops for Title and Notes, which this row kind never receives.
                var updateFunc = {txt:String -> }
                var displayFunc = {t:Unit -> }

                when(type){
                    TestInfoType.Technician ->{
                        string = sampleData.technician
                        // Text equal to the field's own label is stored as empty, then saved at
                        // once.
                        updateFunc = {text:String ->
                            sampleData.technician = if(text == resultView.getString(R.string.Technician)) "" else text
                            sampleData.saveToDisk()
                        }
                        // Runs when editing is done and reads the value that updateFunc has
                        // already stored, so input equal to the label counts as empty and hides
                        // the label.
                        displayFunc = {t:Unit ->
                            var view = rowView?.findViewById<TextInput>(R.id.contentData) as EditText
                            var label = rowView?.findViewById<TextView>(R.id.contentLabel)
                            displayTestContent(view, label!!, sampleData.technician, marginTop, marginBottom)
                        }
                    }
                    TestInfoType.WorkOrder ->{
                        string = sampleData.workOrder
                        // Work Order, License and Model rows are grey, which keeps the stripes
                        // alternating down the info list.
                        bkColor = Color.rgb(244, 245, 245)
                        updateFunc = {text:String ->
                            sampleData.workOrder = if(text == resultView.getString(R.string.Work_Order)) "" else text
                            sampleData.saveToDisk()
                        }
                        displayFunc = {t:Unit ->
                            var view = rowView?.findViewById<TextInput>(R.id.contentData) as EditText
                            var label = rowView?.findViewById<TextView>(R.id.contentLabel)
                            displayTestContent(view, label!!, sampleData.workOrder, marginTop, marginBottom)
                        }
                    }
                    TestInfoType.Customer ->{
                        string = sampleData.customer
                        updateFunc = {text:String ->
                            sampleData.customer = if(text == resultView.getString(R.string.Customer)) "" else text
                            sampleData.saveToDisk()
                        }
                        displayFunc = {t:Unit ->
                            var view = rowView?.findViewById<TextInput>(R.id.contentData) as EditText
                            var label = rowView?.findViewById<TextView>(R.id.contentLabel)
                            displayTestContent(view, label!!, sampleData.customer, marginTop, marginBottom)
                        }
                    }
                    TestInfoType.License ->{
                        string = sampleData.license
                        bkColor = Color.rgb(244, 245, 245)
                        updateFunc = {text:String ->
                            sampleData.license = if(text == resultView.getString(R.string.License_Plate)) "" else text
                            sampleData.saveToDisk()
                        }
                        displayFunc = {t:Unit ->
                            var view = rowView?.findViewById<TextInput>(R.id.contentData) as EditText
                            var label = rowView?.findViewById<TextView>(R.id.contentLabel)
                            displayTestContent(view, label!!, sampleData.license, marginTop, marginBottom)
                        }
                    }
                    TestInfoType.Make ->{
                        string = sampleData.make
                        updateFunc = {text:String ->
                            sampleData.make = if(text == resultView.getString(R.string.Make)) "" else text
                            sampleData.saveToDisk()
                        }
                        displayFunc = {t:Unit ->
                            var view = rowView?.findViewById<TextInput>(R.id.contentData) as EditText
                            var label = rowView?.findViewById<TextView>(R.id.contentLabel)
                            displayTestContent(view, label!!, sampleData.make, marginTop, marginBottom)
                        }
                    }
                    TestInfoType.Model ->{
                        string = sampleData.model
                        bkColor = Color.rgb(244, 245, 245)
                        updateFunc = {text:String ->
                            sampleData.model = if(text == resultView.getString(R.string.Model)) "" else text
                            sampleData.saveToDisk()
                        }
                        displayFunc = {t:Unit ->
                            var view = rowView?.findViewById<TextInput>(R.id.contentData) as EditText
                            var label = rowView?.findViewById<TextView>(R.id.contentLabel)
                            displayTestContent(view, label!!, sampleData.model, marginTop, marginBottom)
                        }
                    }
                    else ->{}
                }

                rowView?.findViewById<TextView>(R.id.contentLabel)!!.text = resultView.getString(type.labelId)
                rowView?.findViewById<TextInput>(R.id.contentData)!!.setHint(resultView.getString(type.labelId))
                rowView?.findViewById<TextInput>(R.id.contentData)!!.removeTextWatcher()
                // An empty value is passed as null so that the hint shows instead.
                rowView?.findViewById<TextInput>(R.id.contentData)!!.setText(if(string == null || string.length == 0) null else string)

                // The label's visibility and the field's offset are set here for the stored value;
                // after that, only displayTestContent moves them.
                rowView?.findViewById<TextView>(R.id.contentLabel)!!.visibility = if(string == null || string.length == 0) View.INVISIBLE else View.VISIBLE
                rowView?.findViewById<TextInput>(R.id.contentData)!!.y = if(string == null || string.length == 0) marginTop else marginBottom

                // Watchers are attached after setText so that loading the value does not count as
                // an edit.
                rowView?.findViewById<TextInput>(R.id.contentData)!!
                    .afterTextChanged (updateFunc)
                    .doneTextChanged { displayFunc(it) }

                rowView?.findViewById<TextInput>(R.id.contentData)!!.setBackgroundColor(bkColor)
                rowView?.setBackgroundColor(bkColor)
            }

            CellType.INFO_NOTES ->{
                rowView?.findViewById<TextInput>(R.id.noteData)!!.removeTextWatcher()
                rowView?.findViewById<TextInput>(R.id.noteData)!!.setText(sampleData.notes)
                // Notes reuse the same remove, setText, reattach order as the other fields so that
                // binding does not trigger a save.
                rowView?.findViewById<TextInput>(R.id.noteData)!!.setBackgroundColor(Color.BLUE)

                rowView?.findViewById<TextInput>(R.id.noteData)!!
                    .afterTextChanged {
                        sampleData.notes = it
                        sampleData.saveToDisk()
                    }.doneTextChanged(false) { }
            }

            CellType.ELEMENT -> {
                // Sub-row 1 shows the recording's start date in a light font and no value.
                if(cellInfo.elementIdx == 1) {
                    rowView?.findViewById<TextView>(R.id.elementDate)!!.text = resultView.getString(R.string.Date) + ": " + sampleData.getStartDate()
                    // Size and font are set in both branches because a recycled ELEMENT view may
                    // have been either the date row or a sample row.
                    rowView?.findViewById<TextView>(R.id.elementDate)!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, resultView.sp(18).toFloat())
                    rowView?.findViewById<TextView>(R.id.elementDate)!!.typeface = Typeface.createFromAsset(resultView.assets,  "Roboto-Light.ttf")
                    rowView?.findViewById<TextView>(R.id.elementValue)!!.text = ""
                }
                else {
                    rowView?.findViewById<TextView>(R.id.elementDate)!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, resultView.sp(18).toFloat())
                    rowView?.findViewById<TextView>(R.id.elementDate)!!.typeface = Typeface.createFromAsset(resultView.assets,  "Roboto-Regular.ttf")
                    rowView?.findViewById<TextView>(R.id.elementDate)!!.text = sampleData.get(cellInfo.cylnIdx).getSampleLabel(cellInfo.elementIdx - 2)
                    // Sample rows start at elementIdx 2, so elementIdx 2 shows sampleList[0].
                    rowView?.findViewById<TextView>(R.id.elementValue)!!.text = sampleData.value2Text(sampleData.get(cellInfo.cylnIdx).sampleList[cellInfo.elementIdx - 2])
                }
            }

            CellType.GRAPH ->{
                // Every bind loads the expanded cylinder's samples into the shared plot.
                plot.insert(sampleData.get(cellInfo.cylnIdx).sampleList)
            }

            CellType.BAR ->{
                var btn = rowView?.findViewById<Button>(R.id.retestBtn)
                // The listener is set again on each bind; the retest screen opens only while
                // DataProvider reports a connection.
                btn?.setOnClickListener{
                    MainActivity.buttonEffectPlay()
                    // Without a connection, a dialog that cannot be cancelled explains why and is
                    // closed with OK.
                    if(!DataProvider.bConnected){
                        var alertBuilder = AlertDialog.Builder(resultView)
                        alertBuilder.setCancelable(false).setTitle(resultView.getString(R.string.Information)).setMessage(resultView.getString(R.string.You_can_use_this_function_after_connecting_to_the_unit))
                            .setPositiveButton(resultView.getString(R.string.OK), { dialogInterface: DialogInterface, i: Int -> dialogInterface.dismiss() })
                        alertBuilder.show()
                        return@setOnClickListener
                    }
                    var intent = Intent(resultView, RetestView::class.java)
                    // The retest screen gets the same file name this screen was opened with. Its
                    // result comes back to resultView with request code RETEST_VIEW.
                    intent.putExtra("file name", resultView.intent.getStringExtra("file name"))
                    resultView.startActivityForResult(intent, ResultView.RETEST_VIEW)
                }
            }

            else ->{}
        }

        // Either convertView or the inflated view is non-null at this point.
        return rowView!!
    }

    /**
     * Shows or hides the floating label for the field's current value and moves the field to
     * match. It returns early when the label already matches, so the field is only moved when the
     * state changes from empty to filled or back.
     */
    private fun displayTestContent(dataView:EditText, label:TextView, content:String?, hideMargin:Float, showMargin:Float){
        if(content == null || content.length == 0){
            if(label.visibility == View.INVISIBLE) return
        }
        else{
            if(label.visibility == View.VISIBLE) return
        }

        label.visibility = if(content == null || content.length == 0) View.INVISIBLE else View.VISIBLE
        dataView.y = if(content == null || content.length == 0) hideMargin else showMargin
    }
}
