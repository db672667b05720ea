/*
 * Runs a two-step task that uploads a push token: in state 0 it builds an FcmTokenApi from the
 * stored token and TTL and submits it tagged as state 1. The state-1 branch only reads the
 * response code, and every call then passes to FulongTask's onResult.
 */
package com.galsario.fulong.task

import com.galsario.fulong.FulongContext
import com.galsario.fulong.api.BaseApi
import com.galsario.fulong.api.src.FcmTokenApi
import com.galsario.fulong.response.ApiResponse

class FcmTokenTask(context: FulongContext) : FulongTask(context) {
    private var token: String? = null
    private var ttl: Int? = null

    fun setTtl(ttl: Int) {
        this.ttl = ttl
    }

    fun setToken(token: String) {
        this.token = token
    }

    override fun onResult(state: Int, api: BaseApi?, result: Int, response: ApiResponse?): Boolean {
        when (state) {
            1 -> if (result == 2) {
                response!!.getCode()
            }
            0 -> {
                val context: FulongContext = getConfig()
                val key: FcmTokenApi = FcmTokenApi(context)
                // An unset token becomes an empty string and an unset TTL becomes 0.
                key.setToken(token ?: "")
                key.setTtl(ttl ?: 0)
                submitRequest(1, key)
            }
        }
        return super.onResult(state, api, result, response)
    }
}
