/*
 * Holds one recorded test, a list of per-cylinder sample series plus header fields, and moves it
 * between live recording, private app storage and CSV export. Recording runs startWriteToFile,
 * then repeated addSamples calls into the cylinder at currentCylnIdx, then endWriteToFile, which
 * serializes the object under a timestamp name and resets it for the next test. The companion
 * keeps fileNumberMap, a shared map from saved file name to test number, which getSampleFileList
 * rebuilds on every save and delete. reset reads the map's maximum to number the next test, and
 * transient fields come back as JVM defaults until readFromDisk restores the activity and file
 * name.
 */
package com.rentevex.eepv700

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.io.PrintWriter
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

class Samples(mainActivity: Activity, listCapacity: Int, bContinuousRecording: Boolean) : Serializable {
    companion object {
        private const val serialVersionUID: Long = 1
        const val DATA_V1 = 6
        const val DATA_V3 = 7

        // 4桁の数字かどうかの判定（ファイル判定用）
        private fun isCorrectFile(fileName: String): Boolean {
            // Only the first four characters are checked; names from makeFileName begin with a
            // four-digit year and pass.
            val str = fileName.substring(0, 4)
            for (e in str.toCharArray()) {
                if (!e.isDigit()) return false
            }
            return true
        }

        // 保存された測定データのファイル一覧を得る
        fun getSampleFileList(activity: Activity): ArrayList<String> {
            val fileList = ArrayList<String>()

            // Files are read again here only to rebuild fileNumberMap, which maxDefaultFileNum
            // depends on.
            activity.filesDir.listFiles()!!.map{it.name}
                .filter{isCorrectFile(it)}
                .forEach{fileList.add(0, it)}
            fileList.sort()

            fileNumberMap.clear()
            for (i in 0 until fileList.size) {
                // Each matching file is fully deserialized just to read its defaultFileNum into
                // the map.
                val samples = readFromDisk(activity, fileList[i])
                fileNumberMap[fileList[i]] = samples.defaultFileNum
            }
            // The timestamp names sort lexically in time order, so descending order puts the
            // newest test first.
            fileList.sortDescending()
            return fileList
        }

        /**
         * Shared by every instance; filled by getSampleFileList and read through
         * maxDefaultFileNum.
         */
        var fileNumberMap = HashMap<String, Int>()
        private fun showReadErrorMessage(activity: Activity) {
            val alertDialog = AlertDialog.Builder(activity)
            alertDialog.setCancelable(false).setTitle("ERROR").setMessage("This app has data saved in the old format, so please try again after deleting this app.")
                .setPositiveButton(activity.getString(R.string.OK)) { _, _ -> activity.finish() }
            alertDialog.show()
        }

        // ディスクから読込
        fun readFromDisk(activity: Activity, fileName: String): Samples {
            // Fallback returned if opening or deserializing fails; its version comes from reset,
            // so a failed read never triggers the old-format dialog.
            var samples = Samples(activity, 0, false)
            try {
                activity.openFileInput(fileName).use {
                    samples = DecompressibleInputStream(it).readObject() as Samples
                }
                // Transient fields are null after deserialization, so the activity and name are
                // put back before use.
                samples.mainActivity = activity
                samples.fileName = fileName
                for (i in 0 until samples.cylinderList.size) {
                    val samp = samples.cylinderList[i]
                    // A cylinder counts as valid when it holds samples or was marked all-zero; any
                    // other cylinder is flagged for retest, which nextCylinder looks for.
                    samp.bValid = samp.count() > 0 || samp.bAllZero
                    samp.bRetest = !samp.bValid
                }
            } catch (e: Exception) {
                Log.i("EEPV700", e.toString())
            }
            // Objects saved with a version below DATA_V1 get a dialog that closes the activity,
            // but the object is still returned.
            if (samples.version < DATA_V1) {
                showReadErrorMessage(activity)
            }
            return samples
        }

        fun deleteSampleFile(activity: Activity, fileName: String) {
            activity.deleteFile(fileName)
            // Called only to refresh fileNumberMap; the returned list is ignored.
            getSampleFileList(activity)
        }

        /**
         * Zero when no files are known, so the first test after reset is numbered 1; with saved
         * numbers 3 and 5 the next is 6.
         */
        val maxDefaultFileNum: Int
            get() = if (fileNumberMap.isNotEmpty()) fileNumberMap.values.maxOrNull()!!
            else 0
    }

    /**
     * Excluded from serialization and restored by readFromDisk.
     */
    @Transient
    var mainActivity: Activity

    @Transient
    private var bContinuousRecording = false
    /**
     * Per-cylinder sample limit used by addSamples unless continuous recording is on; unlike that
     * flag, it is serialized.
     */
    private var listCapacity = 0

    // メンバ変数
    internal var version = DATA_V1
    private var startTime = Date()
    private var cylinderList = ArrayList<Cylinder_Samples>()
    internal var defaultFileNum = 0
    internal var unitString = ""
    /**
     * Stored as enum ordinals, so reordering the SettingsView enums changes the meaning of saved
     * files.
     */
    internal var recordMode = SettingsView.RecordMode.compression.ordinal
    internal var recordOption = SettingsView.RecordOption.v1.ordinal
    internal var title = ""
    internal var technician = ""
    internal var workOrder = ""
    internal var make = ""
    internal var model = ""
    internal var license = ""
    internal var notes = ""
    internal var customer = ""
    /**
     * Set by reset to the compression option value in compression mode, otherwise 1; matches the
     * size of cylinderList.
     */
    internal var nTotalCylinder = 1
    @Transient
    private var currentCylnIdx = 0
    val currentZero: Boolean
        get() = cylinderList[currentCylnIdx].bAllZero
    val currentMaxText: String
        get() = value2Text(cylinderList[currentCylnIdx].maxValue)
    val currentMinText: String
        get() = value2Text(cylinderList[currentCylnIdx].minValue)
    fun getMaxText(index: Int): String {
        return value2Text(cylinderList[index].maxValue)
    }

    fun getMinText(index: Int): String {
        return value2Text(cylinderList[index].minValue)
    }

    /**
     * Unlike the other current getters, this one checks the index and returns 0 instead of
     * throwing.
     */
    val currentDataCount : Int
        get() = if (currentCylnIdx < cylinderList.size) cylinderList[currentCylnIdx].count() else 0
    val cylinderNum: Int
        get() = currentCylnIdx + 1
    /**
     * True only when every cylinder is valid, which includes an empty list.
     */
    val bCompleted: Boolean
        get() {
            for (samp in cylinderList) {
                if (!samp.bValid) return false
            }
            return true
        }

    fun currentCylinderReset() {
        if(currentCylnIdx < cylinderList.size) {
            cylinderList[currentCylnIdx].reset()
        }
    }

    fun setNextCylinder() {
        // Throws if no later cylinder needs a retest, so callers must check nextCylinder first.
        currentCylnIdx = nextCylinder!!
        currentCylinderReset()
    }

    operator fun get(index: Int): Cylinder_Samples {
        return cylinderList[index]
    }

    @Transient
    private var fileName = ""
    @Transient
    var bWriteToFile = false

    fun value2Text(value: Double): String {
        // Going through Float shortens the text, e.g. 1.23456789012 prints as "1.2345679".
        return value.toFloat().toString()
    }

    fun reset() {
        // Version 3 devices produce DATA_V3 tests; all others get DATA_V1.
        version =
                if (DataProtocol.inDeviceVersions(arrayOf(3))) DATA_V3 else DATA_V1
        startTime = Date()
        title = ""
        technician = ""
        workOrder = ""
        make = ""
        model = ""
        license = ""
        notes = ""
        fileName = ""
        customer = ""
        // Relies on fileNumberMap being current; saveToDisk refreshes it before endWriteToFile
        // calls reset, so the next test gets one above the one just saved.
        defaultFileNum = maxDefaultFileNum + 1

        recordMode = SettingsView.getRecordMode().ordinal
        recordOption = if (
            recordMode == SettingsView.RecordMode.pressure.ordinal)
            SettingsView.getPressureOption().ordinal else SettingsView.getCompressionOption().ordinal
        currentCylnIdx = 0
        nTotalCylinder = if (
            SettingsView.getRecordMode() == SettingsView.RecordMode.compression)
            SettingsView.getCompressionOption().value else 1

        // Sample list を既定数生成
        cylinderList.clear()
        // Creates nTotalCylinder empty series, e.g. three for a compression option whose value is
        // 3.
        for (i in 1..nTotalCylinder) {
            cylinderList.add(i-1, Cylinder_Samples())
        }
    }

    val nextCylinder: Int?
        get() {
            // Searches only the cylinders after the current one that are marked for retest, and
            // returns null when none remain.
            for (i in currentCylnIdx+1 until nTotalCylinder) {
                val cylinder = cylinderList[i]
                if (cylinder.bRetest) {
                    return i
                }
            }
            return null
        }

    val recordModeString: String
        get() {
            var str = SettingsView.getRecordModeString(recordMode)
            // Vacuum mode shows the mode name alone; other modes append ":" and the option name.
            if (SettingsView.RecordMode.vacuum.ordinal != recordMode) {
                str += ":" + SettingsView.getRecordOptionString(recordOption)
            }
            return str
        }

    /**
     * Runs after every property initializer above it, so reset finds cylinderList and the other
     * fields already created.
     */
    init {
        this.mainActivity = mainActivity
        this.listCapacity = listCapacity
        this.bContinuousRecording = bContinuousRecording
        reset()
        bWriteToFile = false
    }

    fun addSamples(value: Double): Boolean {
        // Samples are ignored until startWriteToFile sets this flag.
        if (!bWriteToFile) {
            return false
        }

        // Fixed mode stops once listCapacity samples are stored; continuous mode has no limit
        // here.
        if (!bContinuousRecording && currentDataCount >= listCapacity) {
            return false
        }
        if (DataProtocol.inDeviceVersions(arrayOf(1, 2))) {
            // On device versions 1 and 2 a leading 0.0 is not stored; it marks the cylinder
            // all-zero and already valid.
            if (cylinderList[currentCylnIdx].count() == 0 && value == 0.0) {
                cylinderList[currentCylnIdx].bAllZero = true
                cylinderList[currentCylnIdx].bValid = true
                return true
            }
        }
        // Any stored value clears the all-zero mark left by an earlier leading zero.
        cylinderList[currentCylnIdx].bAllZero = false

        cylinderList[currentCylnIdx].addSamples(value)
        // Running extremes are kept per cylinder so the min and max texts need no rescan.
        if (cylinderList[currentCylnIdx].minValue > value) {
            cylinderList[currentCylnIdx].minValue = value
        }
        if (cylinderList[currentCylnIdx].maxValue < value) {
            cylinderList[currentCylnIdx].maxValue = value
        }
        return true
    }

    fun makeTitle(): String {
        return mainActivity.getString(R.string.Test) + " " + defaultFileNum
    }

    fun setMode(unitString: String) {
        reset()
        this.unitString = unitString
    }

    fun sampleValueStringAtIndex(cylinder: Int, index: Int): String {
        // Negative readings show the overload string with the unit; otherwise three decimals are
        // used, e.g. 12.3456 becomes "12.346" followed by the unit.
        return if (get(cylinder)[index] < 0.0) {
            String.format(Locale.US, "%s %s", DataProtocol.OL_STRING, unitString)
        } else {
            String.format(Locale.US, "%.3f %s", get(cylinder)[index], unitString)
        }
    }

    fun makeFileName(): String {
        // The result doubles as the saved file name and begins with the four-digit year that
        // isCorrectFile checks.
        val sdf = SimpleDateFormat("yyyy-MM-dd(HH:mm:ss)", Locale.US)
        return sdf.format(startTime.time)
    }


    fun getStartDate(bFullYear: Boolean = false): String {
        val sdf = SimpleDateFormat(if (bFullYear) "MM-dd-yyyy" else "MM-dd-yy", Locale.US)
        return sdf.format(startTime.time)
    }

    // ----------------------------------------------------------------
    // ディスクへ保存
    // ----------------------------------------------------------------
    fun saveToDisk() {
        // Overwrites any file of the same name, so fileName must be set first, as endWriteToFile
        // does.
        mainActivity.openFileOutput(fileName, Context.MODE_PRIVATE).use { fos ->
            ObjectOutputStream(fos).use { it.writeObject(this) }
        }
        // Refreshes fileNumberMap so the saved test's number is included.
        getSampleFileList(mainActivity)
    }

    fun startWriteToFile() {
        bWriteToFile = true
        currentCylnIdx = 0
    }

    fun endWriteToFile(): String? {
        if (bWriteToFile) {
            bWriteToFile = false
            // The technician is filled from settings only when the test has none of its own.
            if (technician.isEmpty()) {
                technician = if(SettingsView.getTechnician() == null) "" else SettingsView.getTechnician()!!
            }
            val savedName = makeFileName()
            fileName = savedName
            // Saving must come before reset, which clears the header fields, the start time and
            // the cylinder data.
            saveToDisk()
            reset()
            return savedName
        }
        return null
    }

    fun deleteFile() {
        // Ends and saves the running test, then removes that file; does nothing when no recording
        // is active.
        val fname = endWriteToFile()
        if (fname != null) deleteSampleFile(mainActivity, fname)
    }

    val csvFileName: String
        get() = (if (title.isEmpty()) makeTitle() else title) + "_data.csv"

    @Throws(IOException::class)
    fun saveCSVValue(shareView: ShareView, file: File) {
        val fos = FileOutputStream(file)
        val writer = PrintWriter(fos)

        // BOMコード
        val bom = byteArrayOf(0xef.toByte(), 0xbb.toByte(), 0xbf.toByte())
        // The UTF-8 byte order mark goes straight to the stream ahead of the writer's buffered
        // output, so it leads the file.
        fos.write(bom, 0, bom.size)

        var line = shareView.getString(R.string.Value_Unit) + ": " + unitString
        // The header row holds the unit cell, then one column per cylinder flagged for sharing.
        for (idx in 0 until nTotalCylinder) {
            if (cylinderList[idx].bShare) {
                line += "," + shareView.getString(R.string.Cylinder) + " " + (idx + 1)
            }
        }
        line += "\n"
        writer.printf(line)

        var count = 0
        var isValue: Boolean
        do {
            // Row labels count in tenths: index 0 gives "Sample 1", 1 gives "Sample 1.1" and 10
            // gives "Sample 2.0".
            line = if(count == 0) "Sample 1" else "Sample " + (count + 10) / 10.0
            isValue = false
            for (cylinderIdx in 0 until nTotalCylinder) {
                if (cylinderList[cylinderIdx].bShare) {
                    // Shorter cylinders leave blank cells so the columns stay aligned.
                    if(cylinderList[cylinderIdx].count() > count) {
                        val dataString = value2Text(cylinderList[cylinderIdx][count])
                        line += ",$dataString"
                        isValue = true
                    }
                    else {
                        line += ","
                    }
                }
            }
            line += "\n"
            count++
            if (isValue) {
                writer.printf(line)
            }
        } while(isValue)
        // Closing the writer flushes its buffered rows.
        writer.close()
        fos.close()
    }
}
