/*
 * Declares six enum constants with no fields or behavior.
 */
package com.rentevex.eepv700

enum class OTA_STATUS {
    DOWNLOAD_START, DOWNLOAD_FINISH, INSTALL_START, INSTALLING, INSTALL_FINISH, OTA_INVALID
}
