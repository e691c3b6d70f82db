/*
 * Exposes CutoutEditorViewModel.onDrag as a function value taking two floats.
 */
package com.telrevel.app.ui.garment.edit

private fun onDragRef(viewModel: CutoutEditorViewModel): (Float, Float) -> Unit = viewModel::onDrag
