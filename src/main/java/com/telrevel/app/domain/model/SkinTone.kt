package com.telrevel.app.domain.model

enum class SkinTone { LIGHT, MEDIUM, TAN, DEEP }
