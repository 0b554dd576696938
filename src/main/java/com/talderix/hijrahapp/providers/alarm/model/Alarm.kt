/*
 * Models a scheduled alarm that can be passed between Android components as a Parcelable. It holds
 * an id, a trigger time, an optional label, an integer `opsi`, an enabled flag and a map of
 * weekday keys 1 to 7 to on/off flags. Every public constructor chains into the full constructor,
 * which starts with all seven days off and turns on only the days it is given. The Parcel
 * constructor must read fields in exactly the order `writeToParcel` writes them. `equals` compares
 * all fields, while `hashCode` mixes only id, time, label and the day flags.
 */
package com.talderix.hijrahapp.providers.alarm.model

import android.os.Parcel
import android.os.Parcelable
import android.util.SparseBooleanArray
import kotlin.annotation.AnnotationRetention

class Alarm : Parcelable{

    companion object {

        @Retention(AnnotationRetention.SOURCE)
        annotation class Days

        const val MON: Int = 1
        const val TUES: Int = 2
        const val WED: Int = 3
        const val THURS: Int = 4
        const val FRI: Int = 5
        const val SAT: Int = 6
        const val SUN: Int = 7
        /**
         * Id given by the no-argument constructor.
         */
        private const val NO_ID: Long = -1

        @JvmField
        val CREATOR: Parcelable.Creator<Alarm> = object : Parcelable.Creator<Alarm> {
            override fun createFromParcel(`in`: Parcel): Alarm {
                return Alarm(`in`)
            }

            override fun newArray(size: Int): Array<Alarm?> {
                return arrayOfNulls(size)
            }
        }
        /**
         * Days passed more than once are just set true again, and values outside 1 to 7 add extra
         * keys; for example (MON, FRI) gives keys 1 to 7 with only 1 and 5 true.
         */
        private fun buildDaysArray(vararg days: Int): SparseBooleanArray {
            val array = buildBaseDaysArray()
            days.forEach { day -> array.put(day, true) }
            return array
        }

        private fun buildBaseDaysArray(): SparseBooleanArray {
            val array = SparseBooleanArray(7)
            array.put(Alarm.MON, false)
            array.put(Alarm.TUES, false)
            array.put(Alarm.WED, false)
            array.put(Alarm.THURS, false)
            array.put(Alarm.FRI, false)
            array.put(Alarm.SAT, false)
            array.put(Alarm.SUN, false)
            return array
        }
    }

    val id: Long
    var time: Long = 0
    var label:String? = null
    var opsi = 0

    /**
     * The `days` getter returns this same instance, so changes made through it change the alarm.
     */
    private var allDays = buildBaseDaysArray()
    val days: SparseBooleanArray
        get() = allDays

    fun setDay(@Days day: Int, isAlarmed: Boolean) {
        allDays.put(day, isAlarmed)
    }

    fun getDay(@Days day: Int): Boolean {
        // A key that is not in the map reads as false.
        return allDays.get(day)
    }

    var isEnabled = false

    fun notificationId(): Int {
        // Folds the 64-bit id into an Int by xoring its high half into its low half; id 5 gives 5,
        // and NO_ID (-1) gives 0.
        return (id xor id.ushr(32)).toInt()
    }

    override fun toString(): String {
        return "Alarm(id=$id, time=$time, label=$label, allDays=$allDays, isEnabled=$isEnabled)"
    }

    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + (id xor id.ushr(32)).toInt()
        result = 31 * result + (time xor time.ushr(32)).toInt()
        result = 31 * result + (label?.hashCode() ?: 0)
        // Walks entries in ascending key order and hashes only the values, not the keys.
        val daysSize = allDays.size()
        for (i in 0 until daysSize) {
            result = 31 * result + if (allDays.valueAt(i)) 1 else 0
        }

        return result
    }

    /**
     * Reads long, long, string, day array, byte, int, mirroring writeToParcel; a null day array
     * becomes an empty one.
     */
    private constructor(`in`: Parcel) {
        id = `in`.readLong()
        time = `in`.readLong()
        label = `in`.readString()
        allDays = `in`.readSparseBooleanArray() ?: SparseBooleanArray()
        isEnabled = `in`.readByte().toInt() != 0
        opsi = `in`.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(time)
        dest.writeString(label)
        dest.writeSparseBooleanArray(allDays)
        // The flag is written as 1 or 0 because the reader treats any nonzero byte as true.
        dest.writeByte((if (isEnabled) 1 else 0).toByte())
        dest.writeInt(opsi)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor() : this(NO_ID)

    /**
     * Uses the current time in milliseconds and selects no days.
     */
    constructor(id: Long) : this(id, System.currentTimeMillis())

    constructor(id: Long, time: Long, @Days vararg days: Int) : this(id, time,null,  0, *days)

    constructor(id: Long, time: Long, label: String?, opsi: Int, @Days vararg days: Int) {
        this.id = id
        this.time = time
        this.label = label
        this.opsi = opsi
        this.allDays = buildDaysArray(*days)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Alarm

        if (id != other.id) return false
        if (time != other.time) return false
        if (opsi != other.opsi) return false
        if (isEnabled != other.isEnabled) return false
        if (label != other.label) return false
        if (!areSparseArraysEqual(allDays, other.allDays)) return false

        return true
    }

    /**
     * Matching sizes plus a matching value for each key of `a` means equal; a key missing from `b`
     * reads as false there.
     */
    private fun areSparseArraysEqual(a: SparseBooleanArray, b: SparseBooleanArray): Boolean {
        if (a.size() != b.size()) return false
        for (i in 0 until a.size()) {
            val key = a.keyAt(i)
            if (a.get(key) != b.get(key)) return false
        }
        return true
    }

}
