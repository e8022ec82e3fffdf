package com.example.hanakori

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.hanakori.data.HanakoriApiClient
import com.example.hanakori.data.ViewerSessionResponse
import kotlinx.coroutines.launch
import okhttp3.MultipartBody

class HanakoriViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    lateinit var apiClient: HanakoriApiClient

    private enum class ProfileMediaKind {
        Avatar,
        Cover,
    }

    fun logout(
        onComplete: (() -> Unit)?,
        onError: (String) -> Unit,
    ) {
        viewModelScope.launch {
            // The session cookies and CSRF token are cleared only after the server accepts the
            // logout, so the logout request still carries them. If it fails, the local session
            // stays as it was.
            runCatching { api.logout() }
                .onSuccess {
                    apiClient.cookieJar.clear()
                    apiClient.csrfStore.clear()
                    viewerSession = ViewerSessionResponse()
                    onComplete?.invoke()
                }
                .onFailure { throwable ->
                    onError(throwable.message ?: getApplication<Application>().getString(R.string.auth_logout_error))
                }
        }
    }

    fun clearProfileMediaMessage() {
        profileMediaMessage = null
    }

    fun uploadProfileAvatar(uri: Uri, onComplete: (() -> Unit)? = null) {
        uploadProfileMedia(ProfileMediaKind.Avatar, uri, onComplete)
    }

    fun uploadProfileCover(uri: Uri, onComplete: (() -> Unit)? = null) {
        uploadProfileMedia(ProfileMediaKind.Cover, uri, onComplete)
    }

    fun clearProfileCover(onComplete: (() -> Unit)? = null) {
        if (!viewerSession.authenticated || profileMediaBusy) return
        viewModelScope.launch {
            profileMediaBusy = true
            profileMediaMessage = null
            runCatching {
                // The server reads the form field "clear" = "1" as a request to remove the cover.
                api.clearProfileCover(MultipartBody.Part.createFormData("clear", "1"))
            }
                .onSuccess { response ->
                    if (!response.success) {
                        profileMediaMessage = response.error.ifBlank {
                            getApplication<Application>().getString(R.string.profile_cover_update_error)
                        }
                        return@onSuccess
                    }
                    // An empty cover URL removes the cover locally.
                    applyProfileUserUpdate(
                        remoteUser = response.user,
                        avatar = null,
                        coverUrl = "",
                    )
                    profileMediaMessage = getApplication<Application>().getString(R.string.profile_cover_cleared)
                    onComplete?.invoke()
                }
                .onFailure { throwable ->
                    profileMediaMessage = throwable.message
                        ?: getApplication<Application>().getString(R.string.profile_cover_update_error)
                }
            profileMediaBusy = false
        }
    }

    /**
     * Both fields are always sent, so an empty bio here clears it.
     */
    fun updateProfileInfo(nickname: String, bio: String, onComplete: (() -> Unit)? = null) {
        updateProfileText(
            nickname = nickname,
            bio = bio,
            updateNickname = true,
            updateBio = true,
            onComplete = onComplete,
        )
    }

    private fun updateProfileText(
        nickname: String?,
        bio: String?,
        updateNickname: Boolean,
        updateBio: Boolean,
        onComplete: (() -> Unit)? = null,
    ) {
        // The same busy flag covers the media and text updates, so only one profile request runs
        // at a time. Calls made while one is running, or while signed out, are dropped silently.
        if (!viewerSession.authenticated || profileMediaBusy) return
        viewModelScope.launch {
            profileMediaBusy = true
            profileMediaMessage = null
            // Only flagged fields are sent. A flagged null is sent as an empty string, which asks
            // the server to clear that field.
            val fields = buildMap {
                if (updateNickname) put("nickname", nickname.orEmpty())
                if (updateBio) put("bio", bio.orEmpty())
            }
            runCatching { api.updateProfileText(fields) }
                .onSuccess { response ->
                    if (!response.success) {
                        profileMediaMessage = response.error.ifBlank {
                            getApplication<Application>().getString(R.string.profile_info_update_error)
                        }
                        // A rejected update leaves the local profile unchanged and skips
                        // onComplete. A blank server error falls back to the local message.
                        return@onSuccess
                    }
                    // Fields that were not requested are passed as null, not as the response
                    // value.
                    applyProfileUserUpdate(
                        remoteUser = response.user,
                        avatar = null,
                        coverUrl = null,
                        nickname = response.nickname.takeIf { updateNickname },
                        bio = response.bio.takeIf { updateBio },
                    )
                    profileMediaMessage = getApplication<Application>().getString(R.string.profile_info_updated)
                    onComplete?.invoke()
                }
                .onFailure { throwable ->
                    profileMediaMessage = throwable.message
                        ?: getApplication<Application>().getString(R.string.profile_info_update_error)
                }
            // Reached after either outcome, so the next profile request is accepted.
            profileMediaBusy = false
        }
    }

}
