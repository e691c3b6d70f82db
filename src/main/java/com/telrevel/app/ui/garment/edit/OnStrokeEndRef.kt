/*
 * Exposes CutoutEditorViewModel.onStrokeEnd as a function value with no arguments.
 */
package com.telrevel.app.ui.garment.edit

private fun onStrokeEndRef(viewModel: CutoutEditorViewModel): () -> Unit = viewModel::onStrokeEnd
