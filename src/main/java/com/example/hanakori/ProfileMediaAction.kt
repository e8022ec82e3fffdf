package com.example.hanakori

private enum class ProfileMediaAction {
    Avatar,
    Cover,
}
