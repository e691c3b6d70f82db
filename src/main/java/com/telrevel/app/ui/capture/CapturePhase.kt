package com.telrevel.app.ui.capture

/** CAPTURING waits for a photo, PROCESSING checks it, REVIEW shows the draft for a decision. */
enum class CapturePhase { CAPTURING, PROCESSING, REVIEW }
