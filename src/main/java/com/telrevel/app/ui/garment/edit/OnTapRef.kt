/*
 * Exposes CutoutEditorViewModel.onTap as a function value taking two floats.
 */
package com.telrevel.app.ui.garment.edit

private fun onTapRef(viewModel: CutoutEditorViewModel): (Float, Float) -> Unit = viewModel::onTap
