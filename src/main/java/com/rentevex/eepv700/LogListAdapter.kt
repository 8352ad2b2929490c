/*
 * Binds a list of saved log file names to rows. Each row reads its Samples from disk and shows the
 * title, start date, mode and a warning mark for records not marked completed. Mark positions come
 * from measured widths. While the owning screen's delete button is selected, each row also shows a
 * delete button that removes both the file and the list entry.
 */
package com.rentevex.eepv700

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import org.jetbrains.anko.dip

/**
 * logList belongs to the caller and is changed in place when a row is deleted.
 */
class LogListAdapter(val resultListView: ResultListView, var layout: Int, var logList: ArrayList<String>) : BaseAdapter() {
    private val inflater: LayoutInflater

    init {
        // resultListView serves as the Context here and as the Activity below.
        inflater = resultListView.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getCount(): Int {
        return logList.size
    }

    override fun getItem(position: Int): String {
        return logList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, v: View?, parent: ViewGroup): View {
        var convertView = v
        if (convertView == null) {
            convertView = inflater.inflate(layout, parent, false)
        }
        // The record is read from disk every time a row is bound, so scrolling reloads the files.
        val samples = Samples.readFromDisk(resultListView, logList[position])
        convertView!!.findViewById<TextView>(R.id.title).text = if (samples.title.isEmpty()) samples.makeTitle() else samples.title
        convertView.findViewById<TextView>(R.id.date).text = samples.getStartDate(true)
        convertView.findViewById<TextView>(R.id.compression).text = samples.recordModeString.toUpperCase()
        convertView.findViewById<ImageView>(R.id.warningMark).visibility = if (samples.bCompleted) View.INVISIBLE else View.VISIBLE
        // Odd positions get a light gray background and even ones white, so rows 0, 2 and 4 are
        // white.
        convertView.setBackgroundColor(if (position % 2 == 1) Color.argb(255, 244, 245, 245) else Color.WHITE)
        // These positions use measured widths, so a row not laid out yet is laid out first at the
        // list's width.
        if (!convertView.isLaidOut) {
            convertView.measure(View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
            convertView.layout(0, 0, convertView.measuredWidth, convertView.measuredHeight)
        }
        // Example at 2x density (8 dp = 16 px): on a 400 px row a 40 px list mark lands at x 344,
        // and a 30 px warning mark lands at 400 - 40 - 30 - 32 = 298, ending 16 px before the list
        // mark.
        convertView.findViewById<ImageView>(R.id.listItemMark).x = convertView.width - convertView.findViewById<ImageView>(R.id.listItemMark).width - resultListView.dip(8).toFloat()
        convertView.findViewById<ImageView>(R.id.warningMark).x = convertView.width - convertView.findViewById<ImageView>(R.id.listItemMark).width - convertView.findViewById<ImageView>(R.id.warningMark).width - resultListView.dip(16).toFloat()
        convertView.findViewById<Button>(R.id.deleteItemBtn).visibility = View.INVISIBLE
        // In delete mode both marks move left by the delete button's width to make room for it;
        // otherwise every rebind hides the button again.
        if (resultListView.findViewById<ImageButton>(R.id.deleteBtn).isSelected) {
            convertView.findViewById<ImageView>(R.id.listItemMark).x = convertView.findViewById<ImageView>(R.id.listItemMark).x - convertView.findViewById<Button>(R.id.deleteItemBtn).width
            convertView.findViewById<ImageView>(R.id.warningMark).x = convertView.findViewById<ImageView>(R.id.warningMark).x - convertView.findViewById<Button>(R.id.deleteItemBtn).width
            convertView.findViewById<Button>(R.id.deleteItemBtn).visibility = View.VISIBLE
            // The click deletes the file and drops the entry at the position this row was bound
            // with. It then refreshes the list, so every row is rebound with its new position.
            convertView.findViewById<Button>(R.id.deleteItemBtn).setOnClickListener {
                MainActivity.buttonEffectPlay()
                Samples.deleteSampleFile(resultListView, logList[position])
                logList.removeAt(position)
                notifyDataSetChanged()
            }
        }
        return convertView
    }
}
