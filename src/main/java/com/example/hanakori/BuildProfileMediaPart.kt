/*
 * Builds a multipart request part from the given Uri under the field name image, using
 * buildImageMultipartPart.
 */
package com.example.hanakori

import android.net.Uri
import okhttp3.MultipartBody

suspend fun HanakoriViewModel.buildProfileMediaPart(
    uri: Uri,
): MultipartBody.Part = buildImageMultipartPart(uri, "image")
