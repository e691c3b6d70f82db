/*
 * Lists the stages an upload moves through, ending in processed or failed.
 */
package com.telrevel.app.domain.model

enum class UploadStatus { CAPTURED, PROCESSING, PROCESSED, FAILED }
