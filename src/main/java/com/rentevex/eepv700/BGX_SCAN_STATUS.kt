package com.rentevex.eepv700

/**
 * @file    BGX_SCAN_STATUS.kt
 * @brief   BT 디바이스 스캔 결과 상태
 */
enum class BGX_SCAN_STATUS {
    /**
     * SCANNING marks a scan in progress; the other two are final outcomes.
     */
    SCAN_FAIL, SCAN_SUCCESS, SCANNING
}
