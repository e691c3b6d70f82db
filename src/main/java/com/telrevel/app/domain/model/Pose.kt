package com.telrevel.app.domain.model

enum class Pose { FRONT_RELAXED, FRONT_HANDS_HIPS }
