package com.telrevel.app.ui.tryon

/** Lifecycle of the try-on screen: loading, ready, empty, or saving. */
enum class TryOnPhase { LOADING, READY, EMPTY, SAVING }
