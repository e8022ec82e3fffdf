/*
 * Supplies default size guidance for the two profile images, a square avatar and a wide cover,
 * each as a ProfileMediaSizeHint.
 */
package com.example.hanakori.data

/**
 * Each default label repeats its width, height and aspect (400×400 is 1:1, 1200×400 is 3:1), so
 * changing a number means editing the label too.
 */
data class ProfileMediaHints(
    val avatar: ProfileMediaSizeHint = ProfileMediaSizeHint(
        width = 400,
        height = 400,
        aspect = "1:1",
        label = "400×400 px (квадрат)",
        hint = "Лучше квадратное фото. Минимум 200×200 px."
    ),
    val cover: ProfileMediaSizeHint = ProfileMediaSizeHint(
        width = 1200,
        height = 400,
        aspect = "3:1",
        label = "1200×400 px (широкая обложка)",
        hint = "Горизонтальное изображение 3:1. Минимум 900×300 px."
    )
)
