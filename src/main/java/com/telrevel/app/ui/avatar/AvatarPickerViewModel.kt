package com.telrevel.app.ui.avatar

import androidx.lifecycle.ViewModel
import com.telrevel.app.domain.model.AvatarModel
import com.telrevel.app.session.TryOnSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Backs the avatar picker. Preselection starts from the live TryOnSession. */
class AvatarPickerViewModel(
    private val repository: AvatarRepository,
    private val session: TryOnSession,
) : ViewModel() {

    private val _state = MutableStateFlow(AvatarPickerState())
    val state: StateFlow<AvatarPickerState> = _state.asStateFlow()

    init {
        val all: List<AvatarModel> = repository.all()
        val current = session.currentAvatar()
        // Preselect the session's current avatar if present, else the first one.
        val preselect = current?.id ?: all.firstOrNull()?.id
        // The session's id is used as is, without checking that it is in the list.
        _state.value = AvatarPickerState(avatars = all, selectedId = preselect)
    }

    fun select(id: String) {
        // Any id is accepted here; an unknown id only shows up later, when confirm() returns
        // false.
        _state.value = _state.value.copy(selectedId = id)
    }

    /** Confirm Avatar: resolve the selected avatar into the session. Returns false if none resolved. */
    fun confirm(): Boolean {
        val id = _state.value.selectedId ?: return false
        // An unknown id leaves the session unchanged.
        val avatar = repository.byId(id) ?: return false
        session.setAvatar(avatar)
        return true
    }
}
