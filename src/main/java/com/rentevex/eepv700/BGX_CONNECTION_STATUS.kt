package com.rentevex.eepv700

/**
 * @file    BGX_CONNECTION_STATUS.kt
 * @brief   블루투스 연결 상태
 */
enum class BGX_CONNECTION_STATUS {
    /**
     * Declaration order gives ordinals 0, 1, 2.
     */
    DISCONNECTED, INTERROGATING, CONNECTED
}
