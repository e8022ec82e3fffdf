package com.example.hanakori

import com.google.gson.JsonParser
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/**
 * No connection and time-outs get a fixed text; any other failure keeps [message].
 */
internal fun localizeNetworkErrorMessage(throwable: Throwable, message: String): String = when (throwable) {
    is UnknownHostException, is ConnectException -> "Нет подключения к интернету. Проверьте сеть и попробуйте ещё раз."
    is SocketTimeoutException -> "Сервер не ответил вовремя. Попробуйте ещё раз."
    else -> message
}

/**
 * The server's text from an HTTP error body ("error", "detail" or "message"), else a generic message.
 */
internal fun Throwable.toErrorMessage(): String {
    val json = (this as? HttpException)?.response()?.errorBody()?.let { body ->
        runCatching { JsonParser.parseString(body.string()).asJsonObject }.getOrNull()
    }
    return listOf("error", "detail", "message").firstNotNullOfOrNull { key ->
        json?.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf(String::isNotBlank)
    } ?: "Не удалось загрузить данные. Попробуйте ещё раз."
}
