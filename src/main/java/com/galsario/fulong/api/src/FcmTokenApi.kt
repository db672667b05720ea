/*
 * Builds a POST to fcm/token that registers a push token, with its lifetime sent as a decimal
 * string parameter named ttl.
 */
package com.galsario.fulong.api.src

import com.galsario.fulong.FulongContext
import com.galsario.fulong.api.BaseApi
import com.galsario.fulong.executor.ExecutorRequest

class FcmTokenApi(context: FulongContext) : BaseApi(context) {
    override fun getApiCode(): Int = 80
    override fun getActionName(): String = "fcm_token"
    override fun getHttpMethod(): ExecutorRequest.HttpMethod = ExecutorRequest.HttpMethod.POST

    init {
        path = "fcm/token"
    }

    fun setToken(token: String) {
        addParam("token", token)
    }

    fun setTtl(ttl: Int) {
        addParam("ttl", ttl.toString())
    }
}
