package com.example.hanakori.data

/** Комбинированный backend-ответ для страницы тайтла. */
data class TitlePageResponse(
    val detail: TitleDetailResponse = TitleDetailResponse(),
    val sources: TitleSourcesResponse = TitleSourcesResponse(),
)
