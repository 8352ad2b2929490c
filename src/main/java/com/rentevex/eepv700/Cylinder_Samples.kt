/*
 * Holds one series of Double readings with a start time, min/max fields, an overflow count and
 * status flags; reset restores the starting state and runs on construction.
 */
package com.rentevex.eepv700

import java.io.Serializable
import java.util.Date

class Cylinder_Samples : Serializable {

    var maxValue : Double = 0.0
    var minValue : Double = 0.0
    var nOFL : Int  = 0
    var startTime : Date =  Date()

    var sampleList : ArrayList<Double> = ArrayList()

    /**
     * Transient flags are left out of serialization and read false after deserialization, bRetest
     * included, because init does not run then.
     */
    @Transient
    var bValid : Boolean = false

    @Transient
    var bShare : Boolean = false

    @Transient
    var bRetest : Boolean = true

    var bAllZero : Boolean = false

    init {
        reset()
    }

    fun reset() {
        maxValue = -100000.0
        minValue = 100000.0
        nOFL = 0
        startTime = Date()
        sampleList.clear()
        bRetest = true
        bValid  = false
        bAllZero = false
    }

    operator fun get(index: Int) : Double {
        return sampleList[index]
    }

    fun addSamples(value: Double) {
        sampleList.add(value)
        bValid = true
    }

    fun count() : Int {
        return sampleList.size
    }

     fun getSampleLabel(index: Int) : String {
        // Labels step by tenths: index 1 gives Sample 1.1 and index 10 gives Sample 2.0, while
        // index 0 is special-cased to Sample 1 rather than 1.0.
        var nSample : Double = (index + 10)/10.0
        if(index == 0) {
            return "Sample 1"
        }
        else {
            return "Sample " + "$nSample"
        }
    }

    companion object {
        private const val serialVersionUID = 1L
    }

}
