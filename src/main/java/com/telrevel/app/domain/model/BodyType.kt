/*
 * Lists the four body types an avatar model can carry.
 */
package com.telrevel.app.domain.model

enum class BodyType {
    SLIM,
    AVERAGE,
    CURVY,
    PLUS
}
