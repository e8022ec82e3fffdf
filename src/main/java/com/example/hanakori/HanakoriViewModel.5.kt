package com.example.hanakori

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.hanakori.data.ViewerUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class HanakoriViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private enum class ProfileMediaKind {
        Avatar,
        Cover,
    }

    private fun uploadProfileMedia(
        kind: ProfileMediaKind,
        uri: Uri,
        onComplete: (() -> Unit)? = null,
    ) {
        // Does nothing while signed out or while another profile upload is in progress.
        if (!viewerSession.authenticated || profileMediaBusy) return
        viewModelScope.launch {
            profileMediaBusy = true
            profileMediaMessage = null
            // Read errors from buildImageMultipartPart and network errors both end up in onFailure
            // and become a message.
            val result = runCatching {
                // Reading the content stream blocks, so it runs on the IO dispatcher rather than
                // the main thread.
                val part = withContext(Dispatchers.IO) {
                    buildImageMultipartPart(uri, "file")
                }
                when (kind) {
                    ProfileMediaKind.Avatar -> api.uploadProfileAvatar(part)
                    ProfileMediaKind.Cover -> api.uploadProfileCover(part)
                }
            }
            result.fold(
                onSuccess = { response ->
                    if (response.success) {
                        // A blank avatar from the server keeps the current one. The cover URL is
                        // only applied for cover uploads.
                        applyProfileUserUpdate(
                            remoteUser = response.user,
                            avatar = response.avatar.takeIf { it.isNotBlank() },
                            coverUrl = if (kind == ProfileMediaKind.Cover) response.coverUrl else null,
                        )
                        profileMediaMessage = when (kind) {
                            ProfileMediaKind.Avatar -> getApplication<Application>().getString(R.string.profile_avatar_updated)
                            ProfileMediaKind.Cover -> getApplication<Application>().getString(R.string.profile_cover_updated)
                        }
                        onComplete?.invoke()
                    } else {
                        // The server's error text wins, and a blank one falls back to the
                        // localized message.
                        profileMediaMessage = response.error.ifBlank {
                            when (kind) {
                                ProfileMediaKind.Avatar -> getApplication<Application>().getString(R.string.profile_avatar_update_error)
                                ProfileMediaKind.Cover -> getApplication<Application>().getString(R.string.profile_cover_update_error)
                            }
                        }
                    }
                },
                onFailure = { error ->
                    profileMediaMessage = error.message ?: when (kind) {
                        ProfileMediaKind.Avatar -> getApplication<Application>().getString(R.string.profile_avatar_update_error)
                        ProfileMediaKind.Cover -> getApplication<Application>().getString(R.string.profile_cover_update_error)
                    }
                }
            )
            // Reached after both outcomes, so a failed upload still clears the busy flag.
            profileMediaBusy = false
        }
    }

    // Falls back to a session refresh when no user is known.
    private suspend fun applyProfileUserUpdate(
        remoteUser: ViewerUser?,
        avatar: String?,
        coverUrl: String?,
        nickname: String? = null,
        bio: String? = null,
    ) {
        val current = viewerSession
        // The server's user is preferred. Each null argument keeps that field's existing value.
        val source = remoteUser ?: current.user
        val updatedUser = source?.copy(
            avatar = avatar ?: source.avatar,
            coverUrl = coverUrl ?: source.coverUrl,
            nickname = nickname ?: source.nickname,
            bio = bio ?: source.bio,
        )
        if (updatedUser != null) {
            viewerSession = current.copy(
                user = updatedUser,
            )
            persistViewerState()
        } else {
            // With no user from the server or the session, the session is reloaded instead.
            refreshSession()
        }
    }

    internal fun buildImageMultipartPart(uri: Uri, partName: String): MultipartBody.Part {
        val application = getApplication<Application>()
        val resolver = application.contentResolver
        // An unknown or non-image type is sent as image/jpeg.
        val mimeType = resolver.getType(uri)
            ?.takeIf { it.startsWith("image/") }
            ?: "image/jpeg"
        val extension = when {
            mimeType.contains("png") -> "png"
            mimeType.contains("webp") -> "webp"
            mimeType.contains("gif") -> "gif"
            else -> "jpg"
        }
        val bytes = resolver.openInputStream(uri)?.use { input ->
            val data = input.readBytes()
            if (data.isEmpty()) throw IllegalStateException(application.getString(R.string.profile_media_read_error))
            // The limit is 8 * 1024 * 1024 = 8,388,608 bytes, checked after the whole stream is in
            // memory.
            if (data.size > 8 * 1024 * 1024) {
                throw IllegalStateException(application.getString(R.string.profile_media_too_large))
            }
            data
        } ?: throw IllegalStateException(application.getString(R.string.profile_media_read_error))
        val body = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
        // For example, image/png is sent as "profile.png".
        return MultipartBody.Part.createFormData(partName, "profile.$extension", body)
    }
}
