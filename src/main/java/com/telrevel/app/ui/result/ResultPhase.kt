package com.telrevel.app.ui.result

/** Which body the Result screen renders. A missing result and a failed decode share [EMPTY]. */
enum class ResultPhase { LOADING, READY, EMPTY }
