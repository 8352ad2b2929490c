package com.rentevex.eepv700

/**
 * Each command is four bytes. 0x90 is 144, above Byte's maximum of 127, so toByte() stores it as
 * -112. Codes in one group differ only in the last byte.
 */
val KEYCODE_BUTTON_OFF = byteArrayOf(0x90.toByte(), 0x04, 0x03, 0x00)
val KEYCODE_BUTTON_ON = byteArrayOf(0x90.toByte(), 0x04, 0x03, 0x01)
val KEYCODE_UNIT_PSI = byteArrayOf(0x90.toByte(), 0x04, 0x02, 0x01)
val KEYCODE_UNIT_INHG = byteArrayOf(0x90.toByte(), 0x04, 0x02, 0x02)
val KEYCODE_UNIT_MMHG = byteArrayOf(0x90.toByte(), 0x04, 0x02, 0x04)
val KEYCODE_UNIT_KPA = byteArrayOf(0x90.toByte(), 0x04, 0x02, 0x08)
val KEYCODE_UNIT_INH2O = byteArrayOf(0x90.toByte(), 0x04, 0x02, 0x10)
val KEYCODE_UNIT_CMH2O = byteArrayOf(0x90.toByte(), 0x04, 0x02, 0x20)
val KEYCODE_UNIT_BAR = byteArrayOf(0x90.toByte(), 0x04, 0x02, 0x40)
val KEYCODE_UNIT_MBAR = byteArrayOf(0x90.toByte(), 0x04, 0x02, 0x60)
val KEYCODE_VACUUM_OFF = byteArrayOf(0x90.toByte(), 0x04, 0x04, 0x00)
val KEYCODE_VACUUM_ON = byteArrayOf(0x90.toByte(), 0x04, 0x04, 0x01)
val KEYCODE_CLEAR = byteArrayOf(0x86.toByte(), 0x04, 0x04, 0x03)
val KEYCODE_DISCONNECT = byteArrayOf(0x86.toByte(), 0x04, 0x04, 0x04)
