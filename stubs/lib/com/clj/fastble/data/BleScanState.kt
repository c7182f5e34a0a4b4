// Stand-in for the FastBle library (not served by any registry): whether BleManager is scanning.
package com.clj.fastble.data

enum class BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
