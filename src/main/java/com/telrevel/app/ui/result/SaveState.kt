package com.telrevel.app.ui.result

/** Display outcome of the most recent save-to-gallery attempt. */
enum class SaveState { IDLE, SAVING, SAVED, ERROR }
