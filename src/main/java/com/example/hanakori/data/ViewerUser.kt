package com.example.hanakori.data

// Просмотровый профиль пользователя
data class ViewerUser(
    val vkUserId: String = "",
    val nickname: String = "",
    val avatar:   String = "",
    val coverUrl: String = "",
    val bio:      String = ""
)
