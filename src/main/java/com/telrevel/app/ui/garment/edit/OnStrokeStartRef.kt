/*
 * Exposes CutoutEditorViewModel.onStrokeStart as a function value taking two floats.
 */
package com.telrevel.app.ui.garment.edit

private fun onStrokeStartRef(viewModel: CutoutEditorViewModel): (Float, Float) -> Unit = viewModel::onStrokeStart
